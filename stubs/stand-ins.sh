#!/bin/sh
# Starts the stand-in servers of stubs/ on this machine, runs the given command, then stops them.
# Usage: stubs/stand-ins.sh mvn -B test
set -u
here=$(cd "$(dirname "$0")" && pwd)
work=$here/../target/stand-ins
mkdir -p "$work"
python3 "$here/server.py" > "$work/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT INT TERM
for i in $(seq 1 50); do
    grep -q listening "$work/server.log" 2>/dev/null && break
    sleep 0.2
done
"$@"
