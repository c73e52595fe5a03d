/*
 * Runs one non-interactive session, starting JavaFX and libusb and parsing core options leniently
 * so that device-specific arguments are left over. It optionally lists devices, then opens a
 * default device through a callback it registers on Flashy, and an explicit -d index can replace
 * that choice. Vendor and product IDs, and for some devices the device type and product name, pick
 * a controller. The leftover arguments are parsed against that controller's own options and
 * executed. The selected device lives in static fields shared with the callback, and exits after
 * libusb starts go through shutdown.
 */
package com.evtator.flashy;

import com.evtator.flashy.controllers.Controller_CLI;
import com.evtator.flashy.controllers.DAVIS240_CLI;
import com.evtator.flashy.controllers.DAVIS_CLI;
import com.evtator.flashy.controllers.DVS128_CLI;
import com.evtator.flashy.controllers.DVXHD_CLI;
import com.evtator.flashy.controllers.DVXMicro_CLI;
import com.evtator.flashy.controllers.DVXMini_CLI;
import com.evtator.flashy.controllers.DVXplorer_CLI;
import com.evtator.flashy.controllers.FX2Empty_CLI;
import com.evtator.flashy.controllers.FX3Empty_CLI;
import com.evtator.flashy.controllers.FX3RedTester_CLI;
import com.evtator.flashy.controllers.Glarus_CLI;
import com.evtator.flashy.controllers.Klontal_CLI;
import com.evtator.flashy.devices.DAVIS;
import com.evtator.flashy.devices.DAVIS240;
import com.evtator.flashy.devices.DVS128;
import com.evtator.flashy.devices.DVXHD;
import com.evtator.flashy.devices.DVXMicro;
import com.evtator.flashy.devices.DVXMini;
import com.evtator.flashy.devices.DVXplorer;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.FX2;
import com.evtator.flashy.devices.FX3;
import com.evtator.flashy.devices.FX3RedTester;
import com.evtator.flashy.devices.Glarus;
import com.evtator.flashy.devices.Klontal;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.usb4java.LibUsb;

public final class Flashy_CLI {
	/**
	 * Refilled each time the reset callback runs; -d indexes into it, so the initial reset must
	 * run before the -d lookup.
	 */
	private static List<UsbDevice> mAvailableDevices;

	/**
	 * At most one device is open at a time; it is closed before being replaced and again in
	 * shutdown.
	 */
	private static UsbDevice mSelectedDevice;

