/*
 * Helpers the UI tests share: one imports a built copy of the example project into the workspace,
 * the others find and operate widgets by their visible text. DISPLAY is read when the class loads,
 * so the workbench must already be running then; ui() is how code on a test thread reaches
 * widgets, and the finders and click must themselves be called on the UI thread.
 */
package com.torrazo.sbt4e.tests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/** Test helper: the example project in the workspace, and the widgets of a tab. */
public class Workbench {
	public static final Display DISPLAY = PlatformUI.getWorkbench().getDisplay();

	/** A copy of stubs/example-project, built with make and the given make arguments, imported. */
	public static IProject importExample(String name, String... makeArguments) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		// An existing project of that name is returned as it is, without copying or building, so
		// the make arguments of a later call are then ignored.
		if (project.exists()) {
			return project;
		}
		Path source = new File(StandIn.ROOT, "stubs/example-project").toPath();
		Path copy = Files.createTempDirectory(name);
		// Files.walk visits each directory before its contents, so directories exist before their
		// files are copied; the walk's own root maps to the temporary directory itself, which is
		// why REPLACE_EXISTING is needed.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// ELF files are left out so that make builds them afresh.
				if (!file.toString().endsWith(".elf")) {
					Files.copy(file, copy.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		String[] command = Stream.concat(Stream.of("make", "-s"), Stream.of(makeArguments)).toArray(String[]::new);
		// Runs make silently in the copy with its output on the test's console, and waits for it
		// to exit.
		new ProcessBuilder(command).directory(copy.toFile()).inheritIO().start().waitFor();
		IProjectDescription description = workspace.loadProjectDescription(
				new org.eclipse.core.runtime.Path(copy.resolve(".project").toString()));
		// Renaming the description lets several copies be imported under different names.
		description.setName(name);
		project.create(description, null);
		project.open(null);
		return project;
	}

	/** Runs the call in the UI thread; what it throws is thrown here, a checked exception as the cause. */
	public static <T> T ui(Callable<T> callable) {
		// Slot 0 takes the value and slot 1 the exception, carrying both from the UI thread back
		// to the caller.
		Object[] result = new Object[2];
		DISPLAY.syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		// Unchecked exceptions are rethrown as they are; checked ones are wrapped so callers need
		// not declare them.
		if (result[1] instanceof RuntimeException) {
			throw (RuntimeException) result[1];
		} else if (result[1] != null) {
			throw new RuntimeException((Exception) result[1]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The control that follows the label with the given text, or the given number of controls after it. */
	public static Control after(Composite composite, String label, int offset) {
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && ((Label) children[i]).getText().equals(label)) {
				// The offset counts among the same parent's children; offset 1 is the control
				// right after the label, such as its text field.
				return children[i + offset];
			}
			// Descends depth-first into nested composites and returns the first match, or null
			// when no label matches anywhere.
			if (children[i] instanceof Composite) {
				Control found = after((Composite) children[i], label, offset);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Expects a Text right after the label; another kind fails with ClassCastException, and a
	 * missing label with NullPointerException.
	 */
	public static void setText(Composite composite, String label, String text) {
		((Text) after(composite, label, 1)).setText(text);
	}

	public static String getText(Composite composite, String label) {
		return ((Text) after(composite, label, 1)).getText();
	}

	/** Presses the push button, or toggles the check box, as a click does. */
	public static void click(Button button) {
		// A check box is toggled before the event so listeners read the new state; other button
		// styles only get the event.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static Button checkBox(Composite composite, String text) {
		// Any button with exactly that text matches, not only check boxes, searched depth-first;
		// null when none does.
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && ((Button) control).getText().equals(text)) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button found = checkBox((Composite) control, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
