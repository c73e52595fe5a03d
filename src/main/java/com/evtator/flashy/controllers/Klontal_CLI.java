/*
 * Provides the command-line front end for a Klontal board, which needs no initialization step.
 * getOptions registers an error-endpoint listener that prints device messages with a prefix. It
 * then builds the options: info and auth are independent flags, and the board actions sit in one
 * Commons CLI OptionGroup, so at most one action can be given. execute applies the auth key first,
 * then info, then the single chosen action.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.Klontal;
import com.evtator.flashy.utils.CLISupport;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Defines the low level Command Line interface interaction for the Klontal type of devices.
 */
public class Klontal_CLI extends Controller_CLI {
	private final Klontal mDevice;

	public Klontal_CLI(final UsbDevice device) {
		mDevice = new Klontal(device);
	}

	@Override
	public String toString() {
		return "Klontal MIPI Tester";
	}

	@Override
	public Options getInitializationOptions() {
		// No initialization for this board.
		return (new Options());
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// No initialization for this board.
	}

	@Override
	public Options getOptions() {
		// Registered while the options are built, so device error messages are printed during
		// whatever command runs afterwards.
		mDevice.listenToErrorEndpoint((s) -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		final Option authOpt = new Option("a", "auth", true,
			"Private key for authorized access.");
		authOpt.setType(File.class);
		cliOpts.addOption(authOpt);

		final OptionGroup optGroup = new OptionGroup();

		// The update option is added only when the device reports an available firmware or FPGA
		// logic update; otherwise -u/--update is not a defined option.
		if (mDevice.isFirmwareUpdateAvailable() || mDevice.isFPGALogicUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
		}

		final Option fwOpt = new Option("f", "firmware", true,
			"Firmware file to upload to ROM.");
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		final Option bitOpt = new Option("g", "logic", true,
			"Logic bistream file to upload to ROM.");
		bitOpt.setType(File.class);
		optGroup.addOption(bitOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));

		optGroup.addOption(new Option("s", "serial", true, "Set serial number."));

		// Options with a null short name can only be given by their long form, e.g. --read-config.
		optGroup.addOption(new Option(null, "read-config", false,
			"Read configuration stored in ROM."));
		optGroup.addOption(new Option(null, "erase-config", false,
			"Erase configuration stored in ROM."));
		optGroup.addOption(new Option(null, "send-all-logs", false, "Send all log messages."));

		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		// Adding the group makes its options mutually exclusive, so for example -e together with
		// -r fails at parse time.
		cliOpts.addOptionGroup(optGroup);

		return (cliOpts);
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			// The key is set before any other step, so an authorized action later in the same
			// command can use it.
			if (cmd.hasOption("auth")) {
				// Because the option type is File, getParsedOptionValue returns a File for the
				// given path.
				setPrivateKey(mDevice, cmd.getParsedOptionValue("auth"));
			}

			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			// This else-if chain runs at most one action, checked in the order the options were
			// added to the group.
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
			// Any failure, including a failed auth or info step, skips the remaining steps and is
			// printed instead of being thrown.
			CLISupport.printException(e);
		}
	}
}
