#!/bin/sh
# Starts the Plagued Sun Eclipse console (build first: mvn -B -q install -DskipTests).
# Usage: ./run.sh [--dir <path>] [--op <level>] [--without id,id]   (game dir default: ./run)
# Typed lines (or lines piped in) go to the game; `quit` saves and stops.
set -e
ROOT="$(cd "$(dirname "$0")" && pwd)"
MOD="$ROOT/002_plaguedsuneclipse"
mvn -B -q -Dstyle.color=never -f "$MOD/pom.xml" dependency:build-classpath -Dmdep.outputFile="$MOD/target/run-classpath.txt" > /dev/null
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
exec "$JAVA" -cp "$MOD/target/classes:$(cat "$MOD/target/run-classpath.txt")" host.Main "$@"
