/*
 * Drives CX3-family devices over USB vendor requests, adding IMU calibration, flash configuration
 * read and erase, log triggering, serial number writes and device information to the inherited FX3
 * behaviour. Most operations branch on the firmware version. Below
 * FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP they use the older memory map and 4-byte info values,
 * or they are refused. Each protected flash request is preceded by an AuthenticatedFlash call that
 * signs that exact request and sends the signature first. It signs with the key file from
 * setPrivateKey if one is set, and otherwise looks up a precomputed signature resource. Longer
 * steps are returned as ProgressTask lists for the caller to run.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.PairRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.BufferUtils;

public abstract class CX3 extends FX3 implements AuthenticatedFlash.DeviceWithAuthFlash {
	public static final int FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP = 10;

	private static final String FLASH_CONFIG_READ_SIGN = "/files/flash_config_read.sign";
	private static final String FLASH_CONFIG_ERASE_SIGN = "/files/flash_config_erase.sign";

	/**
	 * Null until setPrivateKey is called, and volatile so that a key stored on one thread is seen
	 * by reads on another. While it is null, config reads and erases fall back to the bundled
	 * signature files. firmwareToROM and eraseROM, however, would then pass null for both
	 * arguments, which makes the AuthenticatedFlash constructor throw IllegalArgumentException.
	 */
	protected volatile File mPrivateKey;

	/**
	 * Older layout: firmware starts at 0x30000 and may take up to 0x30000 bytes, so it ends
	 * exactly at the serial number area at 0x60000.
	 */
	protected static final class MemoryMapCX3V1 {
		public static final int FIRMWARE_BOOT_MEMORY_ADDRESS = 0x00000;
		public static final int FIRMWARE_MEMORY_ADDRESS = 0x30000;
		public static final int FIRMWARE_MAX_SIZE = 0x30000;
		public static final int SERIAL_NUMBER_MEMORY_ADDRESS = 0x60000;

		public static final int FLASH_MAX_SIZE = 0x80000;
	}

	/**
	 * Layout used from FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP on: firmware at 0x3C000 with up
	 * to 0x3C000 bytes ends exactly at the configuration area at 0x78000.
	 */
	protected static final class MemoryMapCX3V2 {
		public static final int FIRMWARE_BOOT_MEMORY_ADDRESS = 0x00000;
		public static final int FIRMWARE_MEMORY_ADDRESS = 0x3C000;
		public static final int FIRMWARE_MAX_SIZE = 0x3C000;
		public static final int CONFIG_MEMORY_ADDRESS = 0x78000;

		public static final int FLASH_MAX_SIZE = 0x80000;
	}

	public CX3(final UsbDevice device) {
		super(device);
	}

	@Override
	public void setPrivateKey(final File privateKey) {
		mPrivateKey = privateKey;
	}

	protected final class IMUCalibrationTask extends Operations.ProgressTask {
		private final ByteBuffer data;

		public IMUCalibrationTask() {
			updateTitle("IMU calibration");

			data = BufferUtils.allocateByteBuffer(8);
			data.putLong(0L);
			// After putLong the position is back at 0, so all eight zero bytes are sent.
			data.position(0);
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Starting IMU calibration ...");
			// getInfo reads module and parameter values with 0xBF as an IN request; here it is
			// sent OUT to module 3, the module getDeviceInformation reads IMU values from, with
			// parameter 0x0b.
			mDevice.sendVendorRequestOut((byte) 0xBF, (short) 3, (short) 0x0b, data);
			updateProgress(20, 100);

			updateMessage("Waiting for IMU calibration to finish ...");
			// Waits here so the store request is not sent while the calibration request is still
			// running.
			FX3.delayUntilVROutDone(mDevice);
			updateProgress(80, 100);

			updateMessage("Storing IMU calibration in memory ...");
			// The same data-less 0xC7 follows the serial number write, committing the new values
			// to memory.
			mDevice.sendVendorRequestOut((byte) 0xC7, (short) 0, (short) 0, null);
		}
	}

	public List<Operations.ProgressTask> calibrateImu() throws Exception {
		// Older firmware is refused; the returned task sends nothing until it is run.
		if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			throw new UnsupportedOperationException("IMU calibration requires the newest firmware version.");
		}
		else {
			return List.of(new IMUCalibrationTask());
		}
	}

	public String readCurrentConfig() throws Exception {
		if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			throw new UnsupportedOperationException("Reading configuration from flash requires the newest firmware version.");
		}
		else {
			(new AuthenticatedFlash(mPrivateKey, FLASH_CONFIG_READ_SIGN))
				.signVendorRequestOut(mDevice, (byte) 0xB9, (short) 0, (short) 0, null);
			// Sent only after the signature for exactly this request. With no key, its digest must
			// appear in FLASH_CONFIG_READ_SIGN, so changing the request, value, index or length
			// needs a new entry there.
			mDevice.sendVendorRequestOut((byte) 0xB9, (short) 0, (short) 0, null);

			// Retrieve configuration from FX3 SPI flash.
			(new AuthenticatedFlash(mPrivateKey, FLASH_CONFIG_READ_SIGN))
				.signVendorRequestIn(mDevice, (byte) 0xBB, (short) 7, (short) 0x8000, 4096);
			// Read as high and low 16 bits, value 7 and index 0x8000 give 0x78000, the
			// MemoryMapCX3V2 config address. The 4096 here must equal the length that was signed
			// just above.
			final ByteBuffer result = mDevice.sendVendorRequestIn((byte) 0xBB, (short) 7, (short) 0x8000, 4096);

			// Expected layout: "CONF" in bytes 0-3, a length int at offset 4, then that many UTF-8
			// bytes. If the length exceeds the 4088 bytes left after the header, get throws
			// BufferUnderflowException; a negative length throws NegativeArraySizeException.
			if (result.limit() >= 8 && result.get(0) == 'C' && result.get(1) == 'O' && result.get(2) == 'N'
				&& result.get(3) == 'F') {
				// The header is little-endian, unlike the big-endian getInfo values.
				result.order(ByteOrder.LITTLE_ENDIAN);

				// Extract configuration from overall result.
				result.position(4);

				final int configLength = result.getInt();

				final byte[] msgArray = new byte[configLength];
				result.get(msgArray);

				return new String(msgArray, StandardCharsets.UTF_8);
			}
			else {
				throw new RuntimeException("No configuration found in flash memory.");
			}
		}
	}

	public void eraseCurrentConfig() throws Exception {
		if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			throw new UnsupportedOperationException("Erasing configuration from flash requires the newest firmware version.");
		}
		else {
			(new AuthenticatedFlash(mPrivateKey, FLASH_CONFIG_ERASE_SIGN))
				.signVendorRequestOut(mDevice, (byte) 0xB9, (short) 0, (short) 0, null);
			// This preamble is signed from the erase file, so it needs its own entry there,
			// separate from the read file.
			mDevice.sendVendorRequestOut((byte) 0xB9, (short) 0, (short) 0, null);

			// Write zeros to erase config from SPI flash.
			final ByteBuffer eraseBuffer = ByteBuffer.allocateDirect(4096);
			// Absolute puts keep position 0 and limit equal to capacity, as signVendorRequestOut
			// asserts. That method hashes all 4096 bytes and rewinds the buffer, so the same
			// buffer can be sent right after.
			for (int i = 0; i < 4096; i++) {
				eraseBuffer.put(i, (byte) 0);
			}

			(new AuthenticatedFlash(mPrivateKey, FLASH_CONFIG_ERASE_SIGN))
				.signVendorRequestOut(mDevice, (byte) 0xBB, (short) 7, (short) 0x8000, eraseBuffer);
			mDevice.sendVendorRequestOut((byte) 0xBB, (short) 7, (short) 0x8000, eraseBuffer);
		}
	}

	public void sendAllLogs() throws Exception {
		if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			throw new UnsupportedOperationException("Sending all log messages requires the newest firmware "
				+ "version.");
		}
		else {
			// Unlike the config requests, this one is not signed.
			mDevice.sendVendorRequestOut((byte) 0xC5, (short) 0, (short) 0, null);
		}
	}

	protected final class SetSerialNumberTask extends Operations.ProgressTask {
		private final ByteBuffer data;

		public SetSerialNumberTask(final byte[] sNumArray) {
			updateTitle("Set serial number in ROM configuration");

			// The limit counts bytes from getBytes in the platform charset, not characters.
			if (sNumArray.length > SERIAL_NUMBER_MAX_SIZE) {
				throw new IllegalArgumentException("Serial number too long!");
			}

			data = BufferUtils.allocateByteBuffer(SERIAL_NUMBER_MAX_SIZE);

			// Left-pads with ASCII '0' to exactly SERIAL_NUMBER_MAX_SIZE bytes: with a limit of 8,
			// "123" becomes "00000123".
			for (int i = 0; i < SERIAL_NUMBER_MAX_SIZE - sNumArray.length; i++) {
				data.put((byte) '0');
			}
			data.put(sNumArray);
			data.position(0);
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Setting serial number to given value ...");
			mDevice.sendVendorRequestOut((byte) 0xBF, (short) 0, (short) 0, data);

			// Store the new value in memory.
			mDevice.sendVendorRequestOut((byte) 0xC7, (short) 0, (short) 0, null);
		}
	}

	@Override
	public List<Operations.ProgressTask> firmwareToROM(final ByteBuffer buf) throws Exception {
		if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			// Old layout, with the erase step kept.
			return List.of(
				new FirmwareToROMTask(buf, MemoryMapCX3V1.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V1.FIRMWARE_BOOT_MEMORY_ADDRESS,
					MemoryMapCX3V1.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(mPrivateKey, null)));
		}
		else {
			// New layout, with the erase step turned off.
			return List.of(
				new FirmwareToROMTask(buf, MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
					MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(mPrivateKey, null))
					.setNoEraseStep(true));
		}
	}

	@Override
	public List<Operations.ProgressTask> eraseROM() throws Exception {
		// The V1 size is used for every firmware version; both maps give 0x80000.
		return List.of(new EraseFlashTask(MemoryMapCX3V1.FLASH_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(mPrivateKey,
			null)));
	}

	@Override
	public List<Operations.ProgressTask> serialNumberToROM(final String serialNumber) throws Exception {
		// Null or empty input is rejected before the firmware version is checked.
		if ((serialNumber == null) || serialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}
		else {
			if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
				throw new UnsupportedOperationException("Setting the serial number requires the newest firmware version.");
			}
			else {
				return List.of(new SetSerialNumberTask(serialNumber.getBytes()));
			}
		}
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> info = new ArrayList<>();

		info.add(new PairRecord<>("Firmware Version", Integer.toString(mDevice.getFirmwareVersion())));
		info.add(new PairRecord<>("Device Type", mDevice.getDeviceType().toString()));

		info.add(new PairRecord<>("DVS Columns", Long.toString(getInfo((short) 0x0001, (short) 0x0000))));
		info.add(new PairRecord<>("DVS Rows", Long.toString(getInfo((short) 0x0001, (short) 0x0001))));

		final long dvsOrientation = getInfo((short) 0x0001, (short) 0x0002);
		if (getFirmwareVersion() >= FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			// Newer firmware packs two characters into the value: 0x5859 shows as "X Y".
			info.add(new PairRecord<>("DVS Orientation", (char) (dvsOrientation >> 8) + " "
				+ (char) (dvsOrientation & 0xFF)));
		}
		else {
			info.add(new PairRecord<>("DVS Orientation", Long.toString(dvsOrientation)));
		}

		info.add(new PairRecord<>("IMU Type", ImuModel.getTypeByCode((byte) getInfo((short) 0x0003, (short) 0x0000))
			.toString()));

		final long imuOrientation = getInfo((short) 0x0003, (short) 0x0001);
		if (getFirmwareVersion() >= FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			// Three characters from bits 16-23, 8-15 and 0-7: 0x58595A shows as "X Y Z".
			info.add(new PairRecord<>("IMU Orientation", (char) (imuOrientation >> 16) + " "
				+ (char) ((imuOrientation >> 8) & 0xFF) + " " + (char) (imuOrientation & 0xFF)));
		}
		else {
			info.add(new PairRecord<>("IMU Orientation", Long.toString(imuOrientation)));
		}

		if (getFirmwareVersion() >= FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			// Ten little-endian bytes: a 4-byte time, a speed byte, a power state byte, then two
			// 2-byte error counts.
			final ByteBuffer buf = mDevice.sendVendorRequestIn((byte) 0xB3, (short) 0, (short) 0, 10);
			buf.order(ByteOrder.LITTLE_ENDIAN);

			info.add(new PairRecord<>("USB System Time", Long.toString(buf.getInt())));
			info.add(new PairRecord<>("USB Connection Speed", Integer.toString(buf.get())));
			info.add(new PairRecord<>("USB Power State", Integer.toString(buf.get())));
			info.add(new PairRecord<>("USB PHY Errors", Integer.toString(buf.getShort())));
			info.add(new PairRecord<>("USB LINK Errors", Integer.toString(buf.getShort())));
		}

		return info;
	}

	protected long getInfo(final short moduleAddr, final short paramAddr) throws IOException {
		// Older firmware returns a 4-byte big-endian int and newer firmware an 8-byte long, both
		// widened to long.
		if (getFirmwareVersion() < FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			final ByteBuffer buf = mDevice.sendVendorRequestIn((byte) 0xBF, moduleAddr, paramAddr, 4);
			return buf.order(ByteOrder.BIG_ENDIAN).getInt();
		}
		else {
			final ByteBuffer buf = mDevice.sendVendorRequestIn((byte) 0xBF, moduleAddr, paramAddr, 8);
			return buf.order(ByteOrder.BIG_ENDIAN).getLong();
		}
	}
}
