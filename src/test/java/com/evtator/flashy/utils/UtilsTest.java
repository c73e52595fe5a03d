/*
 * Checks three helpers: device listing from a bus file, settings stored by EnvConfig, and object
 * creation through Reflections. The listing test points the StandInBus settings property at a
 * temporary file. It restores the earlier value in finally and resets the bus again, so later
 * tests see the default devices.
 */
package com.evtator.flashy.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.evtator.flashy.TestSupport;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.UsbDevice.USBDeviceType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.usb4java.StandInBus;

class UtilsTest {
	@TempDir
	Path dir;

	/**
	 * A public record with a list field, used as the round-trip value for EnvConfig.
	 */
	public record Settings(String name, List<Integer> values) {
	}

	/**
	 * Its public constructor always throws, so creating it exercises the constructor-failure path.
	 */
	public static class Throwing {
		public Throwing() {
			throw new IllegalStateException("refused");
		}
	}

	@Test
	void devicesListHoldsOnlyCompatibleDevicesWithTheirType() throws IOException {
		final String device = "{ \"vendorId\": \"%s\", \"productId\": \"%s\", \"bcdUSB\": \"%s\", \"deviceClass\": %d, "
			+ "\"port\": \"4-%d\", \"kind\": \"FX3\" }";
		// Seven devices on ports 4-1 to 4-7, differing in vendor, product, bcdUSB and device
		// class.
		final String bus = "{ \"devices\": [ " + String.join(", ", device.formatted("0x1234", "0x8419", "0x0300", 0, 1),
			device.formatted("0x04B4", "0x1004", "0x0300", 0, 2), device.formatted("0x04B4", "0x00F3", "0x0300", 0, 3),
			device.formatted("0x337D", "0x1234", "0x0300", 239, 4), device.formatted("0x152A", "0x8419", "0x0200", 0, 5),
			device.formatted("0x152A", "0x8419", "0x0300", 0, 6), device.formatted("0x152A", "0x8419", "0x0210", 239, 7))
			+ " ] }";
		final String settings = System.getProperty(StandInBus.SETTINGS_PROPERTY);
		// Started first so that LibUsb is initialized before the bus is read.
		TestSupport.startToolkit();
		System.setProperty(StandInBus.SETTINGS_PROPERTY, java.nio.file.Files.writeString(dir.resolve("bus.json"), bus)
			.toString());
		try {
			// Reset so that the bus rereads the new settings file.
			StandInBus.resetBus();
			final List<UsbDevice> devices = Operations.getDevicesList();
			// Ports 4-1 and 4-2 are left out, and the other five keep their bus order.
			assertEquals(List.of("4-3", "4-4", "4-5", "4-6", "4-7"), devices.stream().map(UsbDevice::getPortPath).toList());
			// Here bcdUSB 0x0200 with class 0 gives FX2, class 239 gives CX3_MIPI even at bcdUSB
			// 0x0210, and class 0 at 0x0300 gives FX3_RED.
			assertEquals(List.of(USBDeviceType.FX3_RED, USBDeviceType.CX3_MIPI, USBDeviceType.FX2, USBDeviceType.FX3_RED,
				USBDeviceType.CX3_MIPI), devices.stream().map(UsbDevice::getDeviceType).toList());
		}
		finally {
			if (settings == null) {
				System.clearProperty(StandInBus.SETTINGS_PROPERTY);
			}
			else {
				System.setProperty(StandInBus.SETTINGS_PROPERTY, settings);
			}
			StandInBus.resetBus();
		}
	}

	// EnvConfig.get/put/clear.
	@Test
	void envConfigKeepsSettingsAsJson() {
		final Settings first = new Settings("first", List.of(1, 2));
		// Cleared first so that a value left by an earlier run cannot answer the get.
		EnvConfig.clear();
		assertSame(first, EnvConfig.get("utilsTest.settings", first, Settings.class));
		// The first get stored its default, so a different default is now ignored and an equal,
		// but not the same, Settings comes back.
		assertEquals(first, EnvConfig.get("utilsTest.settings", new Settings("other", List.of()), Settings.class));

		final Settings second = new Settings("second", List.of(3));
		EnvConfig.put("utilsTest.settings", second);
		assertEquals(second, EnvConfig.get("utilsTest.settings", first, Settings.class));

		EnvConfig.clear();
		// After clearing, the default is returned as the same object again.
		assertSame(first, EnvConfig.get("utilsTest.settings", first, Settings.class));
	}

	// Reflections.newInstanceForClass.
	@Test
	void reflectionsCreatesThroughPublicNoArgumentConstructor() {
		assertInstanceOf(StringBuilder.class, assertDoesNotThrow(() -> Reflections.newInstanceForClass(StringBuilder.class)));
		// Integer has no public no-argument constructor.
		assertThrows(NoSuchMethodException.class, () -> Reflections.newInstanceForClass(Integer.class));
		// The IllegalStateException thrown by Throwing's constructor comes back as
		// InstantiationException.
		assertThrows(InstantiationException.class, () -> Reflections.newInstanceForClass(Throwing.class));
	}
}
