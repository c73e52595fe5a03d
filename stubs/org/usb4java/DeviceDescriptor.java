// Stand-in for usb4java's DeviceDescriptor, for the tests: no real USB, no native code.
package org.usb4java;

/**
 * Stand-in for usb4java's DeviceDescriptor: the descriptor fields Flashy reads, taken from the
 * settings of a simulated device; no real USB.
 */
public final class DeviceDescriptor {
	private SimulatedDevice mDevice;

	/** An empty descriptor, filled by {@link LibUsb#getDeviceDescriptor}. */
	public DeviceDescriptor() {
		// Nothing to do.
	}

	void set(final SimulatedDevice device) {
		mDevice = device;
	}

	/** The vendor ID. */
	public short idVendor() {
		// Reads the simulated device's settings at each call, where a real descriptor is filled
		// once.
		return (short) mDevice.mVendorId;
	}

	/** The product ID. */
	public short idProduct() {
		return (short) mDevice.mProductId;
	}

	/** The device release number (the firmware version). */
	public short bcdDevice() {
		return (short) mDevice.mBcdDevice;
	}

	/** The USB version, e.g. 0x0300. */
	public short bcdUSB() {
		return (short) mDevice.mBcdUSB;
	}

	/** The device class. */
	public byte bDeviceClass() {
		return (byte) mDevice.mDeviceClass;
	}

	/** The index of the product string, 0 for none. */
	public byte iProduct() {
		return mDevice.mProduct.isEmpty() ? 0 : SimulatedDevice.PRODUCT_STRING_INDEX;
	}
}
