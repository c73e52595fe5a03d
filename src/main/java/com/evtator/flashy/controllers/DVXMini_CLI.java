/*
 * Exposes a DVXplorer Mini camera to the command line through Apache Commons CLI.
 * getInitializationOptions and executeInitialization handle first-time setup, which needs only a
 * serial number. getOptions builds the regular option set, and execute sends the parsed result to
 * the matching device call or inherited Controller_CLI helper. Action options sit in one
 * OptionGroup so only one can be given per run. --auth and --info stay outside that group, so they
 * can be combined with an action.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.CX3;
import com.evtator.flashy.devices.DVXMini;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DVXMini_CLI extends Controller_CLI {
	private final DVXMini mDevice;

	// Take in USB device instance.
	public DVXMini_CLI(final UsbDevice device) {
		// Create device specific class.
		mDevice = new DVXMini(device);
	}

	@Override
	public String toString() {
		return "DVXplorer Mini";
	}

	@Override
	public Options getInitializationOptions() {
		final Options cliOpts = new Options();

		// The option is required, so parsing fails when -s/--serial is missing.
		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		final List<Operations.ProgressTask> tasks;
		try {
			// If building the tasks throws, the exception is printed and no task runs.
			tasks = mDevice.initializeDevice(cmd.getOptionValue("serial"));
		}
		catch (final Exception e) {
			CLISupport.printException(e);
			return;
		}

		executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
	}

	@Override
	public Options getOptions() {
		// Registering the error endpoint listener is a side effect of building options, and it
		// happens on every call of getOptions. Device error messages are then printed with
		// DEVICE_MESSAGE_PREFIX.
		mDevice.listenToErrorEndpoint(s -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		final Option authOpt = new Option("a", "auth", true, "Private key for authorized access.");
		// Typed as File so that getParsedOptionValue in execute returns a File.
		authOpt.setType(File.class);
		cliOpts.addOption(authOpt);

		// Commons CLI rejects a command line that selects more than one option of the same group.
		final OptionGroup optGroup = new OptionGroup();

		// --update is offered only when the device reports an available firmware update.
		if (mDevice.isFirmwareUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final Option fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));

		// These options exist only for firmware at or above the CX3 threshold, so on older
		// firmware the parser rejects them as unknown.
		if (mDevice.getFirmwareVersion() >= CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			// The short name -s is also used by the initialization options; this works because the
			// two Options sets are separate.
			optGroup.addOption(new Option("s", "serial", true, "Set serial number."));
			optGroup.addOption(new Option(null, "calibrate-imu", false, "Calibrate IMU."));
			optGroup.addOption(new Option(null, "read-config", false, "Read configuration stored in ROM."));
			optGroup.addOption(new Option(null, "erase-config", false, "Erase configuration stored in ROM."));
			optGroup.addOption(new Option(null, "send-all-logs", false, "Send all log messages."));
		}

		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			// The key is set first, so the action chosen below runs with it already in place.
			if (cmd.hasOption("auth")) {
				setPrivateKey(mDevice, cmd.getParsedOptionValue("auth"));
			}

			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			// This else-if chain mirrors the option group: at most one action runs, checked in
			// this order.
			if (cmd.hasOption("update")) {
				firmwareUpdate(mDevice);
			}
			else if (cmd.hasOption("firmware")) {
				firmwareToROM(".img", mDevice, cmd.getParsedOptionValue("firmware"));
			}
			else if (cmd.hasOption("erase")) {
				eraseROM(mDevice);
			}
			else if (cmd.hasOption("serial")) {
				setSerialNumber(mDevice, cmd.getOptionValue("serial"));
			}
			else if (cmd.hasOption("calibrate-imu")) {
				executeTasksWithProgress(mDevice.calibrateImu(), "IMU calibration complete!");
			}
			else if (cmd.hasOption("read-config")) {
				System.out.println(mDevice.readCurrentConfig());
			}
			else if (cmd.hasOption("erase-config")) {
				mDevice.eraseCurrentConfig();
			}
			else if (cmd.hasOption("send-all-logs")) {
				mDevice.sendAllLogs();
			}
			else if (cmd.hasOption("reset")) {
				resetDevice(mDevice);
			}
		}
		catch (final Exception e) {
			CLISupport.printException(e);
		}
	}
}
