/*
 * Maps IMU model names, and the one-byte codes that devices report for them, to enum constants.
 * Two lookup maps do this, both built once when the enum class loads.
 */
package com.evtator.flashy.devices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps IMU names and the one-byte codes that the devices report (info module 3, parameter 0) to
 * models.
 */
public enum ImuModel {
	BOSCH_BMI_160("Bosch BMI 160", (byte) 0x01),
	BOSCH_BMI_270("Bosch BMI 270", (byte) 0x02);

	private final String name;
	private final byte code;

	/**
	 * Both maps are unmodifiable; a duplicate name or code would keep only the constant declared
	 * last.
	 */
	private static final Map<String, ImuModel> nameToEnumMap;
	private static final Map<Byte, ImuModel> codeToEnumMap;

	ImuModel(final String n, final byte c) {
		name = n;
		code = c;
	}

	private static Map<String, ImuModel> initNameToEnumMap() {
		final Map<String, ImuModel> initNameToEnumMap = new HashMap<>();

		for (final ImuModel type : ImuModel.values()) {
			initNameToEnumMap.put(type.name, type);
		}

		return (initNameToEnumMap);
	}

	private static Map<Byte, ImuModel> initCodeToEnumMap() {
		final Map<Byte, ImuModel> initCodeToEnumMap = new HashMap<>();

		for (final ImuModel type : ImuModel.values()) {
			initCodeToEnumMap.put(type.code, type);
		}

		return (initCodeToEnumMap);
	}

	static {
		nameToEnumMap = Collections.unmodifiableMap(initNameToEnumMap());
		codeToEnumMap = Collections.unmodifiableMap(initCodeToEnumMap());
	}

	/**
	 * The match is exact and case-sensitive. Null or an unknown name throws
	 * IllegalArgumentException.
	 */
	public static ImuModel getTypeByName(final String name) {
		// HashMap allows a null key, so null simply misses here and reaches the throw.
		if (nameToEnumMap.containsKey(name)) {
			return (nameToEnumMap.get(name));
		}

		throw new IllegalArgumentException("Unknown IMU model: " + name);
	}

	/**
	 * An unknown code throws IllegalArgumentException.
	 */
	public static ImuModel getTypeByCode(final byte code) {
		// The code is boxed to a Byte key, and the message prints it as signed decimal, so code
		// 0xFF shows as -1.
		if (codeToEnumMap.containsKey(code)) {
			return (codeToEnumMap.get(code));
		}

		throw new IllegalArgumentException("Unknown IMU code: " + code);
	}

	@Override
	public String toString() {
		return (name);
	}
}
