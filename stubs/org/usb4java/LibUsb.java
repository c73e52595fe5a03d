// Stand-in for usb4java's LibUsb, for the tests: no real USB, no native code.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Stand-in for usb4java's LibUsb: the members Flashy calls, answered by the simulated devices of
 * {@link StandInBus}; no real USB and no native code. Error codes are libusb's.
 */
public final class LibUsb {
	public static final int SUCCESS = 0;
	public static final int ERROR_NO_DEVICE = -4;
	public static final int ERROR_NOT_FOUND = -5;
	public static final int ERROR_TIMEOUT = -7;
	public static final int ERROR_OVERFLOW = -8;
	public static final int ERROR_PIPE = -9;
	public static final int ERROR_INTERRUPTED = -10;

	public static final byte ENDPOINT_IN = (byte) 0x80;
	public static final byte ENDPOINT_OUT = 0x00;
	public static final byte REQUEST_TYPE_VENDOR = 0x40;
	public static final byte RECIPIENT_DEVICE = 0x00;

	private LibUsb() {
		throw new IllegalStateException("Utility class. Cannot be instantiated.");
	}

	/** Nothing to set up: the bus loads its settings on first use. */
	public static int init(final Context context) {
		return SUCCESS;
	}

	/** Nothing to tear down. */
	public static void exit(final Context context) {
		// Nothing to do.
	}

	/** Fills the list with the current enumeration of every device on the bus; returns the count. */
	public static int getDeviceList(final Context context, final DeviceList list) {
		list.mDevices.clear();
		for (final SimulatedDevice device : StandInBus.devices()) {
			list.mDevices.add(device.current());
		}
		return list.mDevices.size();
	}

	/** Empties the list; devices need no reference counting here. */
	public static void freeDeviceList(final DeviceList list, final boolean unrefDevices) {
		list.mDevices.clear();
	}

	/** Returns the device itself. */
	public static Device refDevice(final Device device) {
		return device;
	}

	/** Copies the device's descriptor; works on stale devices too, like libusb's cached copy. */
	public static int getDeviceDescriptor(final Device device, final DeviceDescriptor descriptor) {
		descriptor.set(device.mDevice);
		return SUCCESS;
	}

	/** The bus number, the part of the port setting before '-'. */
	public static int getBusNumber(final Device device) {
		return device.mDevice.mBusNumber;
	}

	/** Writes the port numbers from the root hub down; returns their count. */
	public static int getPortNumbers(final Device device, final ByteBuffer portNumbers) {
		final int[] ports = device.mDevice.mPorts;
		if (ports.length > portNumbers.capacity()) {
			return ERROR_OVERFLOW;
		}
		for (int i = 0; i < ports.length; i++) {
			portNumbers.put(i, (byte) ports[i]);
		}
		return ports.length;
	}

	/** Opens the device; ERROR_NO_DEVICE when it has re-enumerated since it was listed. */
	public static int open(final Device device, final DeviceHandle handle) {
		return device.mDevice.open(device, handle);
	}

	/**
	 * Closes the handle; its pending and later transfers fail with ERROR_NO_DEVICE. Messages that the
	 * device has queued on endpoint 0x81 are first left to a waiting reader, for at most 500 ms.
	 */
	public static void close(final DeviceHandle handle) {
		if (handle.mDevice != null) {
			handle.mDevice.awaitMessagesTaken();
		}
		handle.mOpen = false;
	}

	/** Succeeds on a live handle. */
	public static int claimInterface(final DeviceHandle handle, final int interfaceNumber) {
		return alive(handle) ? SUCCESS : ERROR_NO_DEVICE;
	}

	/** Succeeds on a live handle. */
	public static int releaseInterface(final DeviceHandle handle, final int interfaceNumber) {
		return alive(handle) ? SUCCESS : ERROR_NO_DEVICE;
	}

	/** The product string; other indexes STALL. Errors are thrown as {@link LibUsbException}. */
	public static String getStringDescriptor(final DeviceHandle handle, final byte index) {
		if (!alive(handle)) {
			throw new LibUsbException("Unable to get string descriptor", ERROR_NO_DEVICE);
		}
		if ((index != SimulatedDevice.PRODUCT_STRING_INDEX) || handle.mDevice.mProduct.isEmpty()) {
			throw new LibUsbException("Unable to get string descriptor", ERROR_PIPE);
		}
		return handle.mDevice.mProduct;
	}

	/**
	 * A control transfer of data.capacity() bytes (the position is ignored); returns the bytes
	 * transferred or a negative error (ERROR_PIPE when the device STALLs).
	 */
	public static int controlTransfer(final DeviceHandle handle, final byte bmRequestType, final byte bRequest,
		final short wValue, final short wIndex, final ByteBuffer data, final long timeout) {
		final SimulatedDevice device = handle.mDevice;
		return (device == null) ? ERROR_NO_DEVICE
			: device.control(handle, bmRequestType, bRequest, wValue, wIndex, data);
	}

	/** Reads one message from endpoint 0x81, waiting up to timeout ms (0 = forever). */
	public static int interruptTransfer(final DeviceHandle handle, final byte endpoint, final ByteBuffer data,
		final IntBuffer transferred, final long timeout) {
		final SimulatedDevice device = handle.mDevice;
		return (device == null) ? ERROR_NO_DEVICE : device.receive(handle, endpoint, data, transferred, timeout);
	}

	/** Reads one buffer of the USB test from endpoint 0x82, waiting up to timeout ms (0 = forever). */
	public static int bulkTransfer(final DeviceHandle handle, final byte endpoint, final ByteBuffer data,
		final IntBuffer transferred, final long timeout) {
		final SimulatedDevice device = handle.mDevice;
		return (device == null) ? ERROR_NO_DEVICE : device.receive(handle, endpoint, data, transferred, timeout);
	}

	/**
	 * Reboots the device: it re-enumerates, so this returns ERROR_NOT_FOUND as libusb does, and the
	 * handle dies.
	 */
	public static int resetDevice(final DeviceHandle handle) {
		final SimulatedDevice device = handle.mDevice;
		return (device == null) ? ERROR_NO_DEVICE : device.reset(handle);
	}

	/** A short text for an error code. */
	public static String strError(final int errorCode) {
		return switch (errorCode) {
			case SUCCESS -> "Success";
			case ERROR_NO_DEVICE -> "No device (it may have been disconnected)";
			case ERROR_NOT_FOUND -> "Not found";
			case ERROR_TIMEOUT -> "Timed out";
			case ERROR_OVERFLOW -> "Overflow";
			case ERROR_PIPE -> "Pipe error (the device stalled the request)";
			case ERROR_INTERRUPTED -> "Interrupted";
			default -> "Unknown error " + errorCode;
		};
	}

	private static boolean alive(final DeviceHandle handle) {
		final SimulatedDevice device = handle.mDevice;
		return (device != null) && device.alive(handle);
	}
}
