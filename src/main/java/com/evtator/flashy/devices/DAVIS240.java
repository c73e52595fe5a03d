/*
 * Describes an FX2-based DAVIS240 and builds the task lists that flash its EEPROM and FPGA logic.
 * Sensor model, logic version and revision come from vendor request 0xBF, read as one big-endian
 * int each. The chosen model selects one of three XSVF files. Initialization first loads firmware
 * into RAM and resets, so that the later EEPROM and logic writes are handled by that running
 * firmware. The update queues only the pieces reported as newer.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * FX2-based DAVIS240 with an A, B or C sensor. Initialization queues RAM firmware, ROM firmware,
 * the FPGA logic of the chosen sensor model and the serial number; the update writes the newer of
 * firmware and logic. Its firmware answers info requests (0xBF) like the FX3 devices: module 6
 * holds the logic version (0), revision (7) and chip identifier (1).
 */
public class DAVIS240 extends FX2 {
	public static final short PID = (short) 0x841B;

	public static final String PRODUCT_NAME = "DAVIS240";

	private static final byte VR_INFO = (byte) 0xBF;

	private static final int FIRMWARE_VERSION = 4;
	private static final String FIRMWARE_RAM_FILE = "/files/davis240/SeeBetterLogic_DAVIS_v4.bix";
	private static final String FIRMWARE_FILE = "/files/davis240/DAVIS240_firmware_v4.iic";

	private static final int LOGIC_VERSION = 18;
	private static final int LOGIC_REVISION = 2;
	private static final String LOGIC_DAVIS240A_FILE = "/files/davis240/DAVIS240A_logic_v18.2.xsvf";
	private static final String LOGIC_DAVIS240B_FILE = "/files/davis240/DAVIS240B_logic_v18.2.xsvf";
	private static final String LOGIC_DAVIS240C_FILE = "/files/davis240/DAVIS240C_logic_v18.2.xsvf";

	public static List<DavisSensorModel> availableSensorModels() {
		return List.of(DavisSensorModel.DAVIS240A, DavisSensorModel.DAVIS240B, DavisSensorModel.DAVIS240C);
	}

	/**
	 * The chip that the device reports, or DAVIS240C when it cannot be asked (an empty FX2).
	 */
	private volatile DavisSensorModel mSensorModel = DavisSensorModel.DAVIS240C;

	public DAVIS240(final UsbDevice deviceIn) {
		super(deviceIn);

		try {
			// If the device is not open, or is an empty FX2 that cannot answer, getInfo throws
			// IOException and the default model stays. A code mapping outside the three A/B/C
			// models makes setSensorModel throw, and that exception is not caught here.
			setSensorModel(DavisSensorModel.getTypeByCode((byte) getInfo((short) 6, (short) 1)));
		}
		catch (final IOException ex) {
			// Keep the default.
		}
	}

	@Override
	public String toString() {
		return DAVIS240.PRODUCT_NAME;
	}

	public void setSensorModel(final DavisSensorModel sensorModel) {
		// Together with the DAVIS240C default, this keeps the field within the three listed models
		// at all times.
		if (!DAVIS240.availableSensorModels().contains(sensorModel)) {
			throw new IllegalArgumentException("Unsupported sensor model, available are: "
				+ DAVIS240.availableSensorModels());
		}

		mSensorModel = sensorModel;
	}

	public DavisSensorModel getSensorModel() {
		return mSensorModel;
	}

	private String logicFile() {
		return switch (mSensorModel) {
			case DAVIS240A -> LOGIC_DAVIS240A_FILE;
			case DAVIS240B -> LOGIC_DAVIS240B_FILE;
			default -> LOGIC_DAVIS240C_FILE;
		};
	}

	@Override
	public List<ProgressTask> initializeDevice(final String newSerialNumber) throws Exception {
		if ((newSerialNumber == null) || newSerialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		final List<ProgressTask> tasks = new ArrayList<>();

		// firmwareToRAM returns the RAM load followed by a reset task, which waits for the device
		// to reappear on the same port before the EEPROM and logic tasks run.
		tasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(FIRMWARE_RAM_FILE)));
		// EEPROMWriteTask checks the image size when it is constructed, so an image larger than
		// 0x8000 bytes throws IllegalArgumentException here, before any task is returned.
		tasks.addAll(firmwareToROM(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE)));
		tasks.addAll(fpgaLogicToROM(Operations.directByteBufferFromResourcePath(logicFile())));
		// Builds the task directly, after the same check serialNumberToROM makes. It pads the
		// bytes with leading '0' and writes them to the last SERIAL_NUMBER_MAX_SIZE bytes of the
		// EEPROM.
		tasks.add(new SerialNumberToROMTask(newSerialNumber.getBytes()));

		return tasks;
	}

	@Override
	public List<ProgressTask> updateDevice() throws Exception {
		final List<ProgressTask> tasks = new ArrayList<>();

		// An empty list results when neither firmware nor logic is reported as outdated.
		if (isFirmwareUpdateAvailable()) {
			tasks.addAll(firmwareToROM(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE)));
		}

		if (isFPGALogicUpdateAvailable()) {
			tasks.addAll(fpgaLogicToROM(Operations.directByteBufferFromResourcePath(logicFile())));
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
	public int getFPGALogicVersion() {
		// These overrides declare no checked exception, so getLogicInfo converts a failed request
		// into UncheckedIOException.
		return getLogicInfo((short) 0);
	}

	@Override
	public int getFPGALogicRevision() {
		return getLogicInfo((short) 7);
	}

	@Override
	public List<ProgressTask> eraseROM() throws Exception {
		// Writes 0xFF over all 0x8000 EEPROM bytes in chunks, so the chip then boots as an empty
		// FX2.
		return List.of(new EraseEEPROMTask(VR_EEPROM));
	}

	@Override
	public List<ProgressTask> serialNumberToROM(final String newSerialNumber) throws Exception {
		if ((newSerialNumber == null) || newSerialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		return List.of(new SerialNumberToROMTask(newSerialNumber.getBytes()));
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> info = new ArrayList<>();

		info.add(new PairRecord<>("Firmware Version", Integer.toString(mDevice.getFirmwareVersion())));
		info.add(new PairRecord<>("Device Type", mDevice.getDeviceType().toString()));
		// Reads the same module 6 parameters as the getFPGALogic methods, but any IOException
		// propagates as is.
		info.add(new PairRecord<>("Logic Version", Integer.toString(getInfo((short) 6, (short) 0))));
		info.add(new PairRecord<>("Logic Patch Level", Integer.toString(getInfo((short) 6, (short) 7))));
		info.add(new PairRecord<>("Sensor Model", mSensorModel.toString()));

		return info;
	}

	private int getInfo(final short moduleAddr, final short paramAddr) throws IOException {
		// The device's 4 bytes are read as big-endian; for example 00 00 00 12 gives 18. The
		// buffer's limit is the received count, so a reply shorter than 4 bytes makes getInt throw
		// BufferUnderflowException.
		return mDevice.sendVendorRequestIn(VR_INFO, moduleAddr, paramAddr, 4).order(ByteOrder.BIG_ENDIAN).getInt();
	}

	private int getLogicInfo(final short paramAddr) {
		try {
			return getInfo((short) 6, paramAddr);
		}
		catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
