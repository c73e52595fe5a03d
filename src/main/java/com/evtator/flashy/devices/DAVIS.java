/*
 * Describes an FX3-based DAVIS board and builds the task lists that program it. The constructor
 * asks the running firmware for its chip code (module 6, parameter 1) to pick one of three sensor
 * models; if that request fails, the model stays DAVIS346. The model and the color flag, both
 * settable from outside, then decide which logic bitstream and which color filter code are
 * written. Initialization queues the whole flash contents. The update queues only the firmware and
 * logic for which an update is available.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.BufferUtils;

/**
 * FX3-based DAVIS (DAVIS346, DAVIS240C or CDAVIS sensor, monochrome or color). Initialization runs
 * the test firmware from RAM and writes firmware, the logic of the chosen sensor model, the serial
 * number and the color filter; the update writes the newer of firmware and logic. Besides FX3_RED's
 * flash layout, the serial number is at 917,504 and the color filter code at 983,040, each in its
 * own sector.
 */
public class DAVIS extends FX3_RED {
	public static final short PID = (short) 0x841A;

	public static final String PRODUCT_NAME = "DAVIS";

	private static final String FIRMWARE_RAM_FILE = "/files/fx3redtester/MOBO_Test_80MHz_32bit_v6.img";

	private static final int FIRMWARE_VERSION = 7;
	private static final String FIRMWARE_FILE = "/files/davis/DAVIS_80MHz_16bit_v7.img";

	private static final int LOGIC_VERSION = 18;
	private static final int LOGIC_REVISION = 4;
	private static final String LOGIC_DAVIS346_FILE = "/files/davis/SystemLogic2_DAVIS346_v18.4.bit";
	private static final String LOGIC_DAVIS240C_FILE = "/files/davis/SystemLogic2_DAVIS240C_v18.4.bit";
	private static final String LOGIC_CDAVIS_FILE = "/files/davis/SystemLogic2_CDAVIS_v18.4.bit";

	private static final int SERIAL_NUMBER_ADDRESS = 917_504;
	private static final int COLOR_FILTER_ADDRESS = 983_040;

	public static List<DavisSensorModel> availableSensorModels() {
		return List.of(DavisSensorModel.DAVIS346, DavisSensorModel.DAVIS240C, DavisSensorModel.CDAVIS);
	}

	/**
	 * The chip that the device reports, or DAVIS346 when it cannot be asked (an empty FX3).
	 */
	private volatile DavisSensorModel mSensorModel = DavisSensorModel.DAVIS346;
	/**
	 * Has no effect on the update; only initializeDevice reads it, to choose the color filter.
	 */
	private volatile boolean mColorSensor = false;

	public DAVIS(final UsbDevice deviceIn) {
		super(deviceIn);

		try {
			// A device that is not open or cannot answer throws IOException from the request and
			// keeps the default. If the code maps to a model outside availableSensorModels,
			// setSensorModel's IllegalArgumentException is not caught here and leaves the
			// constructor.
			setSensorModel(DavisSensorModel.getTypeByCode((byte) getInfo((short) 6, (short) 1)));
		}
		catch (final IOException ex) {
			// Keep the default.
		}
	}

	@Override
	public String toString() {
		return DAVIS.PRODUCT_NAME;
	}

	public void setSensorModel(final DavisSensorModel sensorModel) {
		// The field starts at DAVIS346 and changes only here, so it always holds one of the three
		// listed models.
		if (!DAVIS.availableSensorModels().contains(sensorModel)) {
			throw new IllegalArgumentException("Unsupported sensor model, available are: "
				+ DAVIS.availableSensorModels());
		}

		mSensorModel = sensorModel;
	}

	public DavisSensorModel getSensorModel() {
		return mSensorModel;
	}

	public void setColorSensor(final boolean colorSensor) {
		mColorSensor = colorSensor;
	}

	public boolean isColorSensor() {
		return mColorSensor;
	}

