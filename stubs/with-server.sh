#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/server/StandInServer.java) answering on 127.0.0.1:80.
# Usage from the repo root: stubs/with-server.sh CMD ARGS...
# If nothing answers on the port, it starts the server (log: target/stand-in-server.log), waits for it,
# runs CMD, stops the server it started and exits with CMD's status; else it just runs CMD.
root=$(cd "$(dirname "$0")/.." && pwd)
answers() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
if ! answers; then
	mkdir -p "$root/target"
	(cd "$root" && exec java stubs/server/StandInServer.java) >>"$root/target/stand-in-server.log" 2>&1 &
	pid=$!
	trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
	trap 'exit 130' INT
	trap 'exit 143' TERM
	for i in $(seq 60); do
		answers && break
		kill -0 $pid 2>/dev/null || { echo "stand-in server did not start, see target/stand-in-server.log" >&2; exit 1; }
		sleep 0.5
	done
	answers || { echo "stand-in server did not answer in 30 s, see target/stand-in-server.log" >&2; exit 1; }
fi
"$@"
