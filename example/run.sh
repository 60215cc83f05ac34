#!/usr/bin/env bash
# Compiles stubs/ and the example for Java 8 against the agent jar (build it first), then starts
# the example with -javaagent and a debug port on 127.0.0.1 (PORT, default 5005; 0 picks a free one).
# ATTACH=1 starts it without -javaagent instead: BxmAgent.initialize() then attaches the agent.
set -e
cd "$(dirname "$0")/.."
jar=target/bxm-javaagent.jar
[ -f "$jar" ] || { echo "no $jar: build it first with 'mvn -B verify'" >&2; exit 1; }
out=target/example
rm -rf "$out"
mkdir -p "$out/classes" "$out/edited"
javac -Xlint:-options -source 1.8 -target 1.8 -cp "$jar" -d "$out/classes" $(find stubs example/src -name '*.java')
javac -Xlint:-options -source 1.8 -target 1.8 -cp "$jar:$out/classes" -d "$out/edited" example/edited/example/GreetingService.java
if [ "${ATTACH:-0}" = 1 ]; then start=-Djdk.attach.allowAttachSelf=true; else start=-javaagent:$jar; fi
exec java "$start" -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:"${PORT:-5005}" \
	-cp "$jar:$out/classes" example.Main
