#!/bin/bash
# Starts the stand-in servers of stubs/ and the XMPP server (prosody) on this machine, runs the
# given command, then stops them. Usage: stubs/stand-ins.sh mvn -B test
set -u
here=$(cd "$(dirname "$0")" && pwd)
work=$(mkdir -p "$here/../target/stand-ins" && cd "$here/../target/stand-ins" && pwd)
rm -rf "$work/prosody-data" && mkdir "$work/prosody-data"
sed -e "s|@WORK@|$work|g" -e "s|@HERE@|$here|g" "$here/prosody.cfg.lua" > "$work/prosody.cfg.lua"
prosody --config "$work/prosody.cfg.lua" > "$work/prosody.out" 2>&1 &
xmpp=$!
PROSODY_CONFIG="$work/prosody.cfg.lua" python3 "$here/server.py" > "$work/server.log" 2>&1 &
server=$!
trap 'kill $server $xmpp 2>/dev/null' EXIT INT TERM
for i in $(seq 1 50); do
    grep -q listening "$work/server.log" 2>/dev/null && (echo > /dev/tcp/127.0.0.1/6222) 2>/dev/null && break
    sleep 0.2
done
"$@"
