// Stand-in for usb4java's DeviceHandle, for the tests: no real USB, no native code.
package org.usb4java;

/**
 * Stand-in for usb4java's DeviceHandle: an open simulated device, bound to the enumeration it was
 * opened on; no real USB. It dies when it is closed or the device re-enumerates.
 */
public final class DeviceHandle {
	volatile SimulatedDevice mDevice;
	volatile int mGeneration;
	volatile boolean mOpen;

	/** An unopened handle, bound by {@link LibUsb#open}. */
	public DeviceHandle() {
		// Nothing to do.
	}
}
