/*
 * Checks per-model device behaviour against the StandInBus: firmware and logic writes, serial
 * numbers, erase, reset, model detection and update lists. Each result is judged by the requests a
 * device received, or by its flash, EEPROM, RAM or parameters afterwards. Most tests open a device
 * from the default bus through TestSupport. Some switch to TEST_BUS by pointing the settings
 * property at a temporary file, and restoreBus puts the earlier property back after every test.
 * Tasks run synchronously through TestSupport.runTasks, so a failing task surfaces as an
 * ExecutionException whose cause the test inspects.
 */
package com.evtator.flashy.devices;

import static org.junit.jupiter.api.Assertions.*;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.TestSupport;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.usb4java.SimulatedDevice;
import org.usb4java.SimulatedDevice.Request;
import org.usb4java.StandInBus;

class DeviceRulesTest {
	// 0, 1: DVXplorer at firmware 9 with logic 18.4 and 19.0; 2: CX3 with a BMI 270; 3: DAVIS with a CDAVIS
	// chip; 4: DAVIS240 with a DAVIS240A chip.
	private static final String TEST_BUS = """
		{ "devices": [
		{ "vendorId": "0x152A", "productId": "0x8419", "bcdUSB": "0x0300", "bcdDevice": 9, "port": "3-1", "kind": "FX3",
			"info": { "6,0": 18, "6,7": 4, "6,1": 20 } },
		{ "vendorId": "0x152A", "productId": "0x8419", "bcdUSB": "0x0300", "bcdDevice": 9, "port": "3-2", "kind": "FX3",
			"info": { "6,0": 19, "6,7": 0, "6,1": 20 } },
		{ "vendorId": "0x152A", "productId": "0x8419", "bcdUSB": "0x0300", "deviceClass": "0xEF", "bcdDevice": 9,
			"port": "3-3", "kind": "FX3", "info": { "3,0": 2 } },
		{ "vendorId": "0x152A", "productId": "0x841A", "bcdUSB": "0x0300", "bcdDevice": 7, "port": "3-4", "kind": "FX3",
			"info": { "6,1": 7 } },
		{ "vendorId": "0x152A", "productId": "0x841B", "bcdUSB": "0x0200", "bcdDevice": 4, "port": "3-5", "kind": "FX2",
			"info": { "6,1": 0 } } ] }
		""";

	/**
	 * Read once at class load, before any test changes it, so restoreBus can put back the property
	 * as the run started; null means it was unset.
	 */
	private static final String BUS_SETTINGS = System.getProperty(StandInBus.SETTINGS_PROPERTY);

	@TempDir
	Path dir;

	private UsbDevice onTestBus(final int index) throws IOException {
		// The file is rewritten on each call, and openDevice then resets the bus so the new
		// settings take effect. The index counts devices in TEST_BUS order, not by the TestSupport
		// constants.
		System.setProperty(StandInBus.SETTINGS_PROPERTY, Files.writeString(dir.resolve("bus.json"), TEST_BUS).toString());
		return TestSupport.openDevice(index);
	}

	@AfterEach
	void restoreBus() {
		if (BUS_SETTINGS == null) {
			System.clearProperty(StandInBus.SETTINGS_PROPERTY);
		}
		else {
			System.setProperty(StandInBus.SETTINGS_PROPERTY, BUS_SETTINGS);
		}
		// The reset makes later tests see the restored bus instead of the devices of TEST_BUS.
		StandInBus.resetBus();
	}

