/*
 * Runs as the Equinox application: it parses the test class names, starts a workbench whose event
 * loop occupies the main thread, and in postStartup hands the JUnit run to a daemon thread so
 * tests can block and poll while the UI thread keeps dispatching. When the run ends, by result or
 * by exception, that thread closes the workbench through asyncExec, which lets
 * createAndRunWorkbench return and start() report the exit code.
 */
package com.torrazo.sbt4e.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Starts a real workbench, runs JUnit 4 classes in a background thread once the workbench is up,
 * prints "N passed, M failed", closes the workbench and returns exit code 0 / 1.
 * Test classes: application args after -tests (comma separated), default AllTests.
 */
public class UiTestApplication implements IApplication {
    /**
     * Written by the runner thread and read by the main thread after the workbench closes, hence
     * volatile; it stays 1 if the workbench ends before the tests set it.
     */
    private volatile int exitCode = 1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments().getOrDefault(IApplicationContext.APPLICATION_ARGS, new String[0]);
        List<String> classNames = new ArrayList<>();
        // Stops one short of the end so "-tests" needs a following argument; a trailing "-tests"
        // is ignored and several occurrences add up.
        for (int i = 0; i < args.length - 1; i++) {
            if ("-tests".equals(args[i])) for (String c : args[i + 1].split(",")) classNames.add(c.trim());
        }
        if (classNames.isEmpty()) classNames.add(AllTests.class.getName());

        Display display = PlatformUI.createDisplay();
        try {
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return null;
                }

                @Override
                public void postStartup() {
                    Thread t = new Thread(() -> {
                        try {
                            exitCode = runTests(classNames);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // 2 marks a run that could not finish, such as a class that failed to
                            // load.
                            exitCode = 2;
                        } finally {
                            // Closing the workbench belongs on the UI thread, so it is posted
                            // there from this thread.
                            display.asyncExec(() -> PlatformUI.getWorkbench().close());
                        }
                    }, "junit-runner");
                    // As a daemon the thread does not keep the JVM alive if the workbench exits
                    // first.
                    t.setDaemon(true);
                    t.start();
                }
            });
        } finally {
            display.dispose();
        }
        return Integer.valueOf(exitCode);
    }

    private int runTests(List<String> classNames) throws ClassNotFoundException {
        Class<?>[] classes = new Class<?>[classNames.size()];
        for (int i = 0; i < classes.length; i++) classes[i] = Class.forName(classNames.get(i));
        JUnitCore core = new JUnitCore();
        core.addListener(new RunListener() {
            // testFinished fires for failing tests too, so each failing test prints both lines.
            @Override public void testFinished(Description d) { System.out.println("[test] " + d.getDisplayName()); }
            @Override public void testFailure(Failure f) { System.out.println("[FAIL] " + f.getTestHeader() + ": " + f.getTrace()); }
        });
        Result r = core.run(Request.classes(classes));
        int failed = r.getFailureCount();
        // Ignored tests are not in the run count; e.g. 10 run with 2 failures prints "8 passed, 2
        // failed".
        int passed = r.getRunCount() - failed;
        System.out.println(passed + " passed, " + failed + " failed" + (r.getIgnoreCount() > 0 ? ", " + r.getIgnoreCount() + " skipped" : ""));
        System.out.flush();
        // A run in which no test ran counts as a failure, so an empty or wrong class list cannot
        // pass.
        return (failed == 0 && r.getRunCount() > 0) ? 0 : 1;
    }

    @Override
    public void stop() {
        if (PlatformUI.isWorkbenchRunning()) {
            Display d = PlatformUI.getWorkbench().getDisplay();
            // syncExec returns only after the close has run on the UI thread.
            d.syncExec(() -> PlatformUI.getWorkbench().close());
        }
    }
}