	public static void main(final String[] args) {
		// Start JavaFX explicitly; it is shut down again in shutdown().
		Platform.startup(() -> {
		});

		// Initialize basic command-line options.
		final Options coreOptions = new Options();
		coreOptions.addOption("h", "help", false, "Show command-line options.");
		coreOptions.addOption("l", "list", false, "List all compatible devices.");

		// Device selection option shared across all operations.
		final Option devOpt = new Option("d", "device", true,
				"Select this device for operations (see -l for list).");
		// Typing the option as Integer makes getParsedOptionValue return a number, and a
		// non-numeric value fails there with an exception.
		devOpt.setType(Integer.class);
		coreOptions.addOption(devOpt);

		// Parse basic command-line options and exit on error.
		CommandLine coreCommands;

		try {
			final CommandLineParser parser = new DefaultParser();
			// The true flag stops parsing at the first unrecognized token and leaves it, and
			// everything after it, in getArgs for the controller parsers below.
			coreCommands = parser.parse(coreOptions, args, true);
		}
		catch (final ParseException e) {
			CLISupport.printException(e);
			// libusb is not initialized yet, so only JavaFX is stopped here instead of calling
			// shutdown.
			Platform.exit();
			return;
		}

		// Help does not end the run: a selected controller later prints its own options as well.
		if (coreCommands.hasOption("help")) {
			// Print basic options.
			final HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("flashy", coreOptions);

			CLISupport.printSectionSeparator();
		}

		// Must come before listing or opening devices; LibUsb.exit in shutdown releases it.
		LibUsb.init(null);

		if (coreCommands.hasOption("list")) {
			final List<UsbDevice> devices = Operations.getDevicesList();

			System.out.printf("List of recognized devices (amount = %d):%n%n", devices.size());

			// These indices are the values -d takes, looked up in the list the callback scans
			// again.
			for (int idx = 0; idx < devices.size(); idx++) {
				System.out.printf("%d - %s%n", idx, devices.get(idx));
			}

			CLISupport.printSectionSeparator();
		}

		// Closes the current device, scans again and picks the first device whose port path equals
		// activePortPath ignoring case, else index 0. For example, with A at "1-2" and B at "1-3",
		// the path "1-3" selects B, while null or "2-1" selects A. With no devices it returns
		// null.
		Flashy.setActiveDeviceCallback(activePortPath -> {
			deviceClose(mSelectedDevice);
			mSelectedDevice = null;
			mAvailableDevices = Operations.getDevicesList();

			if (!mAvailableDevices.isEmpty()) {
				int selIndex = 0;

				if (activePortPath != null) {
					int index = 0;

					for (final UsbDevice device : mAvailableDevices) {
						if (device.getPortPath().equalsIgnoreCase(activePortPath)) {
							selIndex = index;
							break;
						}

						index++;
					}
				}

				mSelectedDevice = mAvailableDevices.get(selIndex);
				deviceOpen(mSelectedDevice);
			}

			return mSelectedDevice;
		});

		try {
			// A null path selects the first device found; a failure to open it ends the process
			// inside deviceOpen.
			Flashy.resetActiveDevice(null);
		}
		catch (final Exception e) {
			CLISupport.printException(e);
			shutdown();
			return;
		}

		if (coreCommands.hasOption("device")) {
			try {
				// An index outside the list, such as 2 when two devices exist, throws here and the
				// run shuts down below.
				final Integer deviceIndex = coreCommands.getParsedOptionValue('d');

				deviceClose(mSelectedDevice);
				mSelectedDevice = mAvailableDevices.get(deviceIndex);
				deviceOpen(mSelectedDevice);
			}
			catch (final Exception e) {
				CLISupport.printException(e);
				shutdown();
				return;
			}
		}

		if (mSelectedDevice != null) {
			System.out.println("Selected device: " + mSelectedDevice);

			CLISupport.printSectionSeparator();

			Controller_CLI newController = null;

			try {
				// Empty FX2/FX3 chips get a separate initialization flow with its own options;
				// other vendors go through the regular device options.
				if (mSelectedDevice.getVendorId() == Device.VID_CYPRESS) {
					// Generic FX2/FX3 devices require separate flashing operations.
					if (FX2.PID_EMPTY.contains(mSelectedDevice.getProductId())) {
						newController = new FX2Empty_CLI(mSelectedDevice, coreCommands.hasOption("help"));
					}

					// Checked independently, so if a product ID matched both sets, the FX3
					// controller would win.
					if (FX3.PID_EMPTY.contains(mSelectedDevice.getProductId())) {
						newController = new FX3Empty_CLI(mSelectedDevice, coreCommands.hasOption("help"));
					}

					if (newController != null) {
						final Options initOptions = newController.getInitializationOptions();

						if (coreCommands.hasOption("help")) {
							final HelpFormatter formatter = new HelpFormatter();
							formatter.printHelp(newController.toString(), initOptions);

							CLISupport.printSectionSeparator();
						}

						final CommandLineParser parser = new DefaultParser();
						// Parsed leniently again, so unknown tokens are left in the parsed
						// arguments instead of causing an error.
						final CommandLine initCommands = parser.parse(initOptions, coreCommands.getArgs(), true);

						newController.executeInitialization(initCommands);
					}
				}
				else {
					if (mSelectedDevice.getVendorId() == Device.VID_EVTATOR) {
						if (mSelectedDevice.getProductId() == DVS128.PID) {
							newController = new DVS128_CLI(mSelectedDevice);
						}

						if (mSelectedDevice.getProductId() == DAVIS240.PID) {
							newController = new DAVIS240_CLI(mSelectedDevice);
						}

						// Some devices share a product ID and are told apart by the device type
						// reported for them.
						if ((mSelectedDevice.getProductId() == FX3RedTester.PID)
								&& (mSelectedDevice.getDeviceType() == UsbDevice.USBDeviceType.FX3_RED)) {
							newController = new FX3RedTester_CLI(mSelectedDevice);
						}

						if ((mSelectedDevice.getProductId() == DAVIS.PID)
								&& (mSelectedDevice.getDeviceType() == UsbDevice.USBDeviceType.FX3_RED)) {
							newController = new DAVIS_CLI(mSelectedDevice);
						}

						if (mSelectedDevice.getProductId() == DVXplorer.PID) {
							if (mSelectedDevice.getDeviceType() == UsbDevice.USBDeviceType.FX3_RED) {
								newController = new DVXplorer_CLI(mSelectedDevice);
							}

							if (mSelectedDevice.getDeviceType() == UsbDevice.USBDeviceType.CX3_MIPI) {
								// CX3-based devices share one product ID, so the product string
								// selects the controller.
								if (mSelectedDevice.getProduct().equals(DVXMini.PRODUCT_NAME)) {
									newController = new DVXMini_CLI(mSelectedDevice);
								}

								if (mSelectedDevice.getProduct().equals(DVXMicro.PRODUCT_NAME)) {
									newController = new DVXMicro_CLI(mSelectedDevice);
								}

								if (mSelectedDevice.getProduct().equals(DVXHD.PRODUCT_NAME)) {
									newController = new DVXHD_CLI(mSelectedDevice);
								}

								if (mSelectedDevice.getProduct().equals(Glarus.PRODUCT_NAME)) {
									newController = new Glarus_CLI(mSelectedDevice);
								}
							}
						}
					}
					else if ((mSelectedDevice.getVendorId() == Device.VID_SYNSENSE)
							&& (mSelectedDevice.getProductId() == Klontal.PID)) {
						newController = new Klontal_CLI(mSelectedDevice);
					}

					if (newController != null) {
						final Options deviceOptions = newController.getOptions();

						if (coreCommands.hasOption("help")) {
							final HelpFormatter formatter = new HelpFormatter();
							formatter.printHelp(newController.toString(), deviceOptions);

							CLISupport.printSectionSeparator();
						}

						final CommandLineParser parser = new DefaultParser();
						// Parsed strictly here: an unknown option throws ParseException, which is
						// caught below and ends the run.
						final CommandLine deviceCommands = parser.parse(deviceOptions, coreCommands.getArgs());

						newController.execute(deviceCommands);
					}
				}
			}
			catch (final Exception e) {
				CLISupport.printException(e);
				shutdown();
				return;
			}

			// Reached when a device is selected but no branch above matched its IDs, type or name.
			if (newController == null) {
				System.out.println("The selected device is not supported in this version of Flashy. "
						+ "Please contact evtaTor support to discuss how to proceed. "
						+ "Please include a copy or screenshot of the full output here.");
			}
		}

		// Also reached when no device is attached, so cleanup happens on every normal path.
		shutdown();
	}

