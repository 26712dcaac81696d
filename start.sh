#!/bin/bash
# usage: ./start.sh [workspace-dir]   (needs DISPLAY)
# Builds the project when it has not been built yet, then opens the Eclipse workbench with our plug-ins.
set -e
root=$(cd "$(dirname "$0")" && pwd)
ws=${1:-$HOME/sbt4e-workspace}
[ -f "$root/runtime/target/eclipse/configuration/config.ini" ] || (cd "$root" && mvn -B -q install -DskipTests)
exec "$root/runtime/run-workbench.sh" "$root/runtime/target/eclipse" "$ws"
