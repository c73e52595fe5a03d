/*
 * Each test runs the program once with command-line flags and then searches its combined output
 * for printed messages and for the bus's request trace lines. writeFiles builds the input files
 * once for the whole class. run turns each argument into text, so device indexes can be given as
 * numbers. signed finds a request only when the trace line just before it holds the 0xC4 signature
 * request. The tests for bad input check two things: the error line that is printed, and that no
 * write request of that kind reached the trace.
 */
package com.evtator.flashy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs, run as a user runs them: Flashy.main in a JVM of its own on the stand-in
 * bus. Asserts on what the program prints and on the stand-in's trace of the requests that reached
 * the device.
 */
class FlashyCliTest {
	@TempDir
	static Path dir;

	/**
	 * The path of a new EC private key in its encoded (DER) form, given to -a for the ROM writes
	 * that need signing.
	 */
	private static String key;
	/**
	 * The path of the 28-byte boot image, shared by the RAM upload and ROM write tests.
	 */
	private static String img;

	@BeforeAll
	static void writeFiles() throws Exception {
		// A new 256-bit key on each run; the tests only check that signature requests go out,
		// never what they contain.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		key = Files.write(dir.resolve("key.der"), generator.generateKeyPair().getPrivate().getEncoded()).toString();

		// FX3 boot image: "CY", control byte, 0xB0; one section of 1 word at 0x40000000; the end
		// section (length 0, entry 0x40000000); the checksum of the data words.
		final ByteBuffer boot = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		// The byte count adds up to 28: 4 header bytes, then length 1, address and one data word
		// (12 bytes), then the end section's length and entry (8 bytes), then the checksum (4
		// bytes). This matches the length=28 that the ROM write test expects. With only one data
		// word, the checksum is that word itself.
		boot.put(new byte[] { 'C', 'Y', 0x1C, (byte) 0xB0 }).putInt(1).putInt(0x40000000).putInt(0x12345678)
			.putInt(0).putInt(0x40000000).putInt(0x12345678);
		img = Files.write(dir.resolve("fw.img"), boot.array()).toString();
		// The same bytes under a .txt name, so only the extension can make this file fail.
		Files.write(dir.resolve("fw.txt"), boot.array());
		// 16 zero bytes are sent whole as the length=16 request. Likewise the 300-byte logic.bit
		// shows up as length=300.
		Files.write(dir.resolve("fw.bix"), new byte[16]);
		Files.write(dir.resolve("logic.bit"), new byte[300]);
	}