	private File key() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		// A new P-256 key is made on each call, overwriting key.der in this test's directory.
		return Files.write(dir.resolve("key.der"), generator.generateKeyPair().getPrivate().getEncoded()).toFile();
	}

	private static byte[] bytes(final int size) {
		final byte[] bytes = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes and any failure
		// repeats.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/** The requests OUT of the device after the first skip ones, as "request value index length" in hex. */
	private static List<String> outs(final int index, final int skip) {
		// Only OUT requests count, and skip 0 keeps all of them. For example, request 0xBB with
		// value 0, index 0x1000 and 904 data bytes reads as BB 0 1000 388.
		final List<String> outs = StandInBus.device(index).requests().stream().filter(r -> !r.in())
			.map(r -> "%X %X %X %X".formatted(r.request(), r.value(), r.index(), r.data().length)).toList();
		return outs.subList(skip, outs.size());
	}

	private static Throwable failure(final ProgressTask task) {
		// runTasks rethrows a task's failure wrapped in an ExecutionException; the cause is what
		// the task itself threw.
		return assertThrows(ExecutionException.class, () -> TestSupport.runTasks(List.of(task))).getCause();
	}

	@Test
	void cx3FirmwareToROMFollowsTheMemoryMapOfItsFirmwareVersion() throws Exception {
		final byte[] image = bytes(300);

		for (final int index : new int[] { TestSupport.DVX_MINI, TestSupport.GLARUS }) {
			final UsbDevice usb = TestSupport.openDevice(index);
			// GLARUS and DVX_MINI are both CX3 models run through the same test body.
			final CX3 cx3 = (index == TestSupport.GLARUS) ? new Glarus(usb) : new DVXMini(usb);
			cx3.setPrivateKey(key());
			TestSupport.runTasks(cx3.firmwareToROM(ByteBuffer.wrap(image)));

			final SimulatedDevice device = StandInBus.device(index);
			// The image must appear at the model's update region, 0x3C000 for the Glarus and
			// 0x30000 for the DVXMini, and also at offset 0.
			final int update = (index == TestSupport.GLARUS) ? 0x3C000 : 0x30000;
			assertArrayEquals(image, Arrays.copyOfRange(device.flash(), update, update + 300));
			assertArrayEquals(image, Arrays.copyOf(device.flash(), 300));
			// The DVXMini sends three 0xBC requests with values 3, 4 and 5, while the Glarus sends
			// none.
			assertEquals((index == TestSupport.GLARUS) ? List.of() : List.of(3, 4, 5),
				device.requests().stream().filter(r -> r.request() == 0xBC).map(Request::value).toList());
		}
	}

	@Test
	void cx3ConfigurationSerialNumberAndImuCalibrationNeedFirmware10() throws Exception {
		final Glarus glarus = new Glarus(TestSupport.openDevice(TestSupport.GLARUS));
		// After erasing, a read finds nothing and the failure message says so.
		glarus.eraseCurrentConfig();
		assertTrue(assertThrows(RuntimeException.class, glarus::readCurrentConfig).getMessage()
			.contains("No configuration found"));

		final DVXMini mini = new DVXMini(TestSupport.openDevice(TestSupport.DVX_MINI));
		// Each of the five calls is refused before any request reaches the device, as the empty
		// request list below shows.
		for (final Executable call : List.<Executable>of(mini::readCurrentConfig, mini::eraseCurrentConfig,
			mini::sendAllLogs, mini::calibrateImu, () -> mini.serialNumberToROM("1"))) {
			assertThrows(UnsupportedOperationException.class, call);
		}
		assertEquals(List.of(), StandInBus.device(TestSupport.DVX_MINI).requests());
	}

	@Test
	void fx3FirmwareToROMErasesItsRegionThenWritesInChunks() throws Exception {
		final DAVIS davis = new DAVIS(TestSupport.openDevice(TestSupport.DAVIS));
		final byte[] image = bytes(5000);
		TestSupport.runTasks(davis.firmwareToROM(ByteBuffer.wrap(image)));

		// The 5000 bytes go out as one 0x1000-byte chunk at index 0 and a 0x388-byte (904)
		// remainder at index 0x1000, after three 0xBC requests with values 0, 1 and 2.
		assertEquals(List.of("BC 0 0 0", "BC 1 0 0", "BC 2 0 0", "BB 0 0 1000", "BB 0 1000 388"), outs(TestSupport.DAVIS, 0));
		assertArrayEquals(image, Arrays.copyOf(StandInBus.device(TestSupport.DAVIS).flash(), 5000));
		// An image one byte past 0x30000 is refused while the task list is built, before anything
		// runs.
		assertThrows(IllegalArgumentException.class, () -> davis.firmwareToROM(ByteBuffer.allocate(0x30001)));
	}

	@Test
	void fx3FirmwareToRAMStartsOnlyAValidBootImage() throws Exception {
		final UsbDevice usb = TestSupport.openDevice(TestSupport.EMPTY_FX3);
		final SimulatedDevice device = StandInBus.device(TestSupport.EMPTY_FX3);
		// The image is 32 bytes: a four-byte head, a section of 2 words loaded at 0x40010, a
		// zero-length section naming 0x40010, and at offset 28 a check word set one above the sum
		// of the two data words.
		final ByteBuffer image = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
			.put(new byte[] { 'C', 'Y', 0x1C, (byte) 0xB0 }).putInt(2).putInt(0x40010).putInt(0x11223344)
			.putInt(0x55667788).putInt(0).putInt(0x40010).putInt(0x11223344 + 0x55667788 + 1).flip();

		// With the wrong check word the load fails with IOException and the device does not start.
		assertInstanceOf(IOException.class, failure(new FX3.FirmwareToRAMTask(usb, image)));
		assertFalse(device.running());
		// Bytes without the image head are refused as IllegalArgumentException.
		assertInstanceOf(IllegalArgumentException.class,
			failure(new FX3.FirmwareToRAMTask(usb, ByteBuffer.wrap("not an image".getBytes()))));

		// 0x11223344 + 0x55667788 = 0x6688AACC fits in an int, so the corrected check word needs
		// no wraparound.
		image.putInt(28, 0x11223344 + 0x55667788);
		TestSupport.runTasks(List.of(new FX3.FirmwareToRAMTask(usb, image)));
		assertTrue(device.running());
		// RAM at 0x40010 holds the two data words in little-endian byte order.
		assertArrayEquals(new byte[] { 0x44, 0x33, 0x22, 0x11, (byte) 0x88, 0x77, 0x66, 0x55 },
			device.ram(0x40010, 8));
	}

	@Test
	void resetFailsWhenTheDeviceDoesNotComeBack() throws Exception {
		final DAVIS davis = new DAVIS(TestSupport.openDevice(TestSupport.DAVIS));
		// The front end finds no device after the reset.
		Flashy.setActiveDeviceCallback(_ -> null);
		try {
			assertInstanceOf(IOException.class,
				assertThrows(ExecutionException.class, () -> TestSupport.runTasks(davis.reset())).getCause());
		}
		finally {
			// Cleared in finally so that the null-returning callback cannot leak into later tests.
			Flashy.setActiveDeviceCallback(null);
		}
	}

	@Test
	void fx2SerialNumbersAndEraseReachTheirPlaces() throws Exception {
		final DAVIS240 davis240 = new DAVIS240(TestSupport.openDevice(TestSupport.DAVIS240));
		TestSupport.runTasks(davis240.serialNumberToROM("123"));
		// The serial is left-padded with zeros to 8 characters and lands in the last 8 bytes of
		// the 0x8000-byte EEPROM.
		assertArrayEquals("00000123".getBytes(),
			Arrays.copyOfRange(StandInBus.device(TestSupport.DAVIS240).eeprom(), 0x7FF8, 0x8000));
		TestSupport.runTasks(davis240.eraseROM());
		// Erase leaves every byte of the EEPROM at 0xFF, including the serial written just before.
		final byte[] erased = new byte[0x8000];
		Arrays.fill(erased, (byte) 0xFF);
		assertArrayEquals(erased, StandInBus.device(TestSupport.DAVIS240).eeprom());

		final DVS128 dvs128 = new DVS128(TestSupport.openDevice(TestSupport.DVS128));
		TestSupport.runTasks(dvs128.serialNumberToROM("12"));
		// The DVS128 sends the serial as a single 0xC2 request of 4 bytes, with "12" padded to
		// "0012".
		assertEquals(List.of("C2 0 0 4"), outs(TestSupport.DVS128, 0));
		assertArrayEquals("0012".getBytes(), StandInBus.device(TestSupport.DVS128).parameters().get("serial"));
		// Five characters exceed the 4 that the DVS128 stores, so the call fails before it returns
		// a task list.
		assertThrows(IllegalArgumentException.class, () -> dvs128.serialNumberToROM("12345"));
	}

	@Test
	void modelsComeFromTheDeviceAndUnsupportedOnesAreRefused() throws Exception {
		assertTrue(new DVXplorer(TestSupport.openDevice(TestSupport.DVXPLORER_LITE)).isLiteVariant());
		assertFalse(new DVXplorer(TestSupport.openDevice(TestSupport.DVXPLORER)).isLiteVariant());

		// From here on the test bus.
		assertEquals(DavisSensorModel.CDAVIS, new DAVIS(onTestBus(3)).getSensorModel());
		// The DAVIS240 constructor rejects device 3, whose sensor is the CDAVIS.
		assertThrows(IllegalArgumentException.class, () -> new DAVIS240(onTestBus(3)));
		assertEquals(DavisSensorModel.DAVIS240A, new DAVIS240(onTestBus(4)).getSensorModel());
		final UsbDevice bmi270 = onTestBus(2);
		assertEquals(ImuModel.BOSCH_BMI_270, new DVXMicro(bmi270).getImuModel());
		// The same opened device serves both models, and both read the same IMU from it.
		final DVXHD hd = new DVXHD(bmi270);
		assertEquals(ImuModel.BOSCH_BMI_270, hd.getImuModel());
		// Initialization is refused for the DVXHD.
		assertThrows(UnsupportedOperationException.class, () -> hd.initializeDevice("1"));
	}

	@Test
	void updateListsHoldOnlyWhatIsNewer() throws Exception {
		// The Lite is at firmware 9 (bundled 9) with logic 18.3 (bundled 18.4).
		final List<ProgressTask> lite = new DVXplorer(TestSupport.openDevice(TestSupport.DVXPLORER_LITE)).updateDevice();
		// Only the logic is newer than what the Lite runs, so the single task is a logic write.
		assertEquals(1, lite.size());
		assertInstanceOf(FX3.LogicToROMTask.class, lite.getFirst());

		assertEquals(List.of(), new DVXplorer(onTestBus(0)).updateDevice());
		// A newer logic version wins over a lower revision.
		assertEquals(List.of(), new DVXplorer(onTestBus(1)).updateDevice());
	}
}
