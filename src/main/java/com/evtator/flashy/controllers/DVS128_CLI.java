/*
 * Command-line controller for a DVS128 device. Initialization takes only a required serial number
 * and runs the device's initialization tasks. The normal options allow printing info plus at most
 * one of erase, set serial or reset. Unlike the DAVIS controllers, it has no sensor model,
 * firmware, logic, update or color options, and errors are printed through CLISupport instead of
 * being thrown.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.DVS128;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DVS128_CLI extends Controller_CLI {

	private final DVS128 mDevice;

	public DVS128_CLI(final UsbDevice device) {
		mDevice = new DVS128(device);
	}

	@Override
	public String toString() {
		return "DVS128";
	}

	@Override
	public Options getInitializationOptions() {
		final var cliOpts = new Options();

		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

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

		// Commons CLI rejects a command line that names more than one option of a group, so only
		// one of these three actions can be requested per run.
		final var optGroup = new OptionGroup();
		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));
		optGroup.addOption(new Option("s", "serial", true, "Set serial number."));
		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			// Info is outside the group; it is printed before the chosen action and followed by a
			// section separator.
			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			if (cmd.hasOption("erase")) {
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
