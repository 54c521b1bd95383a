#!/bin/bash
# Starts Debian's prosody as the app's XMPP server (stand-in for the maker's XMPP server):
#   start.sh PORT DATA_DIR USER:PASS...
# PORT is the client port on 127.0.0.1 (0 = any free port), DATA_DIR holds accounts, rooms,
# offline messages, the pid file and the logs; the accounts, rooms and messages of an earlier start
# are cleared. Each USER:PASS becomes an account (USER may be
# "name" or "name@domain"; the domain is $MLPLAYER_XMPP_DOMAIN, default "localhost"). Prosody
# runs in the background; the script prints the port once prosody listens on it.
# Stop it with: kill "$(cat DATA_DIR/prosody.pid)"
set -e
if [ $# -lt 2 ]; then
	echo "usage: $0 PORT DATA_DIR USER:PASS..." >&2
	exit 2
fi
PORT=$1; DATA=$2; shift 2
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DATA"
DATA=$(cd "$DATA" && pwd)
DOMAIN=${MLPLAYER_XMPP_DOMAIN:-localhost}

if ! command -v prosody >/dev/null; then
	echo "prosody is not installed (apt-get install -y prosody)" >&2
	exit 1
fi

free_port() {
	python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1]); s.close()'
}
listening() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}
if [ "$PORT" = 0 ]; then
	PORT=$(free_port)
fi

export MLPLAYER_XMPP_DATA=$DATA MLPLAYER_XMPP_PORT=$PORT MLPLAYER_XMPP_DOMAIN=$DOMAIN MLPLAYER_XMPP_MODULES=$HERE
CFG=$HERE/prosody.cfg.lua

# A prosody left running on this data directory is stopped first.
if [ -f "$DATA/prosody.pid" ]; then
	old=$(cat "$DATA/prosody.pid")
	if [ -n "$old" ] && kill -0 "$old" 2>/dev/null && grep -q prosody "/proc/$old/cmdline" 2>/dev/null; then
		kill "$old"
		for i in $(seq 1 50); do kill -0 "$old" 2>/dev/null || break; sleep 0.1; done
	fi
	rm -f "$DATA/prosody.pid"
fi

# Each start begins with only the given accounts: no rooms, rosters or waiting messages of an
# earlier run (the learning server starts from its seed again too).
for host in "$DOMAIN" "conference.$DOMAIN"; do
	rm -rf "$DATA/${host//./%2e}"
done

for account in "$@"; do
	user=${account%%:*}
	pass=${account#*:}
	if [ "$user" = "$account" ] || [ -z "$user" ]; then
		echo "bad account '$account' (want USER:PASS)" >&2
		exit 2
	fi
	node=${user%%@*}
	host=$DOMAIN
	[ "$node" != "$user" ] && host=${user#*@}
	prosodyctl --config "$CFG" register "$node" "$host" "$pass" >>"$DATA/prosodyctl.log" 2>&1 || {
		echo "could not register $node@$host (see $DATA/prosodyctl.log)" >&2
		exit 1
	}
done

nohup prosody --config "$CFG" -F >>"$DATA/prosody.out" 2>&1 </dev/null &
PID=$!
echo "$PID" > "$DATA/prosody.pid"

for i in $(seq 1 100); do
	if listening "$PORT"; then
		echo "$PORT"
		exit 0
	fi
	if ! kill -0 "$PID" 2>/dev/null; then
		break
	fi
	sleep 0.1
done
echo "prosody did not start on port $PORT (see $DATA/prosody.out, $DATA/prosody.err)" >&2
tail -20 "$DATA/prosody.out" >&2 || true
exit 1
