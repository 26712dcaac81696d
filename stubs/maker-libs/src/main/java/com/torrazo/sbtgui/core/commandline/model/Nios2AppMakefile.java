/*
 * Stand-in for the maker's command line model library: the variables of an application project's
 * Makefile, from its "NAME := value" and "NAME = value" lines.
 */
package com.torrazo.sbtgui.core.commandline.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Nios2AppMakefile implements ICommandLine {
	private static final Pattern ASSIGNMENT = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*:?=\\s*(.*?)\\s*$");
	private final File makefile;
	private final Map<String, String> values = new HashMap<String, String>();

	public Nios2AppMakefile(File projectDir) {
		this.makefile = new File(projectDir, "Makefile");
	}

	@Override
	public boolean load() {
		values.clear();
		try {
			for (String line : Files.readAllLines(makefile.toPath())) {
				Matcher matcher = ASSIGNMENT.matcher(line);
				if (matcher.matches()) {
					values.put(matcher.group(1), matcher.group(2));
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getValue(String name) {
		return values.get(name);
	}
}
