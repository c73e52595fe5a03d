package com.evtator.flashy.devices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Board revisions of the Glarus; the revision picks the bundled firmware image.
 */
public enum GlarusBoardRevision {
	/**
	 * The strings equal the constant names, so getTypeByName accepts the same spellings as
	 * valueOf.
	 */
	REVISION_A("REVISION_A"),
	REVISION_B("REVISION_B");

	private final String name;

	private static final Map<String, GlarusBoardRevision> nameToEnumMap;

	GlarusBoardRevision(final String n) {
		name = n;
	}

	private static Map<String, GlarusBoardRevision> initNameToEnumMap() {
		final Map<String, GlarusBoardRevision> initNameToEnumMap = new HashMap<>();

		for (final GlarusBoardRevision type : GlarusBoardRevision.values()) {
			initNameToEnumMap.put(type.name, type);
		}

		return (initNameToEnumMap);
	}

	static {
		// Runs after all constants are constructed, so values() is complete.
		nameToEnumMap = Collections.unmodifiableMap(initNameToEnumMap());
	}

	/**
	 * The match is exact and case-sensitive. Null or an unknown name throws
	 * IllegalArgumentException.
	 */
	public static GlarusBoardRevision getTypeByName(final String name) {
		// HashMap.containsKey(null) returns false, so null reaches the throw, not a
		// NullPointerException.
		if (nameToEnumMap.containsKey(name)) {
			return (nameToEnumMap.get(name));
		}

		throw new IllegalArgumentException("Unknown board revision: " + name);
	}

	@Override
	public String toString() {
		return (name);
	}
}
