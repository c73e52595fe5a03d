package com.evtator.flashy.utils;

import javafx.concurrent.WorkerStateEvent;

/**
 * Console output shared by the command-line controllers. Errors go to standard error.
 */
public final class CLISupport {
	private CLISupport() {
		throw new IllegalStateException("Utility class. Cannot be instantiated.");
	}

	public static void printException(final Exception e) {
		System.err.println("ERROR: " + e);
	}

	/**
	 * Prints the exception of a failed task.
	 */
	public static void printException(final WorkerStateEvent event) {
		// The event's source is the worker, and getException() holds what made it fail, so this
		// fits onFailed handlers. For other event types the exception may be null.
		System.err.println("ERROR: " + event.getSource().getException());
	}

	public static void printError(final String message) {
		System.err.println("ERROR: " + message);
	}

	public static void printSectionSeparator() {
		// Prints a line break, a rule of 80 dashes, then two line breaks, which leaves a blank
		// line before the next section.
		System.out.printf("%n%s%n%n", "-".repeat(80));
	}
}
