package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * FX3 devices with an FPGA, whose firmware answers info requests (0xBF) with 32-bit values: module
 * 6 describes the logic (parameter 0 its version, 7 its revision, 1 the chip identifier). Unless a
 * device says otherwise, firmware and logic are written in place: firmware at 0 (196,608 bytes),
 * logic at 196,608 (262,144 bytes), in a flash of 1 MiB.
 */
public abstract class FX3_RED extends FX3 implements FPGADevice {
	/**
	 * Both regions start on sector boundaries and are whole sectors, so erasing one stays inside
	 * it. Firmware takes sectors 0–2 and logic sectors 3–6 (up to 458,752) of the 16.
	 */
	protected static final int FIRMWARE_ADDRESS = 0;
	protected static final int FIRMWARE_MAX_SIZE = 196_608;
	protected static final int LOGIC_ADDRESS = 196_608;
	protected static final int LOGIC_MAX_SIZE = 262_144;
	protected static final int FLASH_SIZE = 1_048_576;

	private static final byte VR_INFO = (byte) 0xBF;
	private static final byte VR_FEA_BITS = (byte) 0xBE;

	/**
	 * Keeps the FPGA's configuration port enabled once its logic is loaded, so the FX3 can go on
	 * programming the flash behind it.
	 */
	private static final short FEA_BITS_CONFIG_PORT_PERSISTENT = 0x0001;

	public FX3_RED(final UsbDevice device) {
		super(device);
	}

	@Override
	public List<ProgressTask> firmwareToROM(final ByteBuffer buf) throws Exception {
		return List.of(new FirmwareToROMTask(buf, FIRMWARE_ADDRESS, FIRMWARE_MAX_SIZE));
	}

	@Override
	public List<ProgressTask> fpgaLogicToROM(final ByteBuffer buf) throws Exception {
		return List.of(new LogicToROMTask(buf, LOGIC_ADDRESS, LOGIC_MAX_SIZE));
	}

	@Override
	public List<ProgressTask> eraseROM() throws Exception {
		return List.of(new EraseFlashTask(FLASH_SIZE));
	}

	public int getInfo(final short moduleAddr, final short paramAddr) throws IOException {
		// The info reply is big-endian, unlike the little-endian boot image.
		return mDevice.sendVendorRequestIn(VR_INFO, moduleAddr, paramAddr, 4).order(ByteOrder.BIG_ENDIAN).getInt();
	}

	@Override
	public int getFPGALogicVersion() {
		return getLogicInfo((short) 0);
	}

	@Override
	public int getFPGALogicRevision() {
		return getLogicInfo((short) 7);
	}

	private int getLogicInfo(final short paramAddr) {
		try {
			return getInfo((short) 6, paramAddr);
		}
		catch (final IOException e) {
			// getFPGALogicVersion and getFPGALogicRevision declare no checked exceptions, so the
			// failure is rethrown unchecked.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the serial number, left-padded with '0' to 8 bytes, to its own flash sector.
	 */
	public class SerialNumberToROMTask extends FirmwareToROMTask {
		public SerialNumberToROMTask(final byte[] sNumArray, final int address) {
			// maxSize is one sector, so the erase clears the single 64 KiB sector starting at
			// address.
			super("Write serial number to ROM", paddedSerialNumber(sNumArray), address, -1, FLASH_SECTOR_SIZE);
		}
	}

	/**
	 * Sets the FPGA's feature bits; done before the first ROM write at initialization.
	 */
	public class SetFEABitsTask extends ProgressTask {
		public SetFEABitsTask() {
			updateTitle("Set FPGA feature bits");
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Setting FPGA feature bits ...");
			// The bits travel in value, with index 0 and no data.
			mDevice.sendVendorRequestOut(VR_FEA_BITS, FEA_BITS_CONFIG_PORT_PERSISTENT, (short) 0, null);
		}
	}
}
