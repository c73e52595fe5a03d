package com.evtator.flashy.utils;

import java.io.File;
import java.util.List;

/**
 * Checks on files chosen by the user.
 */
public final class Files {
	private Files() {
		throw new IllegalStateException("Utility class. Cannot be instantiated.");
	}

	/**
	 * True for an existing regular file that this program may read.
	 */
	public static boolean checkReadPermissions(final File file) {
		return file.isFile() && file.canRead();
	}

	/**
	 * True when the file name matches one of the patterns, such as "*.img"; case is ignored.
	 */
	public static boolean checkExtensions(final File file, final List<String> patterns) {
		final String name = file.getName().toLowerCase();

		for (final String pattern : patterns) {
			// Only the text after the last '*' is compared, so "*.img" checks the suffix ".img". A
			// pattern without '*' is used whole as the suffix, and "*" alone matches every name.
			if (name.endsWith(pattern.substring(pattern.lastIndexOf('*') + 1).toLowerCase())) {
				return true;
			}
		}

		return false;
	}
}
