/*
 * Feeds canned server replies to the interpreter through futures that already hold them, and
 * checks how a return line becomes a list and an error line an exception. Each test's interpreter
 * is stopped afterwards.
 */
package com.torrazo.sbt4e.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.torrazo.sbt4e.systemconsole.SimpleFuture;
import com.torrazo.sbt4e.systemconsole.SimpleTCLInterpreter;
import com.torrazo.sbt4e.systemconsole.SystemConsoleTCLException;

public class SimpleTCLInterpreterTest {
	private final SimpleTCLInterpreter interp = new SimpleTCLInterpreter();

	@After
	public void stop() {
		interp.stop();
	}

	@Test
	public void returnReplyBecomesItsList() throws Exception {
		String reply = "puts stdout {progress}\nreturn \"a {b c} d\\$\"\n";
		// The puts line before the return is not part of the result; braces keep "b c" as one
		// element, and the escaped dollar comes back as a plain "$".
		assertEquals(Arrays.asList("a", "b c", "d$"), interp.getResult(new SimpleFuture<String>(reply)));
	}

	@Test
	public void errorReplyBecomesExceptionWithMessage() throws Exception {
		try {
			interp.getResult(new SimpleFuture<String>("error \"no such service\\nat path\"\n"));
			fail();
		} catch (SystemConsoleTCLException e) {
			assertEquals("no such service\nat path", e.getMessage());
		}
	}
}
