/*
 * Builds task lists for the FX3Red test board from the bundled test firmware and logic, reads
 * firmware and logic details for display, and builds a USB transfer test. Setup and update reuse
 * the inherited in-place flash writes: firmware at 0 and logic at 196,608, each region erased
 * first. The transfer test sends its start request and then reads the counter stream back, so the
 * test firmware must be running.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The FX3Red mainboard running its test firmware, with no serial number, in FX3_RED's flash
 * layout. The USB transfer test
 * asks the firmware (request 0xB5) to stream buffers of consecutive 32-bit little-endian counters
 * on bulk endpoint 0x82, and checks what arrives.
 */
public class FX3RedTester extends FX3_RED {
	public static final short PID = (short) 0x841F;

	public static final String PRODUCT_NAME = "FX3Red USB Tester";

	private static final int FIRMWARE_VERSION = 6;
	private static final String FIRMWARE_FILE = "/files/fx3redtester/MOBO_Test_80MHz_32bit_v6.img";

	private static final int LOGIC_VERSION = 18;
	private static final int LOGIC_REVISION = 0;
	private static final String LOGIC_FILE = "/files/fx3redtester/SystemLogic2_MOBO_Test_v18.0.bit";


	private static final byte VR_USB_TEST = (byte) 0xB5;
	private static final byte TEST_ENDPOINT = (byte) 0x82;
	/**
	 * The request asks for this many buffers and the loop reads exactly this many; 64 buffers of
	 * 16,384 bytes are 1,048,576 bytes when all arrive full.
	 */
	private static final int TEST_BUFFERS = 64;
	private static final int TEST_BUFFER_SIZE = 16_384;
	private static final long TEST_TIMEOUT = 1000;

	public FX3RedTester(final UsbDevice deviceIn) {
		super(deviceIn);
	}

	@Override
	public String toString() {
		return FX3RedTester.PRODUCT_NAME;
	}

	/**
	 * The serial number is not used: the tester has none.
	 */
	@Override
	public List<ProgressTask> initializeDevice(final String serialNumber) throws Exception {
		// Order matters: the RAM load ends with a reset task, then the feature bits are set, then
		// firmware and logic go to flash. Each resource is read into its own new buffer.
		final List<ProgressTask> tasks = new ArrayList<>();

		tasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE)));
		tasks.add(new SetFEABitsTask());
		tasks.addAll(firmwareToROM(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE)));
		tasks.addAll(fpgaLogicToROM(Operations.directByteBufferFromResourcePath(LOGIC_FILE)));

		return tasks;
	}

	@Override
	public List<ProgressTask> updateDevice() throws Exception {
		final List<ProgressTask> tasks = new ArrayList<>();

		if (isFirmwareUpdateAvailable()) {
			tasks.addAll(firmwareToROM(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE)));
		}

		if (isFPGALogicUpdateAvailable()) {
			tasks.addAll(fpgaLogicToROM(Operations.directByteBufferFromResourcePath(LOGIC_FILE)));
		}

		return tasks;
	}

	@Override
	public int getFirmwareUpdateVersion() {
		return FIRMWARE_VERSION;
	}

	@Override
	public int getFPGALogicUpdateVersion() {
		return LOGIC_VERSION;
	}

	@Override
	public int getFPGALogicUpdateRevision() {
		return LOGIC_REVISION;
	}

	@Override
	public List<ProgressTask> serialNumberToROM(final String serialNumber) throws Exception {
		throw new UnsupportedOperationException("The FX3Red USB tester has no serial number.");
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> info = new ArrayList<>();

		// Each value is its own request to info module 6; an IOException from any of them fails
		// the whole call.
		info.add(new PairRecord<>("Firmware Version", Integer.toString(mDevice.getFirmwareVersion())));
		info.add(new PairRecord<>("Device Type", mDevice.getDeviceType().toString()));
		info.add(new PairRecord<>("Logic Version", Integer.toString(getInfo((short) 6, (short) 0))));
		info.add(new PairRecord<>("Logic Patch Level", Integer.toString(getInfo((short) 6, (short) 7))));
		info.add(new PairRecord<>("Logic Clock", Integer.toString(getInfo((short) 6, (short) 3))));
		info.add(new PairRecord<>("USB Clock", Integer.toString(getInfo((short) 6, (short) 5))));

		return info;
	}

	/**
	 * One task that runs the USB transfer test and hands its report, several lines, to the output
	 * when done.
	 */
	public ProgressTask doUSBTesting(final Consumer<String> output) {
		return new ProgressTask() {
			{
				updateTitle("USB transfer test");
			}

			@Override
			protected void callProgressUpdate() throws Exception {
				updateMessage("Receiving test data ...");
				// The value carries the buffer count; timing starts only after this request
				// returns, so it covers the data phase alone.
				mDevice.sendVendorRequestOut(VR_USB_TEST, (short) TEST_BUFFERS, (short) 0, null);

				final long start = System.nanoTime();
				long bytes = 0;
				int counter = 0;
				int counterErrors = 0;
				int missing = 0;

				for (int buffer = 0; buffer < TEST_BUFFERS; buffer++) {
					final ByteBuffer data = mDevice.receive(TEST_ENDPOINT, TEST_BUFFER_SIZE, TEST_TIMEOUT, false);

					// A buffer that does not arrive within the timeout counts as missing, gets no
					// progress update, and fails the test.
					if (data == null) {
						missing++;
						continue;
					}

					data.order(ByteOrder.LITTLE_ENDIAN);
					bytes += data.limit();

					// The 1 to 3 trailing bytes of a buffer count toward the total but are not
					// checked. The expected counter carries across buffers and resynchronizes
					// after a mismatch: words 0, 1, 2, 5, 6 give one error at 5 and then expect 6.
					while (data.remaining() >= 4) {
						final int value = data.getInt();
						if (value != counter) {
							counterErrors++;
						}
						counter = value + 1;
					}

					updateProgress(buffer + 1, TEST_BUFFERS);
				}

				// At least 1 ns, so the rate never divides by zero; MB is 10^6 bytes, so 1,048,576
				// bytes in 0.100 s prints 10.49 MB/s.
				final double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;

				output.accept(String.format("USB transfer test: %d of %d buffers received, %d bytes in %.3f s "
					+ "(%.2f MB/s).%nCounter errors: %d.%nResult: %s", TEST_BUFFERS - missing, TEST_BUFFERS, bytes,
					seconds, bytes / seconds / 1e6, counterErrors,
					((missing == 0) && (counterErrors == 0)) ? "PASSED" : "FAILED"));
			}
		};
	}
}
