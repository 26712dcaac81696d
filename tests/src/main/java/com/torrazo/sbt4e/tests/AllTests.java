/*
 * Gathers the plug-in's test classes into one JUnit suite, which runs them in the listed order.
 */
package com.torrazo.sbt4e.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ SimpleTCLInterpreterTest.class, SystemConsoleClientTest.class, ConsolesTest.class, SystemConsoleRulesTest.class, MainTabsTest.class, LaunchHelpersTest.class, LaunchTest.class, LaunchErrorsTest.class })
public class AllTests {
}
