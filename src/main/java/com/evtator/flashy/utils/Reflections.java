/*
 * Creates an object through a class's public no-argument constructor. It logs each reflective
 * failure and rethrows it as NoSuchMethodException when no such constructor is found, or
 * InstantiationException when the constructor cannot run or throws.
 */
package com.evtator.flashy.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public final class Reflections {
	private static final Logger LOGGER = Logger.getLogger(Reflections.class.getName());

	private Reflections() {
		// Throwing here also blocks reflective instantiation of this helper.
		throw new IllegalStateException("Utility class. Cannot be instantiated.");
	}

	public static <T> T newInstanceForClass(Class<T> clazz)
		throws NoSuchMethodException, InstantiationException {

		Constructor<T> constr = null;
		try {
			// getConstructor sees only public constructors, so a non-public no-argument
			// constructor also leads to the NoSuchMethodException.
			constr = clazz.getConstructor();
		}
		catch (NoSuchMethodException | SecurityException e) {
			LOGGER.severe("Exception while getting constructor. " + e.getMessage());
			constr = null;
		}
		if (constr == null) {
			throw new NoSuchMethodException("No viable constructor found.");
		}

		T newClass = null;
		try {
			newClass = constr.newInstance();
		}
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException
			| InvocationTargetException e) {
			LOGGER.severe("Exception while creating new instance. " + e.getMessage());
			newClass = null;
		}

		if (newClass == null) {
			throw new InstantiationException("New instance is null.");
		}

		return newClass;
	}
}
