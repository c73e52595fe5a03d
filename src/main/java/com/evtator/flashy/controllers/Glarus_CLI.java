/*
 * Drives a Glarus device from the command line in two phases. The initialization phase requires a
 * serial number and accepts an optional board revision; executeInitialization builds the device's
 * initialization task list and runs it with progress output. getOptions builds the runtime option
 * set and, as a side effect, starts echoing error-endpoint messages to standard output. execute
 * first applies an optional private key and info printout, then performs the first grouped action
 * found and returns. Failures are printed rather than rethrown.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.Glarus;
import com.evtator.flashy.devices.GlarusBoardRevision;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class Glarus_CLI extends Controller_CLI {
	/**
	 * The single wrapped device used by every method; the board revision and key set on it carry
	 * over into the tasks it later builds.
	 */
	private final Glarus mDevice;

	public Glarus_CLI(final UsbDevice device) {
		mDevice = new Glarus(device);
	}

	@Override
	public String toString() {
		return "Glarus";
	}

	@Override
	public Options getInitializationOptions() {
		final Options cliOpts = new Options();

		// Because "s" is required, parsing fails without it, which lets executeInitialization read
		// "serial" without a null check.
		cliOpts.addRequiredOption("s", "serial", true, "Serial number.");
		cliOpts.addOption(null, "rev", true, "Board Revision [REVISION_A, REVISION_B].");

		return cliOpts;
	}

	@Override
	public void executeInitialization(final CommandLine cmd) {
		// REVISION_B is the default; any "rev" value that is not a revision-A spelling, such as
		// "revision_b" or "x", leaves it as B.
		GlarusBoardRevision boardRev = GlarusBoardRevision.REVISION_B;

		if (cmd.hasOption("rev")) {
			// Lower-casing makes the match case-insensitive: "Rev A" becomes "rev a" and selects
			// REVISION_A.
			final String revOpt = cmd.getOptionValue("rev").toLowerCase();
			if (revOpt.equals("revision a") || revOpt.equals("revision_a") || revOpt.equals("rev a")
					|| revOpt.equals("rev_a") || revOpt.equals("a")) {
				boardRev = GlarusBoardRevision.REVISION_A;
			}
		}

		System.out.println("Set Board Revision to: " + boardRev);
		System.out.println("Set Serial Number to: " + cmd.getOptionValue("serial"));

		// The revision must be set before initializeDevice so that the task list is built for that
		// revision.
		mDevice.setBoardRevision(boardRev);

		final List<Operations.ProgressTask> tasks;
		try {
			// If building the tasks throws, the error is printed and nothing is run.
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
		// Registered before parsing, so messages the device reports during execute appear on
		// standard output with the prefix.
		mDevice.listenToErrorEndpoint(s -> System.out.println(DEVICE_MESSAGE_PREFIX + s));

		final Options cliOpts = new Options();
		cliOpts.addOption("i", "info", false, "Print device information.");

		final Option authOpt = new Option("a", "auth", true, "Private key for authorized access.");
		authOpt.setType(File.class);
		cliOpts.addOption(authOpt);

		// Firmware: update and device erase.
		final OptionGroup optGroup = new OptionGroup();
		// Without an available update, -u is never defined, so the parser rejects it as an unknown
		// option.
		if (mDevice.isFirmwareUpdateAvailable()) {
			optGroup.addOption(new Option("u", "update", false, "Update device."));
			// "rev" is offered only while an update is available, because it is read only on the
			// update path. It stays outside the group, so it can be given together with -u.
			cliOpts.addOption(new Option(null, "rev", true, "Board Revision [REVISION_A, REVISION_B]."));
		}

		final Option fwOpt = new Option("f", "firmware", true, "Firmware file to upload to ROM.");
		// Typing the option as File makes getParsedOptionValue return a File for firmwareToROM.
		fwOpt.setType(File.class);
		optGroup.addOption(fwOpt);

		optGroup.addOption(new Option("e", "erase", false, "Erase ROM."));
		// Here "s" is a one-off action inside the group, unlike the required "s" in the
		// initialization options.
		optGroup.addOption(new Option("s", "serial", true, "Set serial number."));

		optGroup.addOption(new Option(null, "calibrate-imu", false, "Calibrate IMU."));
		optGroup.addOption(new Option(null, "read-config", false, "Read configuration stored in ROM."));
		optGroup.addOption(new Option(null, "erase-config", false, "Erase configuration stored in ROM."));
		optGroup.addOption(new Option(null, "send-all-logs", false, "Send all log messages."));
		optGroup.addOption(new Option("r", "reset", false, "Reset device."));

		// The group makes these actions mutually exclusive; commons-cli rejects a command line
		// that selects two of them.
		cliOpts.addOptionGroup(optGroup);

		return cliOpts;
	}

	@Override
	public void execute(final CommandLine cmd) {
		try {
			// The key is applied first so that any later action runs with authorized access.
			if (cmd.hasOption("auth")) {
				setPrivateKey(mDevice, cmd.getParsedOptionValue("auth"));
			}

			// Info does not return, so it can be combined with one action.
			if (cmd.hasOption("info")) {
				printInfo(mDevice);
				CLISupport.printSectionSeparator();
			}

			if (cmd.hasOption("update")) {
				System.out.printf("Your device is a %s, running firmware version %d.%n", mDevice,
					mDevice.getFirmwareVersion());

				// Checked again here; if no update is available, only the version line is printed
				// before the method returns.
				if (mDevice.isFirmwareUpdateAvailable()) {
					System.out.printf(
						"Your firmware version is outdated and will be updated to the current version %d.%n",
						mDevice.getFirmwareUpdateVersion());

					GlarusBoardRevision boardRev = GlarusBoardRevision.REVISION_B;

					if (cmd.hasOption("rev")) {
						final String revOpt = cmd.getOptionValue("rev").toLowerCase();
						if (revOpt.equals("revision a") || revOpt.equals("revision_a") || revOpt.equals("rev a")
								|| revOpt.equals("rev_a") || revOpt.equals("a")) {
							boardRev = GlarusBoardRevision.REVISION_A;
						}
					}

					System.out.println("Set Board Revision to: " + boardRev);
					mDevice.setBoardRevision(boardRev);

					final List<Operations.ProgressTask> tasks;
					try {
						tasks = mDevice.updateDevice();
					}
					catch (final Exception e) {
						CLISupport.printException(e);
						return;
					}

					executeTasksWithProgress(tasks, MESSAGE_UPDATE_COMPLETE);
				}

				// Returns whether or not an update ran, so no other action is considered.
				return;
			}

			if (cmd.hasOption("firmware")) {
				firmwareToROM(".img", mDevice, cmd.getParsedOptionValue("firmware"));
				return;
			}

			if (cmd.hasOption("erase")) {
				eraseROM(mDevice);
				return;
			}

			if (cmd.hasOption("serial")) {
				setSerialNumber(mDevice, cmd.getOptionValue("serial"));
				return;
			}

			if (cmd.hasOption("calibrate-imu")) {
				executeTasksWithProgress(mDevice.calibrateImu(), "IMU calibration complete!");
				return;
			}

			if (cmd.hasOption("read-config")) {
				System.out.println(mDevice.readCurrentConfig());
				return;
			}

			if (cmd.hasOption("erase-config")) {
				mDevice.eraseCurrentConfig();
				return;
			}

			if (cmd.hasOption("send-all-logs")) {
				mDevice.sendAllLogs();
				return;
			}

			if (cmd.hasOption("reset")) {
				resetDevice(mDevice);
				return;
			}
		}
		catch (final Exception e) {
			CLISupport.printException(e);
		}
	}
}
