// Stand-in for usb4java's DeviceList, for the tests: no real USB, no native code.
package org.usb4java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for usb4java's DeviceList: the devices of the stand-in bus at the last
 * {@link LibUsb#getDeviceList}; no real USB.
 */
public final class DeviceList implements Iterable<Device> {
	final List<Device> mDevices = new ArrayList<>();

	/** An empty list, filled by {@link LibUsb#getDeviceList}. */
	public DeviceList() {
		// Nothing to do.
	}

	/** Iterates over the listed devices in bus order. */
	@Override
	public Iterator<Device> iterator() {
		return Collections.unmodifiableList(mDevices).iterator();
	}
}
