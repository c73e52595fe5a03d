// Stand-in for usb4java's Device, for the tests: no real USB, no native code.
package org.usb4java;

/**
 * Stand-in for usb4java's Device: one enumeration of a {@link SimulatedDevice} on the stand-in bus;
 * no real USB. A re-enumeration (firmware start, reset) makes a new Device object; the old one
 * then opens with ERROR_NO_DEVICE.
 */
public final class Device {
	final SimulatedDevice mDevice;
	final int mGeneration;

	Device(final SimulatedDevice device, final int generation) {
		mDevice = device;
		mGeneration = generation;
	}
}
