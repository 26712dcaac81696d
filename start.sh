#!/bin/bash
# usage: ./start.sh [workspace-dir]   (needs DISPLAY)
# Builds the project when it has not been built yet, builds the example project's ELF file, starts
# the System Console stand-in with the example board, then opens the Eclipse workbench with our
# plug-ins; the stand-in stops with it.
set -e
root=$(cd "$(dirname "$0")" && pwd)
ws=${1:-$HOME/sbt4e-workspace}
[ -f "$root/runtime/target/eclipse/configuration/config.ini" ] || (cd "$root" && mvn -B -q install -DskipTests)
export JTAG_RECORDS_DIR=${JTAG_RECORDS_DIR:-$root/runtime/target/records}
export QUARTUS_ROOTDIR=$root/stubs/tools/quartus SOPC_KIT_NIOS2=$root/stubs/tools/nios2eds
export PATH=$root/stubs/tools/nios2eds/bin:$PATH
make -s -C "$root/stubs/example-project"
java -cp "$root/runtime/target/server/*" stubs.systemconsole.SystemConsoleServer \
  "$root/stubs/systemconsole-server/example-board.tcl" > "$root/runtime/target/systemconsole.log" 2>&1 &
server=$!
trap 'kill $server' EXIT
"$root/runtime/run-workbench.sh" "$root/runtime/target/eclipse" "$ws"