	private String logicFile() {
		return switch (mSensorModel) {
			case DAVIS240C -> LOGIC_DAVIS240C_FILE;
			case CDAVIS -> LOGIC_CDAVIS_FILE;
			// Because of that restriction, this branch is reached only for DAVIS346.
			default -> LOGIC_DAVIS346_FILE;
		};
	}

	@Override
	public List<ProgressTask> initializeDevice(final String serialNumber) throws Exception {
		if ((serialNumber == null) || serialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		// A color sensor gets the pattern its model is built with, a monochrome one NONE.
		final ColorFilter colorFilter = !mColorSensor ? ColorFilter.NONE
			: ((mSensorModel == DavisSensorModel.CDAVIS) ? ColorFilter.GRGB : ColorFilter.RGBG);

		final List<ProgressTask> tasks = new ArrayList<>();

		// The tasks are queued in list order, with the RAM test image and SetFEABitsTask ahead of
		// every flash write. All images are loaded from resources here, so a missing file fails
		// before any task is returned.
		tasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(FIRMWARE_RAM_FILE)));
		tasks.add(new SetFEABitsTask());
		tasks.addAll(firmwareToROM(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE)));
		tasks.addAll(fpgaLogicToROM(Operations.directByteBufferFromResourcePath(logicFile())));
		// Goes through the override below, so the serial number is validated a second time.
		tasks.addAll(serialNumberToROM(serialNumber));
		tasks.addAll(colorFilterToROM(colorFilter));

		return tasks;
	}

	@Override
	public List<ProgressTask> updateDevice() throws Exception {
		final List<ProgressTask> tasks = new ArrayList<>();

		// When neither check passes, the returned list is empty. The logic file follows the
		// current sensor model, so calling setSensorModel beforehand changes which bitstream is
		// written.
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
	public List<ProgressTask> serialNumberToROM(final String serialNumber) throws Exception {
		if ((serialNumber == null) || serialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		// Uses the platform default charset. The bytes go to the serial number's own sector at
		// SERIAL_NUMBER_ADDRESS, not at the location the FX3_RED layout uses.
		return List.of(new SerialNumberToROMTask(serialNumber.getBytes(), SERIAL_NUMBER_ADDRESS));
	}

	/**
	 * Writes the one-byte code of the color filter to its flash sector.
	 */
	public List<ProgressTask> colorFilterToROM(final ColorFilter colorFilter) throws Exception {
		// The absolute put leaves position 0 and limit 1, so exactly the one code byte is the
		// image written at COLOR_FILTER_ADDRESS.
		return List.of(new FirmwareToROMTask("Write color filter to ROM",
			BufferUtils.allocateByteBuffer(1).put(0, colorFilter.getCode()), COLOR_FILTER_ADDRESS, -1,
			FLASH_SECTOR_SIZE));
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> info = new ArrayList<>();

		info.add(new PairRecord<>("Firmware Version", Integer.toString(mDevice.getFirmwareVersion())));
		info.add(new PairRecord<>("Device Type", mDevice.getDeviceType().toString()));
		// Each entry is a separate vendor request, and the first IOException aborts the whole
		// list. Sensor Model shows the stored field, which may have been set by hand; Chip
		// Identifier is the raw code read now.
		info.add(new PairRecord<>("Logic Version", Integer.toString(getInfo((short) 6, (short) 0))));
		info.add(new PairRecord<>("Logic Patch Level", Integer.toString(getInfo((short) 6, (short) 7))));
		info.add(new PairRecord<>("Chip Identifier", Integer.toString(getInfo((short) 6, (short) 1))));
		info.add(new PairRecord<>("Sensor Model", mSensorModel.toString()));
		info.add(new PairRecord<>("DVS Columns", Integer.toString(getInfo((short) 1, (short) 0))));
		info.add(new PairRecord<>("DVS Rows", Integer.toString(getInfo((short) 1, (short) 1))));

		return info;
	}
}
