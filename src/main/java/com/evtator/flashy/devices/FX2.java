package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import org.usb4java.BufferUtils;

/**
 * Devices built on the Cypress FX2. The RAM is loaded through the chip's own boot loader request
 * 0xA0; the firmware running from RAM then writes the EEPROM (0xA2) and plays FPGA logic (XSVF)
 * into the logic's own memory (0xBE). Addresses go in value (low 16 bits) and index (high bits).
 */
public abstract class FX2 extends Device implements FPGADevice {
	/**
	 * Product IDs of an FX2 with no firmware, on the Cypress vendor ID.
	 */
	public static final Set<Short> PID_EMPTY = Set.of((short) 0x8613);

	/**
	 * Served by the chip itself, so it works on an empty FX2 with no firmware.
	 */
	private static final byte VR_RAM = (byte) 0xA0;
	protected static final byte VR_EEPROM = (byte) 0xA2;
	private static final byte VR_LOGIC = (byte) 0xBE;

	// The CPU control register: 1 holds the CPU in reset, 0 runs the firmware in RAM.
	private static final short CPUCS_ADDRESS = (short) 0xE600;

	/**
	 * 32,768 bytes, addresses 0x0000 to 0x7FFF.
	 */
	protected static final int EEPROM_SIZE = 0x8000;
	/**
	 * The serial number fills the last SERIAL_NUMBER_MAX_SIZE bytes, ending exactly at
	 * EEPROM_SIZE.
	 */
	private static final int SERIAL_NUMBER_ADDRESS = EEPROM_SIZE - SERIAL_NUMBER_MAX_SIZE;

	public FX2(final UsbDevice device) {
		super(device);
	}

	/**
	 * A task that sends data in chunks of at most TRANSFER_MAX_SIZE bytes with one vendor request,
	 * each chunk's address in value (low 16 bits) and index (high bits), reporting its progress.
	 */
	protected abstract static class ChunkedWriteTask extends ProgressTask {
		protected void writeChunks(final UsbDevice device, final byte request, final int address,
			final ByteBuffer buf) throws IOException {
			// Limit, not remaining: the buffer is sent from index 0 whatever its position, since
			// slice takes absolute indexes.
			final int size = buf.limit();

			for (int offset = 0; offset < size; offset += TRANSFER_MAX_SIZE) {
				final int chunkAddress = address + offset;
				// Address 0x12345 goes as value 0x2345 and index 0x0001; the short cast keeps the
				// low 16 bits.
				device.sendVendorRequestOut(request, (short) chunkAddress, (short) (chunkAddress >>> 16),
					buf.slice(offset, Math.min(TRANSFER_MAX_SIZE, size - offset)));
				// Progress is in bytes and reaches size on the last chunk; an empty buffer sends
				// nothing and reports no progress.
				updateProgress(Math.min(offset + TRANSFER_MAX_SIZE, size), size);
			}
		}
	}

	/**
	 * Loads a .bix image (raw RAM contents from address 0) into the FX2's RAM and starts it.
	 */
	public static class FirmwareToRAMTask extends ChunkedWriteTask {
		private final UsbDevice mUsbDevice;
		private final ByteBuffer mImage;

		public FirmwareToRAMTask(final UsbDevice device, final ByteBuffer image) {
			updateTitle("Upload firmware to RAM");

			mUsbDevice = device;
			mImage = image;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Stopping CPU ...");
			// The image is written while the CPU is held in reset, and releasing it starts the new
			// code.
			setCPUReset(true);

			updateMessage("Uploading firmware to RAM ...");
			writeChunks(mUsbDevice, VR_RAM, 0, mImage);

			updateMessage("Starting firmware ...");
			setCPUReset(false);
		}

		private void setCPUReset(final boolean reset) throws IOException {
			// CPUCS is written like RAM, through the same 0xA0 request at its address.
			final ByteBuffer cpucs = BufferUtils.allocateByteBuffer(1).put(0, (byte) (reset ? 1 : 0));
			mUsbDevice.sendVendorRequestOut(VR_RAM, CPUCS_ADDRESS, (short) 0, cpucs);
		}
	}

	/**
	 * Writes an image to the EEPROM from the given address.
	 */
	protected class EEPROMWriteTask extends ChunkedWriteTask {
		private final ByteBuffer mData;
		private final int mAddress;

		public EEPROMWriteTask(final String title, final ByteBuffer data, final int address) {
			updateTitle(title);

			// Checked at construction, before any write: address plus limit must not pass 0x8000.
			// For example, 0x7000 + 0x1001 is rejected.
			if ((address + data.limit()) > EEPROM_SIZE) {
				throw new IllegalArgumentException("Image too big for the EEPROM!");
			}

			mData = data;
			mAddress = address;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Writing EEPROM ...");
			writeChunks(mDevice, VR_EEPROM, mAddress, mData);
		}
	}

	/**
	 * Writes the serial number, left-padded with '0' to SERIAL_NUMBER_MAX_SIZE bytes, to the end of
	 * the EEPROM.
	 */
	public class SerialNumberToROMTask extends EEPROMWriteTask {
		public SerialNumberToROMTask(final byte[] sNumArray) {
			super("Write serial number to ROM", paddedSerialNumber(sNumArray), SERIAL_NUMBER_ADDRESS);
		}
	}

	/**
	 * Fills the whole EEPROM with 0xFF through the given vendor request, so that the device comes up
	 * as an empty FX2 again.
	 */
	public class EraseEEPROMTask extends ChunkedWriteTask {
		private final byte mVendorRequest;

		public EraseEEPROMTask(final byte vendorRequest) {
			updateTitle("Erase EEPROM");

			mVendorRequest = vendorRequest;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Erasing EEPROM ...");

			// 32,768 bytes of 0xFF in a direct buffer, so the chunks go without copying.
			final ByteBuffer erased = BufferUtils.allocateByteBuffer(EEPROM_SIZE);
			for (int i = 0; i < EEPROM_SIZE; i++) {
				erased.put(i, (byte) 0xFF);
			}

			writeChunks(mDevice, mVendorRequest, 0, erased);
		}
	}

	/**
	 * Plays an XSVF file into the FPGA logic's memory.
	 */
	protected class LogicToROMTask extends ChunkedWriteTask {
		private final ByteBuffer mLogic;

		public LogicToROMTask(final ByteBuffer logic) {
			updateTitle("Write logic to ROM");

			mLogic = logic;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Programming FPGA logic ...");
			// Address 0: the XSVF is sent as a stream from its start, each chunk at its offset in
			// the file.
			writeChunks(mDevice, VR_LOGIC, 0, mLogic);
		}
	}

	@Override
	public List<ProgressTask> firmwareToRAM(final ByteBuffer buf) throws Exception {
		// The firmware started from RAM re-enumerates on the same port.
		return List.of(new FirmwareToRAMTask(mDevice, buf), new ResetActiveDeviceTask(DEFAULT_RESET_WAIT, true));
	}

	/**
	 * An .iic image goes to the EEPROM from address 0.
	 */
	@Override
	public List<ProgressTask> firmwareToROM(final ByteBuffer buf) throws Exception {
		return List.of(new EEPROMWriteTask("Write firmware to ROM", buf, 0));
	}

	@Override
	public List<ProgressTask> fpgaLogicToROM(final ByteBuffer buf) throws Exception {
		return List.of(new LogicToROMTask(buf));
	}

	@Override
	protected void resetDevice() throws IOException {
		// UsbDevice.reset tolerates the device vanishing after the reset.
		mDevice.reset();
	}
}
