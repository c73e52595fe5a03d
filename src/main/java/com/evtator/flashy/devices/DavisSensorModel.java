/*
 * Pairs each supported sensor model with a display name and a one-byte code, and provides lookups
 * in both directions. The static block fills both maps from values() after the constants exist,
 * then wraps each map as unmodifiable.
 */
package com.evtator.flashy.devices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum DavisSensorModel {
	DAVIS240A("DAVIS240A", (byte) 0x00),
	DAVIS240B("DAVIS240B", (byte) 0x01),
	DAVIS240C("DAVIS240C", (byte) 0x02),
	DAVIS128("DAVIS128", (byte) 0x03),
	/**
	 * No constant uses code 0x04, so getTypeByCode((byte) 4) throws.
	 */
	DAVIS346("DAVIS346", (byte) 0x05),
	DAVIS640("DAVIS640", (byte) 0x06),
	CDAVIS("CDAVIS", (byte) 0x07),
	DAVIS208("DAVIS208", (byte) 0x08),
	DAVIS346BSI("DAVIS346BSI", (byte) 0x09);

	private final String name;
	private final byte code;

	private static final Map<String, DavisSensorModel> nameToEnumMap;
	private static final Map<Byte, DavisSensorModel> codeToEnumMap;

	DavisSensorModel(final String n, final byte c) {
		name = n;
		code = c;
	}

	private static Map<String, DavisSensorModel> initNameToEnumMap() {
		final Map<String, DavisSensorModel> initNameToEnumMap = new HashMap<>();

		for (final DavisSensorModel type : DavisSensorModel.values()) {
			initNameToEnumMap.put(type.name, type);
		}

		return (initNameToEnumMap);
	}

	private static Map<Byte, DavisSensorModel> initCodeToEnumMap() {
		final Map<Byte, DavisSensorModel> initCodeToEnumMap = new HashMap<>();

		for (final DavisSensorModel type : DavisSensorModel.values()) {
			initCodeToEnumMap.put(type.code, type);
		}

		return (initCodeToEnumMap);
	}

	static {
		// Names and codes are all distinct, so each map gets one entry per constant and no entry
		// overwrites another.
		nameToEnumMap = Collections.unmodifiableMap(initNameToEnumMap());
		codeToEnumMap = Collections.unmodifiableMap(initCodeToEnumMap());
	}

	public byte getCode() {
		return (code);
	}

	public String getName() {
		return (name);
	}

	/**
	 * The match is exact and case-sensitive, so "davis346" is not found. An unknown or null name
	 * throws IllegalArgumentException with no message.
	 */
	public static DavisSensorModel getTypeByName(final String name) {
		if (nameToEnumMap.containsKey(name)) {
			return (nameToEnumMap.get(name));
		}

		throw new IllegalArgumentException();
	}

	public static DavisSensorModel getTypeByCode(final byte code) {
		if (codeToEnumMap.containsKey(code)) {
			return (codeToEnumMap.get(code));
		}

		throw new IllegalArgumentException();
	}

	@Override
	public String toString() {
		return (getName());
	}
}
