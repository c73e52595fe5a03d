/*
 * Entry point that hands control to the command-line front end when any argument is given and to
 * the graphical one otherwise. It also holds shared settings and a swappable callback that reopens
 * the active USB device. A front end installs the callback first, and resetActiveDevice then
 * delegates to it.
 */
package com.evtator.flashy;

import java.util.function.Function;
import java.util.prefs.Preferences;

public class Flashy {
	public static final String PREFERENCES_NODE_FOLDERS = "evtator/dv/flashy";

	public static final Preferences PREFERENCES_NODE = Preferences.userRoot().node(PREFERENCES_NODE_FOLDERS);

	public static final String FIRMWARE_UPDATE_URL = "https://docs.evtator.com/hardware/hardware-advanced-usage/firmware-update.html";

	public static final String USB_DRIVERS_URL = "https://docs.evtator.com/hardware/hardware-advanced-usage/usb-drivers.html";

	private static Function<String, UsbDevice> ACTIVE_DEVICE_CALLBACK;

	public static void main(final String[] args) {
		// GUI/CLI are handled by separate classes to keep them clean and separate.
		if (args.length > 0) {
			Flashy_CLI.main(args);
		}
		else {
			Flashy_GUI.main(args);
		}
	}

	public static synchronized void setActiveDeviceCallback(final Function<String, UsbDevice> activeDeviceCallback) {
		ACTIVE_DEVICE_CALLBACK = activeDeviceCallback;
	}

	/**
	 * Returns null until a callback is installed; any exception the callback throws reaches the
	 * caller unchanged.
	 */
	public static synchronized UsbDevice resetActiveDevice(final String activePortPath) throws Exception {
		if (ACTIVE_DEVICE_CALLBACK == null) {
			return null;
		}

		return ACTIVE_DEVICE_CALLBACK.apply(activePortPath);
	}
}
