/*
 * Drives a DVXplorer HD from the command line with Apache Commons CLI. Initialization takes a
 * required serial number and an optional IMU name, sets the IMU model on the device, then runs the
 * tasks returned by initializeDevice. For normal use, getOptions builds the option set from the
 * device's own state. It offers update only when one is available, and offers serial, IMU and
 * configuration options only on firmware at or above
 * CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP. execute then applies the auth and info options
 * before at most one grouped operation.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.CX3;
import com.evtator.flashy.devices.DVXHD;
import com.evtator.flashy.devices.ImuModel;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DVXHD_CLI extends Controller_CLI {

	private final DVXHD mDevice;

	public DVXHD_CLI(UsbDevice device) {
		this.mDevice = new DVXHD(device);
	}

	@Override
	public String toString() {
		return "DVXplorer HD";
	}

	@Override
	public Options getInitializationOptions() {
		final Options cliOpts = new Options();

		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");
		cliOpts.addOption(null, "imu", true, "IMU variant [BMI160, BMI270].");

		return (cliOpts);
	}

	@Override
	public void executeInitialization(CommandLine cmd) {
		// BMI160 is kept both when --imu is absent and for any value not matched below, so a
		// misspelt name falls back without warning.
		ImuModel imuModel = ImuModel.BOSCH_BMI_160;

		if (cmd.hasOption("imu")) {
			// Lowercasing makes the match case-insensitive: "BMI270" becomes "bmi270" and selects
			// BMI270, while "Bosch-BMI270" matches none of the four spellings and stays BMI160.
			final String imuOpt = cmd.getOptionValue("imu").toLowerCase();

			if (imuOpt.equals("bosch bmi270") || imuOpt.equals("bosch_bmi270") || imuOpt.equals("bmi270")
					|| imuOpt.equals("270")) {
				imuModel = ImuModel.BOSCH_BMI_270;
			}
		}

		System.out.println("Set IMU variant to: " + imuModel);
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		// The model is set before initializeDevice is called, so it is already in place when the
		// task list is built.
		mDevice.setImuModel(imuModel);

		final List<ProgressTask> tasks;
		try {
			tasks = mDevice.initializeDevice(cmd.getOptionValue("serial"));
		}
		catch (Exception e) {
			CLISupport.printException(e);

			return;
		}

		executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
	}

	@Override
	public Options getOptions() {
		// The listener is registered while the options are built, so prefixed device messages are
		// printed during whichever operation execute runs later.
		mDevice.listenToErrorEndpoint((s) -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		final Option authOpt = new Option("a", "auth", true, "Private key for authorized access.");
		// With its type set to File, getParsedOptionValue in execute returns a File for the key
		// path.
		authOpt.setType(File.class);
		cliOpts.addOption(authOpt);

		// Options in one group are mutually exclusive, so the parser rejects a command line that
		// names two of them, such as --erase together with --reset.
		final OptionGroup optGroup = new OptionGroup();

		if (mDevice.isFirmwareUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final Option fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));

		// On older firmware these options are never added, so naming any of them fails at parse
		// time.
		if (mDevice.getFirmwareVersion() >= CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			optGroup.addOption(new Option("s", "serial", true, "Set serial number."));
			optGroup.addOption(new Option(null, "calibrate-imu", false, "Calibrate IMU."));
			optGroup.addOption(new Option(null, "read-config", false, "Read configuration stored in ROM."));
			optGroup.addOption(new Option(null, "erase-config", false, "Erase configuration stored in ROM."));
			optGroup.addOption(new Option(null, "send-all-logs", false, "Send all log messages."));
		}

		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		cliOpts.addOptionGroup(optGroup);

		return (cliOpts);
	}

	@Override
	public void execute(CommandLine cmd) {
		try {
			// Handle authentication.
			if (cmd.hasOption("auth")) {
				// The key is set before anything else, so the info and grouped operations below
				// run with it already applied.
				setPrivateKey(mDevice, cmd.getParsedOptionValue("auth"));
			}

			// Handle basic operations: printing info.
			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			// Handle firmware upgrades and other device operations.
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
		catch (Exception e) {
			// Any failure, including a ParseException from a parsed option value, is printed, and
			// execute returns normally.
			CLISupport.printException(e);
		}
	}

}
