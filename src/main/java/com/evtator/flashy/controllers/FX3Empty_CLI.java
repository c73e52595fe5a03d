/*
 * Command-line handling for an FX3-based device that has no usable firmware yet. Initialization
 * either uploads an .img firmware file to RAM, or picks a model-specific controller by name,
 * accepting several spellings per model. It then re-parses the leftover arguments against that
 * controller's initialization options and delegates to it. The normal options and execute path are
 * unsupported and throw.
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

public class FX3Empty_CLI extends Controller_CLI {
	private final UsbDevice mDevice;
	private final boolean mPrintHelp;

	public FX3Empty_CLI(UsbDevice device, boolean printHelp) {
		mDevice = device;
		mPrintHelp = printHelp;
	}

	@Override
	public String toString() {
		return "Empty FX3 programming";
	}

	@Override
	public Options getInitializationOptions() {
		final OptionGroup optGroup = new OptionGroup();
		// Grouped with --firmware, so commons-cli rejects a command line that uses both.
		optGroup.addOption(new Option("i", "initialize", true, "Initialize device."));

		final var fwOpt = new Option("f", "firmware", true, "Firmware file to upload to RAM.");
		// With the File type set, getParsedOptionValue returns a File for the firmware path.
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);


		final Options cliOpts = new Options();
		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// A RAM upload takes priority and ends the call; any failure is printed rather than
		// thrown.
		if (cmd.hasOption("firmware")) {
			try {
				firmwareToRAM(".img", mDevice, cmd.getParsedOptionValue("firmware"));
			} catch (final Exception e) {
				CLISupport.printException(e);
			}

			return;
		}

		// Lower-casing lets "DVXplorer_Mini" match "dvxplorer_mini". Without --initialize the name
		// is "", which reaches the default case and the error below.
		final String deviceName = cmd.hasOption("initialize") ? cmd.getOptionValue("initialize").toLowerCase() : "";
		final Controller_CLI newController = switch (deviceName) {
			case "davis" -> new DAVIS_CLI(mDevice);
			// Each model takes several aliases, such as the full name with a space, the same name
			// with an underscore, and a short dvx form.
			case "dvxplorer", "dvx" -> new DVXplorer_CLI(mDevice);
			case "dvxplorer micro", "dvxplorer_micro", "dvx_micro" -> new DVXMicro_CLI(mDevice);
			case "dvxplorer hd", "dvxplorer_hd", "dvx_hd" -> new DVXHD_CLI(mDevice);
			case "dvxplorer mini", "dvxplorer_mini", "dvx_mini" -> new DVXMini_CLI(mDevice);
			case "fx3red usb tester", "fx3red_usb_tester", "fx3red_tester" -> new FX3RedTester_CLI(mDevice);
			default -> null;
		};

		if (newController == null) {
			// The error lists one name per model, in the underscore form, although the switch
			// accepts the other aliases too.
			CLISupport.printError("Invalid device type name passed to --initialize, valid values are: "
				+ List.of("davis", "dvxplorer", "dvxplorer_micro", "dvxplorer_hd", "dvxplorer_mini", "fx3red_usb_tester"));
			return;
		}

		try {
			final Options initOptions = newController.getInitializationOptions();

			// With help enabled, the chosen controller's options are printed before parsing.
			if (mPrintHelp) {
				final HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(newController.toString(), initOptions);
				CLISupport.printSectionSeparator();
			}

			// Parse the remaining command line arguments with the new controller's options.
			final CommandLineParser parser = new DefaultParser();
			// The arguments left over from the first parse are parsed again, this time against the
			// chosen controller's options.
			final CommandLine initCommands = parser.parse(initOptions, cmd.getArgs());

			newController.executeInitialization(initCommands);
		} catch (final Exception e) {
			CLISupport.printException(e);
		}
	}

	@Override
	public Options getOptions() {
		// An empty device supports only the initialization path.
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(CommandLine cmd) {
		throw new UnsupportedOperationException();
	}
}