	private static String file(final String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * String.valueOf lets a test pass an int index, such as 14, next to text flags.
	 */
	private static String run(final Object... args) throws Exception {
		return TestSupport.runFlashy(List.of(args).stream().map(String::valueOf).toArray(String[]::new));
	}

	/** True when a trace line holds the request, right after a signature (0xC4) in the trace. */
	private static boolean signed(final String out, final String request) {
		// Only trace lines are kept, so a printed message between two requests cannot break the
		// adjacency that the loop checks.
		final List<String> trace = out.lines().filter(line -> line.contains("usb-standin: ")).toList();

		// Starts at 1 because every match needs a line before it.
		for (int i = 1; i < trace.size(); i++) {
			if (trace.get(i).contains(request) && trace.get(i - 1).contains("OUT 0xC4 value=0x0000 index=0x0000 length=64")) {
				return true;
			}
		}

		return false;
	}

	@Test
	void helpPrintsCoreOptions() throws Exception {
		final String out = run("-h");

		assertTrue(out.contains("usage: flashy"), out);
		assertTrue(out.contains(" -d,--device <arg>"), out);
		assertTrue(out.contains(" -l,--list"), out);
	}

	@Test
	void listPrintsEveryCompatibleDeviceWithItsIndex() throws Exception {
		final String out = run("-l");

		// The bus holds 14 devices, indexed 0 to 13, so 14 is the first out-of-range index used
		// further down.
		assertTrue(out.contains("List of recognized devices (amount = 14):"), out);
		assertTrue(out.contains("0 - DVXplorer [VID: 0x152A, PID: 0x8419, Firmware: 8, Port: 1-6]"), out);
		assertTrue(out.contains("11 - (no product name) [VID: 0x04B4, PID: 0x8613"), out);
		assertTrue(out.contains("13 - Prototype [VID: 0x152A, PID: 0x84FF"), out);
	}

	@Test
	void selectWorksOnDeviceNOrTheFirst() throws Exception {
		assertTrue(run("-d", TestSupport.DVS128).contains("Selected device: DVS128 ["));

		// With no -d, index 0 is selected, which is the DVXplorer on port 1-6 from the listing.
		final String out = run("-i");
		assertTrue(out.contains("Selected device: DVXplorer [VID: 0x152A, PID: 0x8419, Firmware: 8, Port: 1-6]"), out);
		assertTrue(out.contains("Chip Identifier: 20"), out);
	}

	@Test
	void ramFirmwareUploadsImgAndBixToEmptyChips() throws Exception {
		// One request carries the image's single 4-byte data word and another carries zero bytes,
		// as in the image's end section of length 0.
		String out = run("-d", TestSupport.EMPTY_FX3, "-f", img);
		assertTrue(out.contains("OUT 0xA0 value=0x0000 index=0x4000 length=4"), out);
		assertTrue(out.contains("OUT 0xA0 value=0x0000 index=0x4000 length=0"), out);
		assertTrue(out.contains("Firmware uploaded successfully!"), out);

		out = run("-d", TestSupport.EMPTY_FX2, "-f", file("fw.bix"));
		assertTrue(out.contains("OUT 0xA0 value=0x0000 index=0x0000 length=16"), out);
		assertTrue(out.contains("firmware started, re-enumerated"), out);
		assertTrue(out.contains("Firmware uploaded successfully!"), out);
	}

	@Test
	void initializeEmptyFx2AsDavis240() throws Exception {
		// Initializing a davis240 needs -s; its absence is tested below. -m picks the sensor model
		// variant.
		final String out = run("-d", TestSupport.EMPTY_FX2, "-i", "davis240", "-s", "12", "-m", "davis240a");

		assertTrue(out.contains("Set sensor model to: DAVIS240A"), out);
		assertTrue(out.contains("firmware started, re-enumerated"), out);
		assertTrue(out.contains("OUT 0xA2 value=0x0000 index=0x0000 length=276"), out);
		assertTrue(out.contains("OUT 0xBE value=0x0000 index=0x0000 length=312"), out);
		assertTrue(out.contains("OUT 0xA2 value=0x7FF8 index=0x0000 length=8"), out);
		assertTrue(out.contains("Completed device initialization"), out);
	}

	@Test
	void initializeEmptyFx3AsDVXplorerLite() throws Exception {
		final String out = run("-d", TestSupport.EMPTY_FX3, "-i", "dvxplorer", "-s", "12", "--lite");

		assertTrue(out.contains("Set Lite variant to: true"), out);
		assertTrue(out.contains("firmware started, re-enumerated"), out);
		assertTrue(out.contains("OUT 0xBE value=0x0001 index=0x0000 length=0"), out);
		assertTrue(out.contains("OUT 0xBB value=0x0000 index=0x0000 length=308"), out);
		assertTrue(out.contains("OUT 0xBB value=0x0003 index=0x0000 length=280"), out);
		assertTrue(out.contains("OUT 0xBB value=0x000E index=0x0000 length=8"), out);
		assertTrue(out.contains("Completed device initialization"), out);
	}

	@Test
	void infoPrintsSystemInformationRows() throws Exception {
		// On this programmed device, -i with no value prints information. On the empty chips, -i
		// takes the model to initialize.
		final String out = run("-d", TestSupport.GLARUS, "-i");

		assertTrue(out.contains("System Information:"), out);
		assertTrue(out.contains("DVS Columns: 640"), out);
		assertTrue(out.contains("DVS Orientation: X Y"), out);
		assertTrue(out.contains("IMU Type: Bosch BMI 270"), out);
		assertTrue(out.contains("USB Connection Speed: 3"), out);
	}

	@Test
	void updateWritesBundledFirmwareAndLogicWithSignatures() throws Exception {
		// -u with no file writes the images that ship with the program, and each write must follow
		// a signature.
		final String out = run("-d", TestSupport.DVXPLORER, "-u");

		assertTrue(signed(out, "OUT 0xBB value=0x0007 index=0x0000 length=320"), out);
		assertTrue(signed(out, "OUT 0xBB value=0x000A index=0x0000 length=292"), out);
		assertTrue(signed(out, "OUT 0xBD"), out);
		assertTrue(out.contains("Update successful!"), out);
	}

	@Test
	void firmwareToRomWithKeySignsEachWrite() throws Exception {
		// With a key, -f writes the whole 28-byte image to ROM on this device instead of uploading
		// it to RAM.
		final String out = run("-d", TestSupport.DVXPLORER, "-a", key, "-f", img);

		assertTrue(signed(out, "OUT 0xBC value=0x0007 index=0x0000"), out);
		assertTrue(signed(out, "OUT 0xBB value=0x0007 index=0x0000 length=28"), out);
		assertTrue(signed(out, "OUT 0xBD"), out);
		assertTrue(out.contains("Firmware written to ROM successfully!"), out);
	}

	@Test
	void logicToRomWritesBitstream() throws Exception {
		final String out = run("-d", TestSupport.DAVIS, "-g", file("logic.bit"));

		assertTrue(out.contains("OUT 0xBB value=0x0003 index=0x0000 length=300"), out);
		assertTrue(out.contains("Logic bitstream written successfully!"), out);
	}

	@Test
	void eraseRomErasesEverySector() throws Exception {
		// Only the first and last values of the erase range, 0x0000 and 0x000F, are checked.
		final String out = run("-d", TestSupport.DAVIS, "-e");

		assertTrue(out.contains("OUT 0xBC value=0x0000 index=0x0000"), out);
		assertTrue(out.contains("OUT 0xBC value=0x000F index=0x0000"), out);
		assertTrue(out.contains("ROM memory erased successfully!"), out);
	}

	@Test
	void serialNumberWrittenToItsSector() throws Exception {
		// The three-digit serial still goes out as 8 bytes. The GUI test shows the padding: "GL21"
		// is stored as "0000GL21".
		final String out = run("-d", TestSupport.DAVIS, "-s", "123");

		assertTrue(out.contains("OUT 0xBB value=0x000E index=0x0000 length=8"), out);
		assertTrue(out.contains("Serial number written successfully!"), out);
	}

	@Test
	void colorFilterWrittenToItsSector() throws Exception {
		final String out = run("-d", TestSupport.DAVIS, "-c", "RGBG (DAVIS346)");

		assertTrue(out.contains("OUT 0xBB value=0x000F index=0x0000 length=1"), out);
		assertTrue(out.contains("Color filter written successfully!"), out);
	}

	@Test
	void imuCalibrationRunsAndIsStored() throws Exception {
		final String out = run("-d", TestSupport.GLARUS, "--calibrate-imu");

		assertTrue(out.contains("OUT 0xBF value=0x0003 index=0x000B length=8"), out);
		assertTrue(out.contains("OUT 0xC7 value=0x0000 index=0x0000"), out);
		assertTrue(out.contains("IMU calibration complete!"), out);
	}

	@Test
	void configurationReadAndErased() throws Exception {
		// The printed configuration holds the device's stored key=value lines.
		assertTrue(run("-d", TestSupport.GLARUS, "--read-config").contains("exposure=1000\nframe_rate=30"));

		final String out = run("-d", TestSupport.GLARUS, "--erase-config");
		// Erasing sends a 4096-byte write, and it is signed like the other writes.
		assertTrue(signed(out, "OUT 0xBB value=0x0007 index=0x8000 length=4096"), out);
	}

	@Test
	void sendAllLogsPrintsDeviceMessages() throws Exception {
		final String out = run("-d", TestSupport.KLONTAL, "--send-all-logs");

		assertTrue(out.contains("OUT 0xC5"), out);
		assertTrue(out.contains("=== DEVICE MSG: Klontal: boot completed"), out);
		assertTrue(out.contains("=== DEVICE MSG: Klontal: MIPI link up"), out);
	}

	@Test
	void resetResetsAndReconnects() throws Exception {
		final String out = run("-d", TestSupport.DAVIS, "-r");

		assertTrue(out.contains("DAVIS FX3 1-5 reset, re-enumerated"), out);
		assertTrue(out.contains("Reconnecting to device ..."), out);
		assertTrue(out.contains("Device reset successfully!"), out);
	}

	@Test
	void usbTestPrintsResults() throws Exception {
		final String out = run("-d", TestSupport.FX3RED_TESTER, "--usb-test");

		assertTrue(out.contains("OUT 0xB5 value=0x0040"), out);
		// 64 buffers totalling 1048576 bytes means 16384 bytes each.
		assertTrue(out.contains("64 of 64 buffers received, 1048576 bytes"), out);
		assertTrue(out.contains("Result: PASSED"), out);
		assertTrue(out.contains("USB Testing complete."), out);
	}

	@Test
	void unsupportedDeviceGetsNotSupportedMessage() throws Exception {
		final String out = run("-d", TestSupport.UNSUPPORTED);

		assertTrue(out.contains("The selected device is not supported in this version of Flashy."), out);
	}

	@Test
	void deviceIndexOutOfRangeOrNotANumberReported() throws Exception {
		// The assertFalse checks that the failure is caught and printed as one ERROR line, and
		// that no device was selected or thread trace shown.
		String out = run("-d", 14, "-i");
		assertTrue(out.contains("ERROR: java.lang.IndexOutOfBoundsException: Index 14 out of bounds"), out);
		assertFalse(out.contains("Selected device") || out.contains("Exception in thread"), out);

		out = run("-d", "x", "-i");
		assertTrue(out.contains("ERROR: ") && out.contains("NumberFormatException: For input string: \"x\""), out);
		assertFalse(out.contains("Selected device") || out.contains("Exception in thread"), out);

		// -d as the last argument has no value, so the command-line parser itself fails.
		out = run("-l", "-d");
		assertTrue(out.contains("ERROR: org.apache.commons.cli.MissingArgumentException: Missing argument for option: d"), out);
	}

	@Test
	void initializationWithoutSerialOrWithUnknownModelReported() throws Exception {
		// Without -s the run stops before any upload request reaches the chip.
		String out = run("-d", TestSupport.EMPTY_FX2, "-i", "davis240");
		assertTrue(out.contains("ERROR: org.apache.commons.cli.MissingOptionException: Missing required option: s"), out);
		assertFalse(out.contains("OUT 0xA0"), out);

		out = run("-d", TestSupport.EMPTY_FX3, "-i", "davis9", "-s", "12");
		assertTrue(out.contains("ERROR: Invalid device type name passed to --initialize, valid values are: [davis, "
			+ "dvxplorer, dvxplorer_micro, dvxplorer_hd, dvxplorer_mini, fx3red_usb_tester]"), out);
		assertFalse(out.contains("OUT 0xA0"), out);
	}

	@Test
	void ramFirmwareWithWrongExtensionOrMissingFileReported() throws Exception {
		// A wrong extension and a missing file give the same message, and neither one uploads
		// anything.
		for (final String name : List.of("fw.txt", "missing.img")) {
			final String out = run("-d", TestSupport.EMPTY_FX3, "-f", file(name));

			assertTrue(out.contains("ERROR: RAM firmware file invalid (no read permissions or wrong extension)!"), out);
			assertFalse(out.contains("OUT 0xA0"), out);
		}
	}

	@Test
	void romWriteWithoutKeyRefusedOnSignedDevice() throws Exception {
		// This device needs signed writes, so without a key or signatures file no ROM request is
		// sent.
		final String out = run("-d", TestSupport.DVXPLORER, "-f", img);

		assertTrue(out.contains("ERROR: java.lang.IllegalArgumentException: No private key or signatures file provided."), out);
		assertFalse(out.contains("0xBB") || out.contains("0xBC"), out);
	}

	@Test
	void badSerialNumbersAndUnknownColorFilterRefused() throws Exception {
		// Nine characters is one too many; the GUI test accepts eight. The empty string is refused
		// with a message of its own.
		String out = run("-d", TestSupport.DAVIS, "-s", "123456789");
		assertTrue(out.contains("ERROR: java.lang.IllegalArgumentException: Serial number too long!"), out);
		assertFalse(out.contains("0xBB"), out);

		out = run("-d", TestSupport.DAVIS, "-s", "");
		assertTrue(out.contains("ERROR: java.lang.IllegalArgumentException: No serial number entered!"), out);
		assertFalse(out.contains("0xBB"), out);

		out = run("-d", TestSupport.DAVIS, "-c", "PURPLE");
		assertTrue(out.contains("ERROR: java.lang.IllegalArgumentException"), out);
		assertFalse(out.contains("0xBB"), out);
	}

	@Test
	void glarusUpdateWritesTheImageOfTheGivenRevision() throws Exception {
		// --rev picks the image. Revision A's write is 320 bytes and revision B's is 324, which
		// shows that a different file was sent.
		String out = run("-d", TestSupport.GLARUS, "-u", "--rev", "a");
		assertTrue(out.contains("Set Board Revision to: REVISION_A"), out);
		assertTrue(signed(out, "OUT 0xBB value=0x0003 index=0xC000 length=320"), out);
		assertTrue(out.contains("Update successful!"), out);

		out = run("-d", TestSupport.GLARUS, "-u", "--rev", "b");
		assertTrue(out.contains("Set Board Revision to: REVISION_B"), out);
		assertTrue(signed(out, "OUT 0xBB value=0x0003 index=0xC000 length=324"), out);
		assertTrue(out.contains("Update successful!"), out);
	}

	@Test
	void helpWithDeviceOrModelPrintsItsOptions() throws Exception {
		// -h after -d prints that device's options. Adding -i with a model also prints the options
		// of the model it would become.
		String out = run("-h", "-d", TestSupport.DAVIS);
		assertTrue(out.contains("usage: DAVIS"), out);
		assertTrue(out.contains(" -c,--color <arg>      Set color filter value: [MONOCHROME, RGBG"), out);

		out = run("-h", "-d", TestSupport.EMPTY_FX3, "-i", "dvxplorer");
		assertTrue(out.contains("usage: Empty FX3 programming"), out);
		assertTrue(out.contains("usage: DVXplorer"), out);
		assertTrue(out.contains("    --lite           DVXplorer Lite variant."), out);
	}
}
