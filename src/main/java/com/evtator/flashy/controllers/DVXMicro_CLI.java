/*
 * Drives a DVXplorer Micro from the command line with Apache Commons CLI. Initialization needs a
 * serial number and accepts an IMU name, which is set on the device before initializeDevice builds
 * the task list. getOptions shapes the option set from what the device reports: update appears
 * only when a firmware update is available, and serial, calibration, configuration and log options
 * appear only from CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP on. execute applies auth and
 * info first, then at most one operation from the exclusive group.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.CX3;
import com.evtator.flashy.devices.DVXMicro;
import com.evtator.flashy.devices.ImuModel;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DVXMicro_CLI extends Controller_CLI {

	private final DVXMicro mDevice;

	public DVXMicro_CLI(UsbDevice device) {
		this.mDevice = new DVXMicro(device);
	}

	@Override
	public String toString() {
		return "DVXplorer Micro";
	}

	@Override
	public Options getInitializationOptions() {
		final Options cliOpts = new Options();

		// The serial option is required here, so parsing fails when it is missing and
		// executeInitialization always has a value to pass on.
		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");
		cliOpts.addOption(null, "imu", true, "IMU variant [BMI160, BMI270].");

		return (cliOpts);
	}

	@Override
	public void executeInitialization(CommandLine cmd) {
		// BMI160 stays selected unless one of the four spellings below matches, so unknown values
		// such as "bmi160x" silently keep it.
		ImuModel imuModel = ImuModel.BOSCH_BMI_160;

		if (cmd.hasOption("imu")) {
			// Matching runs on the lowercased value: "Bosch_BMI270" becomes "bosch_bmi270" and
			// selects BMI270, while "bmi 270" matches nothing and keeps BMI160.
			final String imuOpt = cmd.getOptionValue("imu").toLowerCase();

			if (imuOpt.equals("bosch bmi270") || imuOpt.equals("bosch_bmi270") || imuOpt.equals("bmi270")
					|| imuOpt.equals("270")) {
				imuModel = ImuModel.BOSCH_BMI_270;
			}
		}

		System.out.println("Set IMU variant to: " + imuModel);
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		// The model goes to the device before initializeDevice, so it is in place when the task
		// list is built.
		mDevice.setImuModel(imuModel);

		final List<ProgressTask> tasks;
		try {
			tasks = mDevice.initializeDevice(cmd.getOptionValue("serial"));
		}
		catch (Exception e) {
			CLISupport.printException(e);

			// Returning avoids running a task list that was never built.
			return;
		}

		executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
	}

	@Override
	public Options getOptions() {
		// Because registration happens while options are built, device messages printed with the
		// prefix can interleave with the output of any operation run later.
		mDevice.listenToErrorEndpoint((s) -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		final Option authOpt = new Option("a", "auth", true, "Private key for authorized access.");
		// The File type makes getParsedOptionValue return a File for the key path.
		authOpt.setType(File.class);
		cliOpts.addOption(authOpt);

		// The group makes its options mutually exclusive, so the parser refuses, for example,
		// --firmware together with --erase.
		final OptionGroup optGroup = new OptionGroup();

		if (mDevice.isFirmwareUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final Option fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));

		// Older firmware never gets these options, so naming one of them fails at parse time.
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
				// The key is applied first, so the info and grouped operations below run after it
				// has been set.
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
			// Errors, including a ParseException from a parsed option value, are printed, and
			// execute returns normally.
			CLISupport.printException(e);
		}
	}

}
