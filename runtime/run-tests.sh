#!/bin/bash
# usage: run-tests.sh <eclipse-dir> [-tests a.B,c.D]   (needs DISPLAY; e.g. xvfb-run -a ./run-tests.sh ...)
# Runs JUnit 4 tests inside the OSGi runtime with a real workbench (app com.torrazo.sbt4e.tests.uitest).
# Exit code != 0 on failure; last line "N passed, M failed".
dir=$(cd "$1" && pwd); shift
ws=$(mktemp -d /tmp/eclipse-test-ws.XXXXXX)
root=$(cd "$dir/../../.." && pwd)
export QUARTUS_ROOTDIR=$root/stubs/tools/quartus SOPC_KIT_NIOS2=$root/stubs/tools/nios2eds
export PATH=$root/stubs/tools/nios2eds/bin:$PATH
cd "$dir"
# org.eclipse.equinox.launcher (not 'java -jar org.eclipse.osgi.jar'): EclipseStarter.main forces
# osgi.noShutdown=true, so the JVM would never exit; the launcher shuts down and exits with the app's code.
# the tests start their own System Console stand-in from runtime/target/server with boards under the project root
java ${JAVA_OPTS} -Dsbt4e.root="$root" -Dosgi.framework=file:"$dir"/plugins/$(cd plugins && ls org.eclipse.osgi-*.jar) \
  -jar plugins/$(cd plugins && ls org.eclipse.equinox.launcher-*.jar) \
  -clean -configuration "$dir/configuration" -data "$ws" -consoleLog -nosplash \
  -application com.torrazo.sbt4e.tests.uitest "$@"
rc=$?
[ $rc -ne 0 ] && [ -f "$ws/.metadata/.log" ] && { echo "---- $ws/.metadata/.log ----"; cat "$ws/.metadata/.log"; }
rm -rf "$ws"
exit $rc
