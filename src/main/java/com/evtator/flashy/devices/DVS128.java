/*
 * Builds programming work for one USB camera model as lists of progress tasks, and does not run
 * them itself. Setup loads firmware into RAM, writes firmware and FPGA logic to ROM, then writes a
 * serial number. Separate calls return an EEPROM erase or a serial-number write on their own.
 * Firmware updates are refused, the FPGA version getters report -1, and device information comes
 * from the wrapped USB device.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.PairRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.BufferUtils;

public class DVS128 extends FX2 {
	// USB product ID for the DVS128.
	public static final short PID = (short) 0x8400;

	public static final String PRODUCT_NAME = "DVS128";

	/**
	 * Serial numbers longer than this many bytes are rejected, and shorter ones are left-padded to
	 * exactly this size.
	 */
	public static final int SERIAL_NUMBER_MAX_SIZE = 4;

	// Vendor request to set the device name (serial number).
	private static final byte VR_DEVNAME = (byte) 0xC2;

	private static final int FIRMWARE_VERSION = 14;

	private static final String FIRMWARE_RAM_FILE = "/files/davis240/SeeBetterLogic_DAVIS_v4.bix";
	private static final String FIRMWARE_FILE = "/files/dvs128/DVS128_firmware.iic";
	private static final String LOGIC_FILE = "/files/dvs128/DVS128_logic.xsvf";

	// Vendor request to access the EEPROM.
	private static final byte VR_EEPROM = (byte) 0xA2;

	/**
	 * Holds the padded serial number built at construction and sends it as one OUT vendor request
	 * when the task runs, with value and index both 0.
	 */
	private final class SerialNumberToROMTask extends Operations.ProgressTask {
		private final ByteBuffer data;

		public SerialNumberToROMTask(final byte[] sNumArray) {
			updateTitle("Write serial number to ROM");

			// The check counts bytes, not characters, so a string whose characters encode to
			// several bytes each can exceed the limit with fewer than four characters.
			if (sNumArray.length > SERIAL_NUMBER_MAX_SIZE) {
				throw new IllegalArgumentException("Serial number too long!");
			}

			// Serial number is always 4 bytes, so pad it with leading '0'.
			this.data = BufferUtils.allocateByteBuffer(DVS128.SERIAL_NUMBER_MAX_SIZE);

			// Pads on the left. For "12", two '0' bytes go first, giving "0012". For a four-byte
			// input the loop does not run.
			for (int i = 0; i < DVS128.SERIAL_NUMBER_MAX_SIZE - sNumArray.length; i++) {
				data.put((byte) '0');
			}

			data.put(sNumArray);

			// The puts left the position at 4, the end of the buffer, so rewinding is what makes
			// all four bytes readable by the transfer.
			data.position(0);
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Setting serial number to given value ...");

			mDevice.sendVendorRequestOut(VR_DEVNAME, (short) 0, (short) 0, data);
		}
	}

	public DVS128(UsbDevice deviceIn) {
		super(deviceIn);
	}

	@Override
	public String toString() {
		return DVS128.PRODUCT_NAME;
	}

	@Override
	public List<Operations.ProgressTask> initializeDevice(String newSerialNumber) throws Exception {
		if (newSerialNumber == null || newSerialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		// Tasks are appended as RAM firmware, ROM firmware, FPGA logic, then serial number, and
		// each resource is read into its own direct buffer while this list is built.
		List<Operations.ProgressTask> updateTasks = new ArrayList<>();

		// Load firmware into RAM.
		updateTasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(DVS128.FIRMWARE_RAM_FILE)));

		// Write firmware to ROM.
		updateTasks.addAll(firmwareToROM(Operations.directByteBufferFromResourcePath(DVS128.FIRMWARE_FILE)));

		// Write FPGA logic to ROM.
		updateTasks.addAll(fpgaLogicToROM(Operations.directByteBufferFromResourcePath(DVS128.LOGIC_FILE)));

		// Set serial number.
		updateTasks.add(new FX2.SerialNumberToROMTask(newSerialNumber.getBytes()));

		return (updateTasks);
	}

	@Override
	public List<Operations.ProgressTask> updateDevice() throws Exception {
        throw new UnsupportedOperationException();
	}

    @Override
    public int getFirmwareUpdateVersion() {
        return FIRMWARE_VERSION;
    }

	@Override
	public List<Operations.ProgressTask> eraseROM() throws Exception {
		return List.of(new EraseEEPROMTask(DVS128.VR_EEPROM));
	}

	@Override
	public List<Operations.ProgressTask> serialNumberToROM(String newSerialNumber) throws Exception {
		if (newSerialNumber == null || newSerialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		// The nested task is built here, so a value over four bytes throws
		// IllegalArgumentException at this call rather than when the task runs.
		return List.of(new SerialNumberToROMTask(newSerialNumber.getBytes()));
	}

	@Override
	public boolean isFPGALogicUpdateAvailable() {
		// No FPGA logic update is offered, and the four version and revision getters below all
		// report -1 as well.
		return (false);
	}

	@Override
	public int getFPGALogicUpdateVersion() {
		return (-1);
	}

	@Override
	public int getFPGALogicUpdateRevision() {
		return (-1);
	}

	@Override
	public int getFPGALogicVersion() {
		return (-1);
	}

	@Override
	public int getFPGALogicRevision() {
		return (-1);
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> deviceRows = new ArrayList<>();

		// USB related rows.
		deviceRows.add(new PairRecord<>("Firmware Version", Integer.toString(this.mDevice.getFirmwareVersion())));
		deviceRows.add(new PairRecord<>("Device Type", this.mDevice.getDeviceType().toString()));

		return (deviceRows);
	}
}
