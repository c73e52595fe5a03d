/*
 * Command-line controller for a DVXplorer camera built on Apache Commons CLI. Initialization takes
 * a required serial number and an optional --lite flag, and applies the variant to the device
 * before building the initialization tasks. The regular option set adds FPGA logic bitstream
 * upload and inverted-axis IMU calibration to firmware, erase, serial and reset. Those action
 * options are mutually exclusive in one OptionGroup. execute applies --auth and --info first, then
 * runs the single chosen action, and prints any exception instead of passing it on.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.DVXplorer;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DVXplorer_CLI extends Controller_CLI {
	private final DVXplorer mDevice;

	// Take in USB device instance.
	public DVXplorer_CLI(final UsbDevice device) {
		// Create device specific class.
		mDevice = new DVXplorer(device);
	}

	@Override
	public String toString() {
		return "DVXplorer";
	}

	@Override
	public Options getInitializationOptions() {
		final Options cliOpts = new Options();

		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");
		// --lite has no short name and takes no argument; its presence alone selects the Lite
		// variant.
		cliOpts.addOption(null, "lite", false, "DVXplorer Lite variant.");

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		System.out.println("Set Lite variant to: " + cmd.hasOption("lite"));
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		// The variant is applied before initializeDevice is called: true when the flag is present,
		// false when it is absent.
		mDevice.setLiteVariant(cmd.hasOption("lite"));

		final List<Operations.ProgressTask> tasks;
		try {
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
		// Every call of getOptions registers a listener that prints device error messages with
		// DEVICE_MESSAGE_PREFIX.
		mDevice.listenToErrorEndpoint(s -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		final Option authOpt = new Option("a", "auth", true, "Private key for authorized access.");
		authOpt.setType(File.class);
		cliOpts.addOption(authOpt);

		final OptionGroup optGroup = new OptionGroup();

		// --update is offered when either a firmware or an FPGA logic update is available; execute
		// then runs the combined update for both.
		if (mDevice.isFirmwareUpdateAvailable() || mDevice.isFPGALogicUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final Option fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		// Typed as File so that execute receives a File, which it passes on with .bit as the file
		// extension.
		final Option bitOpt = new Option("g", "logic", true, "Logic bistream file to upload to ROM.");
		bitOpt.setType(File.class);
		optGroup.addOption(bitOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));
		// Unlike the Mini controller, --serial is always offered here, with no firmware version
		// check.
		optGroup.addOption(new Option("s", "serial", true, "Set serial number."));

		// The IMU calibration options appear only from DVXplorer.FIRMWARE_VERSION_IMU_CALIBRATION
		// on, so the parser rejects them on older firmware.
		if (mDevice.getFirmwareVersion() >= DVXplorer.FIRMWARE_VERSION_IMU_CALIBRATION) {
			optGroup.addOption(new Option(null, "calibrate-imu", false, "Calibrate IMU."));
			optGroup.addOption(new Option(null, "calibrate-imu-inverted", false, "Calibrate IMU (inverted axis)."));
		}

		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			// The private key is set before any action, so the action chosen below runs with it
			// already in place.
			if (cmd.hasOption("auth")) {
				setPrivateKey(mDevice, cmd.getParsedOptionValue("auth"));
			}

			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			// The else-if order matches the exclusive group, so at most one action runs.
			if (cmd.hasOption("update")) {
				firmwareAndFPGALogicUpdate(mDevice);
			}
			else if (cmd.hasOption("firmware")) {
				firmwareToROM(".img", mDevice, cmd.getParsedOptionValue("firmware"));
			}
			else if (cmd.hasOption("logic")) {
				fpgaLogicToROM(".bit", mDevice, cmd.getParsedOptionValue("logic"));
			}
			else if (cmd.hasOption("erase")) {
				eraseROM(mDevice);
			}
			else if (cmd.hasOption("serial")) {
				setSerialNumber(mDevice, cmd.getOptionValue("serial"));
			}
			else if (cmd.hasOption("calibrate-imu")) {
				// Passing false selects the normal axis orientation; the inverted option below
				// passes true to the same call.
				executeTasksWithProgress(mDevice.calibrateImu(false), "IMU calibration complete!");
			}
			else if (cmd.hasOption("calibrate-imu-inverted")) {
				executeTasksWithProgress(mDevice.calibrateImu(true), "IMU calibration complete!");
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
