#!/usr/bin/env bash
# Example: starts the stand-in probe (stubs/probe) on 127.0.0.1:5001-5003, runs the example host
# (src/example/java) against it under Robolectric, stops the probe and prints the commands it got.
# The callbacks are printed as they come; the screen is written to target/example/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Pexample test-compile
rm -rf target/example && mkdir -p target/example
java -cp target/test-classes standin.StandInProbe SX-2C 5001 > target/example/probe.log 2>&1 &
probe=$!
trap 'kill $probe 2>/dev/null' EXIT
until grep -q '^stand-in probe' target/example/probe.log; do
    kill -0 $probe 2>/dev/null || { cat target/example/probe.log; exit 1; }
    sleep 0.2
done
status=0
mvn -q -B -Pexample exec:exec@example || status=$?
echo "--- stand-in probe log, target/example/probe.log (repeats counted):"
uniq -c target/example/probe.log
exit $status
