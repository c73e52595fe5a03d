/*
 * Command-line controller for the FX3Red USB tester. Initialization needs no options and runs the
 * device's setup tasks without a serial number. getOptions starts printing the device's
 * error-endpoint messages and builds the option set, offering --update only when a firmware or
 * logic update is available. execute prints information if asked, then performs one grouped action
 * chosen in a fixed order.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.FX3RedTester;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class FX3RedTester_CLI extends Controller_CLI {
	private final FX3RedTester mDevice;

	public FX3RedTester_CLI(UsbDevice device) {
		mDevice = new FX3RedTester(device);
	}

	@Override
	public String toString() {
		return "FX3Red USB Tester";
	}

	@Override
	public Options getInitializationOptions() {
		// Initialization takes no arguments, so the option set is empty.
		return new Options();
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// Try to initialize, with no serial number.
		final List<Operations.ProgressTask> tasks;

		try {
			// Called with null because this device is initialized without a serial number.
			tasks = mDevice.initializeDevice(null);
		} catch (final Exception e) {
			CLISupport.printException(e);

			return;
		}

		executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
	}

	@Override
	public Options getOptions() {
		// From here on, every error-endpoint message is printed to standard output with
		// DEVICE_MESSAGE_PREFIX.
		mDevice.listenToErrorEndpoint((s) -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();

		// --info is outside the group, so it can be combined with any one action.
		cliOpts.addOption("i", "info", false, "Print device information.");

		final OptionGroup optGroup = new OptionGroup();

		// --update is offered only when the device reports a firmware or logic update; otherwise
		// it is not an accepted option.
		if (mDevice.isFirmwareUpdateAvailable() || mDevice.isFPGALogicUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final var fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		final var bitOpt = new Option("g", "logic", true, "Logic bistream file to upload to ROM.");
		bitOpt.setType(File.class);
		optGroup.addOption(bitOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));

		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		// A null short name makes this a long-only option, --usb-test.
		optGroup.addOption(new Option(null, "usb-test", false, "Start USB Transfer Test."));
		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			// Information is printed first, then the else-if chain runs at most one action, with
			// update checked before firmware, logic, erase, reset and USB test.
			if (cmd.hasOption("update")) {
				firmwareAndFPGALogicUpdate(mDevice);
			} else if (cmd.hasOption("firmware")) {
				firmwareToROM(".img", mDevice, cmd.getParsedOptionValue("firmware"));
			} else if (cmd.hasOption("logic")) {
				fpgaLogicToROM(".bit", mDevice, cmd.getParsedOptionValue("logic"));
			} else if (cmd.hasOption("erase")) {
				eraseROM(mDevice);
			} else if (cmd.hasOption("reset")) {
				resetDevice(mDevice);
			} else if (cmd.hasOption("usb-test")) {
				// The USB test yields a single task that writes its output lines to standard
				// output; it is wrapped in a list to reuse the progress runner.
				final Operations.ProgressTask task = mDevice.doUSBTesting(System.out::println);
				executeTasksWithProgress(List.of(task), "USB Testing complete.");
			}
		} catch (final Exception e) {
			// Any failure in info or in the chosen action is printed, not thrown.
			CLISupport.printException(e);
		}
	}
}
