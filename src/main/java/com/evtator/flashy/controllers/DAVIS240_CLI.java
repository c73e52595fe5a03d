/*
 * Drives a DAVIS240 device from the command line in two phases. In the first,
 * getInitializationOptions and executeInitialization pick a sensor model and serial number and run
 * the initialization tasks. In the second, getOptions and execute offer device info, update, ROM
 * writes, erase, serial change and reset. Both phases act on the one DAVIS240 that the constructor
 * wraps around the given UsbDevice. Errors in either phase are printed through CLISupport instead
 * of being thrown, so a failure ends that call quietly for the caller.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.DAVIS240;
import com.evtator.flashy.devices.DavisSensorModel;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DAVIS240_CLI extends Controller_CLI {

	private final DAVIS240 mDevice;

	public DAVIS240_CLI(final UsbDevice device) {
		mDevice = new DAVIS240(device);
	}

	@Override
	public String toString() {
		return "DAVIS240";
	}

	@Override
	public Options getInitializationOptions() {
		final var cliOpts = new Options();

		// "serial" is required here, so Commons CLI parsing fails when it is absent; the same
		// short name "s" appears again in getOptions, but that is a separate Options set.
		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");
		cliOpts.addOption("m", "model", true, "Sensor model: " + DAVIS240.availableSensorModels());

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// Missing or unknown model text leaves DAVIS240C. Matching ignores case: "-m DAVIS240B" is
		// lowercased to "davis240b" and selects DAVIS240B, while "davis240x" silently stays
		// DAVIS240C.
		DavisSensorModel sensorModel = DavisSensorModel.DAVIS240C;

		if (cmd.hasOption("model")) {
			final String sensorOpt = cmd.getOptionValue("model").toLowerCase();

			if (sensorOpt.equals("davis240a")) {
				sensorModel = DavisSensorModel.DAVIS240A;
			}
			else if (sensorOpt.equals("davis240b")) {
				sensorModel = DavisSensorModel.DAVIS240B;
			}
		}

		System.out.println("Set sensor model to: " + sensorModel);
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		// The model is stored on the device before initializeDevice is called, so that call runs
		// with the chosen model and not with whatever the device held before.
		mDevice.setSensorModel(sensorModel);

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
		final var cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		// Either or functionality between firmware and logic upload actions.
		final var optGroup = new OptionGroup();
		// The update option is registered only when the device reports an available firmware or
		// logic update; otherwise the parser rejects "-u" as an unrecognized option.
		if (mDevice.isFirmwareUpdateAvailable() || mDevice.isFPGALogicUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final Option fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		final Option bitOpt = new Option("g", "logic", true, "Logic bistream file to upload to ROM.");
		bitOpt.setType(File.class);
		optGroup.addOption(bitOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));
		optGroup.addOption(new Option("s", "serial", true, "Set serial number."));
		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			// Info sits outside the option group, so it can be combined with one group action and
			// is always printed before it.
			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			// The group admits at most one of these options, so one branch or none runs. The
			// ".iic" and ".xsvf" strings are the extensions passed for this device, where
			// DAVIS_CLI passes ".img" and ".bit".
			if (cmd.hasOption("update")) {
				firmwareAndFPGALogicUpdate(mDevice);
			}
			else if (cmd.hasOption("firmware")) {
				firmwareToROM(".iic", mDevice, cmd.getParsedOptionValue("firmware"));
			}
			else if (cmd.hasOption("logic")) {
				fpgaLogicToROM(".xsvf", mDevice, cmd.getParsedOptionValue("logic"));
			}
			else if (cmd.hasOption("erase")) {
				eraseROM(mDevice);
			}
			else if (cmd.hasOption("serial")) {
				setSerialNumber(mDevice, cmd.getOptionValue("serial"));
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
