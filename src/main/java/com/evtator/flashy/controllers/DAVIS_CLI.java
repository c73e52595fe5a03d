/*
 * Command-line controller for a DAVIS device. It follows the same two phases as DAVIS240_CLI, but
 * adds a color flag at initialization and a color filter write among the update actions.
 * executeInitialization maps the model text, sets the model and color flag on the device, then
 * runs the returned initialization tasks. getOptions also attaches a listener that prints device
 * error-endpoint messages with DEVICE_MESSAGE_PREFIX. Since that listener is attached only there,
 * getOptions has to run before execute for those messages to show during an action.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.ColorFilter;
import com.evtator.flashy.devices.DAVIS;
import com.evtator.flashy.devices.DavisSensorModel;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DAVIS_CLI extends Controller_CLI {

	private final DAVIS mDevice;

	public DAVIS_CLI(final UsbDevice device) {
		mDevice = new DAVIS(device);
	}

	@Override
	public String toString() {
		return "DAVIS";
	}

	@Override
	public Options getInitializationOptions() {
		final var cliOpts = new Options();

		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");
		cliOpts.addOption("m", "model", true, "Sensor model: " + DAVIS.availableSensorModels());
		// Here "color" is a flag without a value, unlike the "c" option in getOptions, which takes
		// a ColorFilter name.
		cliOpts.addOption("c", "color", false, "Color sensor.");

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// The default is DAVIS346. After lowercasing, "davis240c" and "davis240" both select
		// DAVIS240C and "cdavis" selects CDAVIS, so "-m DAVIS240" gives DAVIS240C and any other
		// text keeps DAVIS346.
		DavisSensorModel sensorModel = DavisSensorModel.DAVIS346;

		if (cmd.hasOption("model")) {
			final String sensorOpt = cmd.getOptionValue("model").toLowerCase();

			if (sensorOpt.equals("davis240c") || sensorOpt.equals("davis240")) {
				sensorModel = DavisSensorModel.DAVIS240C;
			}
			else if (sensorOpt.equals("cdavis")) {
				sensorModel = DavisSensorModel.CDAVIS;
			}
		}

		System.out.println("Set sensor model to: " + sensorModel);
		System.out.println("Set color sensor to: " + cmd.hasOption("color"));
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		mDevice.setSensorModel(sensorModel);
		// The model and the color flag are both stored on the device before initializeDevice runs,
		// so initialization sees the requested values.
		mDevice.setColorSensor(cmd.hasOption("color"));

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
		// Display any USB Endpoint1 messages during updates.
		mDevice.listenToErrorEndpoint(s -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final var cliOpts = new Options();

		cliOpts.addOption("i", "info", false, "Print device information.");

		// Either or functionality between firmware and logic upload actions.
		final var optGroup = new OptionGroup();

		// This option is offered only when an update is available; otherwise "-u" is an
		// unrecognized option.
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
		// This "c" takes a value and sits in the exclusive group, so a color filter write cannot
		// be combined with another ROM action in one run.
		optGroup.addOption(new Option("c", "color", true,
			"Set color filter value: " + EnumSet.allOf(ColorFilter.class)));
		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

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

			if (cmd.hasOption("update")) {
				firmwareAndFPGALogicUpdate(mDevice);
			}
			else if (cmd.hasOption("firmware")) {
				// DAVIS passes ".img" for firmware and ".bit" for logic, where DAVIS240_CLI passes
				// ".iic" and ".xsvf"; getParsedOptionValue yields a File because of setType above.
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
			else if (cmd.hasOption("color")) {
				// The option text is converted by ColorFilter.getTypeByName, and the resulting
				// tasks run with their own success message instead of MESSAGE_INIT_COMPLETE.
				final List<Operations.ProgressTask> tasks = mDevice
					.colorFilterToROM(ColorFilter.getTypeByName(cmd.getOptionValue("color")));
				executeTasksWithProgress(tasks, "Color filter written successfully!");
			}
			else if (cmd.hasOption("reset")) {
				resetDevice(mDevice);
			}
		}
		catch (final Exception e) {
			// Any failure, including a ParseException from getParsedOptionValue, is printed and
			// ends the call.
			CLISupport.printException(e);
		}
	}

}