	/**
	 * Platform.runLater runs tasks in submission order, so waiting on this empty task means all
	 * earlier queued JavaFX work has run. Only then are the device, libusb and JavaFX released.
	 */
	private static void shutdown() {
		// Ensure all queued JavaFX tasks are finished before shutting down.
		final FutureTask<Object> resetTask = new FutureTask<>(() -> {
			// Nothing.
			return null;
		});

		Platform.runLater(resetTask);

		try {
			// Blocks until the JavaFX thread has run the task; any failure is ignored because the
			// process is ending.
			resetTask.get();
		}
		catch (final Exception e) {
			// Nothing, we are shutting down anyway.
		}

		deviceClose(mSelectedDevice);

		LibUsb.exit(null);

		// Quit JavaFX, which was started explicitly in main.
		Platform.exit();
	}

	/**
	 * On failure it prints a driver and permission hint and ends the process with status 1,
	 * without calling shutdown.
	 */
	private static void deviceOpen(final UsbDevice device) {
		try {
			device.open();
		}
		catch (final IOException e) {
			System.err.printf("Impossible to open device '%s'.\nError: %s\nThis is usually caused by "
					+ "the device not having the WinUSB driver properly installed on Windows or by "
					+ "permission problems on Linux.\nAlso, ensure the device is not currently being used "
					+ "by any other program, such as DV or jAER.\nPlease check the documentation at %s for "
					+ "more details.", device, e, Flashy.USB_DRIVERS_URL);
			System.exit(1);
		}
	}

	/**
	 * Accepts null so callers can close before any device has been selected.
	 */
	private static void deviceClose(final UsbDevice device) {
		if (device == null) {
			return;
		}

		device.close();
	}
}
