/*
 * Lists the sensor colour filter patterns, each with a display label and a one-byte device code.
 * Two static maps give the reverse lookups from label and from code. Unknown keys throw
 * IllegalArgumentException.
 */
package com.evtator.flashy.devices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("java:S115")
public enum ColorFilter {
	NONE("MONOCHROME", (byte) 0x00),
	RGBG("RGBG (DAVIS346)", (byte) 0x01),
	GRGB("GRGB (CDAVIS)", (byte) 0x02),
	GBGR("GBGR", (byte) 0x03),
	BGRG("BGRG", (byte) 0x04);

	/**
	 * This label is what getName and toString return.
	 */
	private final String name;
	private final byte code;
	/**
	 * Declared after the constants, so values() is complete when these maps are filled. A
	 * duplicate label or code would keep only the last constant.
	 */
	private static final Map<String, ColorFilter> nameToEnumMap = Collections.unmodifiableMap(initNameToEnumMap());
	private static final Map<Byte, ColorFilter> codeToEnumMap = Collections.unmodifiableMap(initCodeToEnumMap());

	private ColorFilter(final String label, final byte value) {
		name = label;
		code = value;
	}

	private static Map<String, ColorFilter> initNameToEnumMap() {
		final Map<String, ColorFilter> initNameToEnumMap = new HashMap<>();
		for (final ColorFilter type : ColorFilter.values()) {
			initNameToEnumMap.put(type.name, type);
		}
		return initNameToEnumMap;
	}

	private static Map<Byte, ColorFilter> initCodeToEnumMap() {
		final Map<Byte, ColorFilter> initCodeToEnumMap = new HashMap<>();
		for (final ColorFilter type : ColorFilter.values()) {
			initCodeToEnumMap.put(type.code, type);
		}
		return initCodeToEnumMap;
	}

	public byte getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches the label, such as "RGBG (DAVIS346)", not the constant name "RGBG".
	 */
	public static ColorFilter getTypeByName(final String name) {
		if (nameToEnumMap.containsKey(name)) {
			return nameToEnumMap.get(name);
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	public static ColorFilter getTypeByCode(final byte code) {
		if (codeToEnumMap.containsKey(code)) {
			return codeToEnumMap.get(code);
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
