#!/bin/bash
# Builds the app's native core libmlplayer-jni.so from src/main/cpp (and stubs/cpp) into
# target/native. Run from the repository root (Maven runs it in process-classes).
set -e
cd "$(dirname "$0")/.."
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
INC="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
OUT=target/native
OBJ=target/native/obj
mkdir -p "$OBJ"
SRCS=$(ls src/main/cpp/*.cpp stubs/cpp/*.cpp 2>/dev/null || true)
[ -n "$SRCS" ] || { echo "native.sh: no native sources"; exit 0; }
CXX=${CXX:-g++}
FLAGS="-std=c++14 -shared -fPIC -O1 -Wall -Wno-unused-function -Wno-misleading-indentation -Isrc/main/cpp $INC"
# compile changed sources only, in parallel
OBJS=""
PIDS=""
for s in $SRCS; do
	o="$OBJ/$(echo "$s" | tr '/' '_' | sed 's/\.cpp$/.o/')"
	OBJS="$OBJS $o"
	if [ ! -f "$o" ] || [ "$s" -nt "$o" ] || [ -n "$(find src/main/cpp stubs/cpp -name '*.h' -newer "$o" 2>/dev/null)" ]; then
		$CXX $FLAGS -c "$s" -o "$o" &
		PIDS="$PIDS $!"
	fi
done
for p in $PIDS; do wait "$p"; done
$CXX -shared -fPIC -o "$OUT/libmlplayer-jni.so" $OBJS -lpthread
echo "built $OUT/libmlplayer-jni.so"
