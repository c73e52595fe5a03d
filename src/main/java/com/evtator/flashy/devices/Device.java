/*
 * Abstract base for every flashable device. It holds the current USB handle and declares the
 * operations each model must supply as lists of ProgressTask. It also provides shared helpers:
 * serial number padding, the firmware update check, and a two-step reset. The reset's second task
 * reconnects and swaps in a new handle, so all later calls and tasks on this object go through
 * that new connection.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.usb4java.BufferUtils;

public abstract class Device {
	public static final short VID_EVTATOR = 0x152A;
	public static final short VID_CYPRESS = 0x04B4;
	public static final short VID_SYNSENSE = 0x337D;

	/**
	 * Length of the padded serial number, and also the limit on input length.
	 */
	public static final int SERIAL_NUMBER_MAX_SIZE = 8;

	protected static final int TRANSFER_MAX_SIZE = 4096;
	protected static final int DEFAULT_RESET_WAIT = 3;

	/**
	 * The field is volatile because ResetActiveDeviceTask replaces it after a reconnect, and other
	 * threads must see the new handle.
	 */
	protected volatile UsbDevice mDevice;

	public Device(final UsbDevice device) {
		mDevice = device;
	}

	public abstract List<ProgressTask> initializeDevice(final String serialNumber) throws Exception;

	public abstract List<ProgressTask> updateDevice() throws Exception;

	public abstract int getFirmwareUpdateVersion();

	public abstract List<ProgressTask> firmwareToRAM(final ByteBuffer buf) throws Exception;

	public abstract List<ProgressTask> firmwareToROM(final ByteBuffer buf) throws Exception;

	public abstract List<ProgressTask> eraseROM() throws Exception;

	public abstract List<ProgressTask> serialNumberToROM(final String serialNumber) throws Exception;

	public abstract List<PairRecord<String, String>> getDeviceInformation() throws IOException;

	protected abstract void resetDevice() throws IOException;

	/**
	 * The serial number as SERIAL_NUMBER_MAX_SIZE bytes, left-padded with ASCII '0', so "123" gives
	 * "00000123". A longer one throws before anything is sent.
	 */
	protected static ByteBuffer paddedSerialNumber(final byte[] sNumArray) {
		if (sNumArray.length > SERIAL_NUMBER_MAX_SIZE) {
			throw new IllegalArgumentException("Serial number too long!");
		}

		final ByteBuffer data = BufferUtils.allocateByteBuffer(SERIAL_NUMBER_MAX_SIZE);
		for (int i = 0; i < (SERIAL_NUMBER_MAX_SIZE - sNumArray.length); i++) {
			data.put((byte) '0');
		}

		// rewind moves the position back to 0. Without it the position would stay at 8 and the
		// buffer would show nothing remaining to send.
		return data.put(sNumArray).rewind();
	}

	/**
	 * The comparison is strict, so equal versions report no update.
	 */
	public boolean isFirmwareUpdateAvailable() {
		return getFirmwareVersion() < getFirmwareUpdateVersion();
	}

	public int getFirmwareVersion() {
		return mDevice.getFirmwareVersion();
	}

	public UsbDevice.USBDeviceType getDeviceType() {
		return mDevice.getDeviceType();
	}

	public List<ProgressTask> reset() {
		// Resets the device, waits three seconds, then reconnects at the same port path. Matching
		// the path is not required, so any device found there is accepted.
		return List.of(new ResetDeviceTask(), new ResetActiveDeviceTask(DEFAULT_RESET_WAIT, false));
	}

	protected final class ResetDeviceTask extends ProgressTask {
		public ResetDeviceTask() {
			updateTitle("Reset device");
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Resetting device ...");
			resetDevice();
		}
	}

	protected final class ResetActiveDeviceTask extends ProgressTask {
		private final int mWaitTime;
		private final boolean mRequireSameDevice;

		public ResetActiveDeviceTask(final int waitTimeSeconds, final boolean requireSameDevice) {
			updateTitle("Reset and reconnect to device");

			mWaitTime = waitTimeSeconds;
			mRequireSameDevice = requireSameDevice;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			updateMessage("Waiting for device to reset ...");

			// Spreads 80 percent of the progress bar over the wait. With 3 seconds the steps are
			// 26, 53 and 80, and the last 20 percent is left for reconnecting.
			final double progressPerSecond = 80.0 / mWaitTime;

			for (int cnt = 0; cnt < mWaitTime; cnt++) {
				Operations.sleep(1);
				updateProgress((long) ((cnt + 1) * progressPerSecond), 100);
			}

			updateMessage("Reconnecting to device ...");
			updateProgress(80, 100);

			final UsbDevice newDevice = Flashy.resetActiveDevice(mDevice.getPortPath());

			// A failed reconnect throws before mDevice is touched. When mRequireSameDevice is set,
			// a different port path (ignoring case) also throws.
			if ((newDevice == null) || (mRequireSameDevice
				&& !newDevice.getPortPath().equalsIgnoreCase(mDevice.getPortPath()))) {
				throw new IOException("Impossible to reconnect to same device!");
			}

			mDevice = newDevice;
		}
	}
}
