// Stand-in for the USB bus (not part of usb4java), for the tests: no real USB.
package org.usb4java;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB bus: no real USB. It holds the simulated devices, in the order of the
 * settings file: the system property {@value #SETTINGS_PROPERTY} names a JSON file, else the
 * class path resource {@value #SETTINGS_RESOURCE} (stubs/standin-bus.json) is read. Tests query
 * the devices here and call {@link #resetBus()} for a fresh state.
 */
public final class StandInBus {
	/** The system property naming a settings file that replaces the default one. */
	public static final String SETTINGS_PROPERTY = "flashy.standin.settings";
	/** The default settings, on the (test) class path. */
	public static final String SETTINGS_RESOURCE = "/standin-bus.json";

	private static StandInBus INSTANCE;

	private final List<SimulatedDevice> mDevices = new ArrayList<>();
	private final long mCreatedNanos = System.nanoTime();

	private StandInBus() {
		// Filled by load.
	}

	/** The devices on the bus, in settings order; the settings are read on first use. */
	public static synchronized List<SimulatedDevice> devices() {
		if (INSTANCE == null) {
			INSTANCE = load();
		}
		return List.copyOf(INSTANCE.mDevices);
	}

	/** The device at the given position of the settings. */
	public static SimulatedDevice device(final int index) {
		return devices().get(index);
	}

	/**
	 * Unplugs every device (open handles die) and reads the settings again: fresh memories, no
	 * requests, time starting at 0.
	 */
	public static synchronized void resetBus() {
		if (INSTANCE != null) {
			INSTANCE.mDevices.forEach(SimulatedDevice::unplug);
		}
		INSTANCE = load();
	}

	long uptimeMillis() {
		return (System.nanoTime() - mCreatedNanos) / 1_000_000;
	}

	/** Prints one trace line, looking up System.err at each call. */
	static void trace(final String line) {
		System.err.println("usb-standin: " + line);
	}

	/** A number from the settings: a JSON number, or a string such as "0x04B4". */
	static long number(final JsonElement element) {
		return element.getAsJsonPrimitive().isString() ? Long.decode(element.getAsString()) : element.getAsLong();
	}

	private static StandInBus load() {
		final String file = System.getProperty(SETTINGS_PROPERTY);
		final String json;
		try {
			if (file != null) {
				json = Files.readString(Path.of(file), StandardCharsets.UTF_8);
			}
			else {
				try (InputStream in = StandInBus.class.getResourceAsStream(SETTINGS_RESOURCE)) {
					if (in == null) {
						throw new IllegalStateException("Stand-in bus settings not found: " + SETTINGS_RESOURCE);
					}
					json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		catch (final IOException e) {
			throw new IllegalStateException("Unable to read the stand-in bus settings " + file, e);
		}

		final StandInBus bus = new StandInBus();
		for (final JsonElement device : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("devices")) {
			bus.mDevices.add(new SimulatedDevice(bus, (JsonObject) device));
		}
		return bus;
	}
}
