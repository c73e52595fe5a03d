/*
 * Command-line handling for an FX2-based device that has no usable firmware yet. Initialization
 * either uploads a .bix firmware file to RAM, or picks a model-specific controller by name
 * (davis240 or dvs128). In the second case it re-parses the leftover arguments against that
 * controller's own initialization options and hands over to it. The normal options and execute
 * path are not supported and throw.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.CLISupport;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class FX2Empty_CLI extends Controller_CLI {
	private final UsbDevice mDevice;
	private final boolean mPrintHelp;

	public FX2Empty_CLI(UsbDevice device, boolean printHelp) {
		mDevice = device;
		mPrintHelp = printHelp;
	}

	@Override
	public String toString() {
		return "Empty FX2 programming";
	}

	@Override
	public Options getInitializationOptions() {
		final OptionGroup optGroup = new OptionGroup();
		// Both options sit in one OptionGroup, so commons-cli rejects a command line that gives
		// both --initialize and --firmware.
		optGroup.addOption(new Option("i", "initialize", true, "Initialize device."));

		final var fwOpt = new Option("f", "firmware", true, "Firmware file to upload to RAM.");
		// Setting the type to File makes getParsedOptionValue return a File for the firmware path.
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);


		final Options cliOpts = new Options();
		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// A firmware upload takes priority and ends the call, and its errors are printed instead
		// of thrown.
		if (cmd.hasOption("firmware")) {
			try {
				firmwareToRAM(".bix", mDevice, cmd.getParsedOptionValue("firmware"));
			} catch (final Exception e) {
				CLISupport.printException(e);
			}

			return;
		}

		// Names are lower-cased, so "DVS128" matches "dvs128". A missing --initialize yields "",
		// which falls to the default case and the error below.
		final String deviceName = cmd.hasOption("initialize") ? cmd.getOptionValue("initialize").toLowerCase() : "";
		final Controller_CLI newController = switch (deviceName) {
			case "davis240" -> new DAVIS240_CLI(mDevice);
			case "dvs128" -> new DVS128_CLI(mDevice);
			default -> null;
		};

		if (newController == null) {
			CLISupport.printError("Invalid device type name passed to --initialize, valid values are: " + List.of("davis240", "dvs128"));
			return;
		}

		try {
			final Options initOptions = newController.getInitializationOptions();

			// With help enabled, the chosen controller's option help is printed before its options
			// are parsed.
			if (mPrintHelp) {
				final HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(newController.toString(), initOptions);
				CLISupport.printSectionSeparator();
			}

			// Parse the remaining command line arguments with the new controller's options.
			final CommandLineParser parser = new DefaultParser();
			// getArgs() holds the arguments the first parse left over, and they are parsed again
			// against the chosen controller's options.
			final CommandLine initCommands = parser.parse(initOptions, cmd.getArgs());

			newController.executeInitialization(initCommands);
		} catch (final Exception e) {
			CLISupport.printException(e);
		}
	}

	@Override
	public Options getOptions() {
		// Only the initialization path exists for an empty device, so the regular option set is
		// unsupported.
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(CommandLine cmd) {
		throw new UnsupportedOperationException();
	}
}
