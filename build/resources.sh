#!/bin/bash
# Packs src/main/res and src/main/assets with Debian's aapt into target/resources.ap_, giving every
# packed resource the id that the committed R.java gives it (through a public.xml and the id
# declarations generated here from R.java), and fails when aapt's ids differ from R.java's.
# Resources that R.java does not name (the libraries look some up by name) get ids after R.java's.
set -euo pipefail
cd "$(dirname "$0")/.."
R=src/main/java/cn/com/talletia/app/zel/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OUT=target/res
rm -rf "$OUT" target/r-check
mkdir -p "$OUT/values" target/r-check
[ -d src/main/res ] && cp -r src/main/res/. "$OUT/"

# What res/ holds, as "type name" lines: files by folder, values by element.
defined=target/res-defined.txt
{
  for dir in "$OUT"/*/; do
    type=$(basename "$dir"); type=${type%%-*}
    [ "$type" = values ] && continue
    for f in "$dir"*; do [ -f "$f" ] && { n=$(basename "$f"); echo "$type ${n%%.*}"; }; done
  done
  cat "$OUT"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|dimen|style|attr|integer|bool|drawable|string-array|integer-array|array|plurals|item)\b[^>]*>' | \
    sed -nE 's/^<(string-array|integer-array|array)\b.*name="([^":]+)".*/array \2/p;
              s/^<(string|color|dimen|style|attr|integer|bool|drawable|plurals)\b.*name="([^":]+)".*/\1 \2/p;
              s/^<item\b.*type="([a-z]+)".*name="([^":]+)".*/\1 \2/p;
              s/^<item\b.*name="([^":]+)".*type="([a-z]+)".*/\2 \1/p'
} | sort -u > "$defined"

# public.xml: R.java's id for each resource that res/ holds, and for every id; a resource that
# R.java does not name gets the next id after R.java's last one of its type, so that it takes no
# id R.java gives to a resource res/ does not hold yet.
awk -v defined="$defined" '
  function hex(s,   i, n) { n = 0; for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(tolower(s), i, 1)) - 1; return n }
  BEGIN { while ((getline l < defined) > 0) have[l] = 1 }
  /public static final class [a-z]+/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
  type != "styleable" && /public static final int [A-Za-z0-9_]+ = 0x/ {
    name = $5; val = $7; sub(/;.*/, "", val)
    named[type " " name] = 1
    if (hex(val) > last[type]) last[type] = hex(val)
    if (type == "id") ids = ids "    <item type=\"id\" name=\"" name "\"/>\n"
    if (type == "id" || ((type " " name) in have))
      pub = pub "    <public type=\"" type "\" name=\"" name "\" id=\"" val "\"/>\n"
  }
  END {
    for (l in have) {
      split(l, tn, " "); key = l; gsub(/\./, "_", key)
      if (!(key in named) && (tn[1] in last))
        pub = pub sprintf("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", tn[1], tn[2], ++last[tn[1]])
    }
    printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s</resources>\n", ids > "'"$OUT"'/values/ids_from_r.xml"
    printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s</resources>\n", pub > "'"$OUT"'/values/public.xml"
  }' "$R"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -M src/main/AndroidManifest.xml -S "$OUT" "${assets[@]}" -I "$FRAMEWORK" \
  -F target/resources.ap_ -J target/r-check

# Every id aapt gave to a resource that R.java names must be R.java's.
extract() { awk '/public static final class [a-z]+/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
  t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
    s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, a, "="); print t "." a[1] " " tolower(a[2]) }' "$1" | sort; }
packed=$(find target/r-check -name R.java | head -n 1)
[ -n "$packed" ] || { echo "resources.sh: aapt wrote no R.java" >&2; exit 1; }
bad=$(awk 'NR == FNR { id[$1] = $2; next } ($1 in id) && id[$1] != $2' <(extract "$R") <(extract "$packed"))
if [ -n "$bad" ]; then
  echo "resources.sh: these packed resources have another id in R.java:" >&2
  echo "$bad" >&2
  exit 1
fi
echo "resources.sh: packed target/resources.ap_ with R.java's ids"
