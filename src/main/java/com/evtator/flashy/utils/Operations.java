package com.evtator.flashy.utils;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.FX2;
import com.evtator.flashy.devices.FX3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import org.usb4java.BufferUtils;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * Device discovery, bundled resources and the task type that all device operations use.
 */
public final class Operations {
	private Operations() {
		throw new IllegalStateException("Utility class. Cannot be instantiated.");
	}

	/**
	 * One step of a device operation, with a title, messages and progress for the user. A task that
	 * succeeds ends at full progress.
	 */
	public abstract static class ProgressTask extends Task<Void> {
		@Override
		protected Void call() throws Exception {
			// Getting here means callProgressUpdate returned without throwing. 100 of 100 marks
			// the end whatever units it used for progress.
			callProgressUpdate();
			updateProgress(100, 100);
			return null;
		}

		protected abstract void callProgressUpdate() throws Exception;
	}

	/**
	 * The compatible devices on the bus: any device of the evtaTor or SynSense vendor IDs, and the
	 * empty FX2/FX3 chips on the Cypress vendor ID. LibUsb must be initialized.
	 */
	public static List<UsbDevice> getDevicesList() {
		final DeviceList list = new DeviceList();
		// A negative result is a LibUsb error code; zero or more is the number of devices.
		final int result = LibUsb.getDeviceList(null, list);
		if (result < 0) {
			throw new LibUsbException("Unable to get device list", result);
		}

		final List<UsbDevice> devices = new ArrayList<>();

		try {
			for (final org.usb4java.Device device : list) {
				final UsbDevice usbDevice = new UsbDevice(device);
				final short vid = usbDevice.getVendorId();
				final short pid = usbDevice.getProductId();

				// Devices with the two own vendor IDs are taken whatever their product ID. On
				// VID_CYPRESS, only the empty FX2/FX3 product IDs are taken.
				if ((vid == Device.VID_EVTATOR) || (vid == Device.VID_SYNSENSE)
					|| ((vid == Device.VID_CYPRESS) && (FX2.PID_EMPTY.contains(pid) || FX3.PID_EMPTY.contains(pid)))) {
					// Kept past the list's release below.
					LibUsb.refDevice(device);
					devices.add(usbDevice);
				}
			}
		}
		finally {
			// With true, every listed device is unreferenced once. The refDevice above keeps the
			// chosen ones alive, and the others are released.
			LibUsb.freeDeviceList(list, true);
		}

		return devices;
	}

	/**
	 * Reads a resource of this program, such as "/files/dvs128/DVS128_firmware.iic", whole into a
	 * direct buffer (position 0, limit at its size).
	 */
	public static ByteBuffer directByteBufferFromResourcePath(final String path) throws IOException {
		try (InputStream in = Operations.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new FileNotFoundException("Resource not found: " + path);
			}

			final byte[] bytes = in.readAllBytes();
			// rewind puts the position back to 0 after put, so readers see the whole resource.
			return BufferUtils.allocateByteBuffer(bytes.length).put(bytes).rewind();
		}
	}

	public static void sleep(final int seconds) {
		try {
			// The multiplication is done in long, so large second counts do not overflow int.
			Thread.sleep(seconds * 1000L);
		}
		catch (final InterruptedException e) {
			// Restores the interrupt flag, so a cancelled task's thread still sees the interrupt;
			// the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}
}
