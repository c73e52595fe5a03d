/*
 * Builds the task lists that set up, update, erase and query a DVXplorer device, on top of the
 * FX3_RED base class. A chip identifier read in the constructor sets the Lite flag, and that flag
 * chooses between the standard and Lite firmware and logic resources. Tasks from firmwareToROM,
 * eraseROM, serialNumberToROM and fpgaLogicToROM carry the private key given to setPrivateKey. The
 * tasks from updateDevice carry the bundled signature resource for their image instead.
 * calibrateImu adds one task, which sends its own vendor request and waits for the device to
 * finish.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.BufferUtils;

public class DVXplorer extends FX3_RED implements AuthenticatedFlash.DeviceWithAuthFlash {
	public static final short PID = (short) 0x8419;
	public static final String PRODUCT_NAME = "DVXplorer";

	/**
	 * Lowest device firmware version that calibrateImu accepts. A device reporting 8 is refused,
	 * while 9 or higher gets the calibration task.
	 */
	public static final int FIRMWARE_VERSION_IMU_CALIBRATION = 9;

	/**
	 * A test image that initializeDevice loads into RAM first, before any ROM write. It is the
	 * same file for both variants.
	 */
	private static final String FIRMWARE_RAM_FILE = "/files/fx3redtester/MOBO_Test_80MHz_32bit_v6.img";

	/**
	 * The bundled firmware version. The base class offers an update only when the device reports a
	 * lower number, so 8 gets one and 9 does not.
	 */
	private static final int FIRMWARE_VERSION = 9;
	private static final String FIRMWARE_DVXPLORER_FILE = "/files/dvxplorer/DVXplorer_80MHz_16bit_v9.img";
	private static final String FIRMWARE_DVXPLORER_SIGN = "/files/dvxplorer/DVXplorer_80MHz_16bit_v9.sign";
	private static final String FIRMWARE_DVXPLORER_LITE_FILE = "/files/dvxplorer/DVXplorer_Lite_80MHz_16bit_v9.img";
	private static final String FIRMWARE_DVXPLORER_LITE_SIGN = "/files/dvxplorer/DVXplorer_Lite_80MHz_16bit_v9.sign";

	/**
	 * Together with LOGIC_REVISION this forms 18.4, the pair that isFPGALogicUpdateAvailable
	 * compares against the logic on the device.
	 */
	private static final int LOGIC_VERSION = 18;
	private static final int LOGIC_REVISION = 4;
	private static final String LOGIC_DVXPLORER_FILE = "/files/dvxplorer/SystemLogic2_MachXO3_DVXplorer_v18.4.bit";
	private static final String LOGIC_DVXPLORER_SIGN = "/files/dvxplorer/SystemLogic2_MachXO3_DVXplorer_v18.4.sign";
	private static final String LOGIC_DVXPLORER_LITE_FILE = "/files/dvxplorer/SystemLogic2_MachXO3_DVXplorer_Lite_v18.4.bit";
	private static final String LOGIC_DVXPLORER_LITE_SIGN = "/files/dvxplorer/SystemLogic2_MachXO3_DVXplorer_Lite_v18.4.sign";

	/**
	 * Only the Lite value is tested in the constructor. Any other reply, including 20, leaves the
	 * device treated as the standard variant.
	 */
	private static final int CHIP_ID_DVXPLORER = 20;
	private static final int CHIP_ID_DVXPLORER_LITE = 19;

	/**
	 * The flag is volatile so that a value set on one thread is seen by whichever thread later
	 * builds tasks or formats toString.
	 */
	private volatile boolean mIsLiteVariant = false;
	/**
	 * The key is read when a task is built and handed to its AuthenticatedFlash. Set it before
	 * calling the ROM-writing methods, because later changes do not reach tasks that already
	 * exist.
	 */
	private volatile File mPrivateKey;

	public DVXplorer(UsbDevice device) {
		super(device);

		// Firmware 6 is rejected before any other request is made, so an object is never built for
		// it.
		if (getFirmwareVersion() == 6) {
			throw new UnsupportedOperationException("Your DVXplorer device is running old "
				+ "firmware/logic that uses an old memory map and is unsupported by the current "
				+ "Flashy version. To fix this, either use a pre-2.0 version of Flashy "
				+ "to do an intermediate upgrade step as instructed there, or contact evtaTor "
				+ "support for help.");
		}

		try {
			// Asks the device for its chip identifier. If the query fails, the Lite flag stays
			// false and the standard images are used.
			mIsLiteVariant = (getInfo((short) 6, (short) 1) == CHIP_ID_DVXPLORER_LITE);
		}
		catch (final IOException ex) {
			// Use default otherwise.
		}
	}

	@Override
	public String toString() {
		return (mIsLiteVariant ? "DVXplorer Lite" : PRODUCT_NAME);
	}

	@Override
	public void setPrivateKey(final File privateKey) {
		mPrivateKey = privateKey;
	}

	@Override
	public List<ProgressTask> initializeDevice(final String serialNumber) throws Exception {
		if ((serialNumber == null) || serialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		final String firmwareFile = (mIsLiteVariant) ? FIRMWARE_DVXPLORER_LITE_FILE
			: FIRMWARE_DVXPLORER_FILE;
		final String logicFile = (mIsLiteVariant) ? LOGIC_DVXPLORER_LITE_FILE : LOGIC_DVXPLORER_FILE;

		final List<ProgressTask> tasks = new ArrayList<>();

		// Builds the full setup sequence: RAM firmware, then SetFEABitsTask, then the firmware,
		// logic and serial number ROM writes. No authentication info is attached on this path.
		tasks
			.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(FIRMWARE_RAM_FILE)));
		tasks.add(new SetFEABitsTask());
		tasks.add(new FirmwareToROMTask(Operations.directByteBufferFromResourcePath(firmwareFile), FIRMWARE_ADDRESS,
			FIRMWARE_MAX_SIZE));
		tasks.add(new LogicToROMTask(Operations.directByteBufferFromResourcePath(logicFile), LOGIC_ADDRESS,
			LOGIC_MAX_SIZE));
		// getBytes uses the platform default charset. The serial check here only rejects null or
		// empty strings.
		tasks.add(new SerialNumberToROMTask(serialNumber.getBytes(), 917_504));

		return tasks;
	}

	@Override
	public List<ProgressTask> updateDevice() throws Exception {
		final List<ProgressTask> tasks = new ArrayList<>();

		// Each image is added only when it is newer than what the device reports. If both checks
		// are false, the returned list is empty.
		if (isFirmwareUpdateAvailable()) {
			final String firmwareFile = (mIsLiteVariant) ? FIRMWARE_DVXPLORER_LITE_FILE
				: FIRMWARE_DVXPLORER_FILE;
			final String firmwareSign = (mIsLiteVariant) ? FIRMWARE_DVXPLORER_LITE_SIGN
				: FIRMWARE_DVXPLORER_SIGN;

			// Uses a null key with the signature resource path, so the bundled signature goes with
			// the bundled image.
			tasks.add(new FirmwareToROMTask(Operations.directByteBufferFromResourcePath(firmwareFile),
				458_752, FIRMWARE_ADDRESS, FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, firmwareSign)));
		}

		if (isFPGALogicUpdateAvailable()) {
			final String logicFile = (mIsLiteVariant) ? LOGIC_DVXPLORER_LITE_FILE : LOGIC_DVXPLORER_FILE;
			final String logicSign = (mIsLiteVariant) ? LOGIC_DVXPLORER_LITE_SIGN : LOGIC_DVXPLORER_SIGN;

			tasks.add(new LogicToROMTask(Operations.directByteBufferFromResourcePath(logicFile), 655_360,
				LOGIC_ADDRESS, LOGIC_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, logicSign)));
		}

		return tasks;
	}

	@Override
	public int getFirmwareUpdateVersion() {
		return FIRMWARE_VERSION;
	}

	@Override
	public List<ProgressTask> firmwareToROM(final ByteBuffer buf) throws Exception {
		// The caller supplies the buffer here instead of a bundled resource. Authentication uses
		// the key from setPrivateKey and no signature file.
		return List.of(new FirmwareToROMTask(buf, 458_752, FIRMWARE_ADDRESS, FIRMWARE_MAX_SIZE)
			.setAuthInfo(new AuthenticatedFlash(mPrivateKey, null)));
	}

	@Override
	public List<ProgressTask> eraseROM() throws Exception {
		// Even erasing carries the private key, just as the other ROM-writing methods do.
		return List.of(new EraseFlashTask(FLASH_SIZE).setAuthInfo(
			new AuthenticatedFlash(mPrivateKey, null)));
	}

	@Override
	public List<ProgressTask> serialNumberToROM(final String serialNumber) throws Exception {
		if ((serialNumber == null) || serialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		return List.of(new SerialNumberToROMTask(serialNumber.getBytes(), 917_504)
			.setAuthInfo(new AuthenticatedFlash(mPrivateKey, null)));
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
	public List<ProgressTask> fpgaLogicToROM(final ByteBuffer buf) throws Exception {
		return List.of(new LogicToROMTask(buf, 655_360, LOGIC_ADDRESS, LOGIC_MAX_SIZE).setAuthInfo(
			new AuthenticatedFlash(mPrivateKey, null)));
	}

	/**
	 * Overrides the value detected in the constructor. It affects image choice in later
	 * initializeDevice and updateDevice calls, and the text from toString.
	 */
	public void setLiteVariant(final boolean isLite) {
		mIsLiteVariant = isLite;
	}

	public boolean isLiteVariant() {
		return mIsLiteVariant;
	}

	public List<ProgressTask> calibrateImu(final boolean isIMUInverted) throws Exception {
		// Reads the firmware version at call time. If a reset task has reconnected since, the
		// version comes from the new connection.
		if (getFirmwareVersion() < FIRMWARE_VERSION_IMU_CALIBRATION) {
			throw new UnsupportedOperationException(
				"IMU calibration requires the newest firmware version.");
		}

		return List.of(new IMUCalibrationTask(isIMUInverted));
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> info = new ArrayList<>();

		// Each row comes from its own query to the device. An IOException from any one of them
		// ends the whole call with no partial list.
		info.add(new PairRecord<>("Firmware Version", Integer.toString(mDevice.getFirmwareVersion())));
		info.add(new PairRecord<>("Device Type", mDevice.getDeviceType().toString()));
		info.add(new PairRecord<>("Logic Version", Integer.toString(getInfo(
			(short) 6, (short) 0))));
		info.add(new PairRecord<>("Logic Patch Level", Integer.toString(getInfo(
			(short) 6, (short) 7))));
		info.add(new PairRecord<>("Chip Identifier", Integer.toString(getInfo(
			(short) 6, (short) 1))));
		info.add(new PairRecord<>("Device Is Master", Integer.toString(getInfo(
			(short) 6, (short) 2))));
		info.add(new PairRecord<>("Logic Clock", Integer.toString(getInfo(
			(short) 6, (short) 3))));
		info.add(new PairRecord<>("ADC Clock", Integer
			.toString(getInfo((short) 6, (short) 4))));
		info.add(new PairRecord<>("USB Clock", Integer.toString(getInfo(
			(short) 6, (short) 5))));
		info.add(new PairRecord<>("Clock Deviation", Integer.toString(getInfo(
			(short) 6, (short) 6))));
		info.add(new PairRecord<>("DVS Columns", Integer.toString(getInfo(
			(short) 1, (short) 0))));
		info.add(new PairRecord<>("DVS Rows", Integer.toString(getInfo(
			(short) 1, (short) 1))));
		info.add(new PairRecord<>("DVS Orientation", Integer.toString(getInfo(
			(short) 1, (short) 2))));
		// The IMU code is narrowed to a byte before the lookup in ImuModel.
		info.add(new PairRecord<>("IMU Type", ImuModel.getTypeByCode((byte) getInfo(
			(short) 3, (short) 0)).toString()));
		info.add(new PairRecord<>("IMU Orientation", Integer.toString(getInfo(
			(short) 3, (short) 1))));

		return info;
	}

	protected final class IMUCalibrationTask extends ProgressTask {
		private final ByteBuffer data;

		public IMUCalibrationTask(final boolean isIMUInverted) {
			updateTitle("IMU calibration");

			// A four-byte payload where bytes 0 to 2 are always zero and only byte 3 changes: 1
			// for an inverted IMU, 0 otherwise.
			data = BufferUtils.allocateByteBuffer(4);
			data.put(0, (byte) 0);
			data.put(1, (byte) 0);
			data.put(2, (byte) 0);

			if (isIMUInverted) {
				data.put(3, (byte) 1);
			}
			else {
				data.put(3, (byte) 0); // Use non-inverted calibration.
			}
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Starting IMU calibration ...");
			// Progress jumps to 30 once the request is sent. The rest of the time is spent inside
			// delayUntilVROutDone, which returns when the device reports the request finished.
			mDevice.sendVendorRequestOut((byte) 0xBF, (short) 3,
				(short) 11, data);
			updateProgress(30, 100);

			updateMessage("Waiting for IMU calibration to finish ...");
			delayUntilVROutDone(mDevice);
		}
	}
}
