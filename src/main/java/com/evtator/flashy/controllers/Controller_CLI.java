/*
 * Abstract base for command line controllers: subclasses supply the options and the execution for
 * initialization and for their normal command. The protected helpers check an input file, map it
 * into memory and ask a device for a list of progress tasks. They then hand that list to
 * executeTasksWithProgress, which chains the tasks on the JavaFX application thread, prints a text
 * progress bar through the shared mProgress property and blocks until the last task ends. Errors
 * from file checks, task creation or task execution are printed through CLISupport instead of
 * being thrown to the caller.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.AuthenticatedFlash.DeviceWithAuthFlash;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.FPGADevice;
import com.evtator.flashy.devices.FX2;
import com.evtator.flashy.devices.FX3;
import com.evtator.flashy.utils.CLISupport;
import com.evtator.flashy.utils.Files;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.ListIterator;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Base for command line controllers: provides the command line options of a module, executes them,
 * and runs device tasks while printing their progress to the console.
 *
 */

public abstract class Controller_CLI {

    protected static final String MESSAGE_INIT_COMPLETE = "Completed device initialization. Please unplug your device, it is then ready for use.";
    /**
     * Printed as the success message of the final task by both update helpers.
     */
    protected static final String MESSAGE_UPDATE_COMPLETE = "Update successful! Please unplug your device for the update to take effect.";

    protected static final String DEVICE_MESSAGE_PREFIX = "=== DEVICE MSG: ";

    /**
     * Every task of a run writes its formatted status line here, and the listener added in
     * executeTasksWithProgress prints each change. A change listener only fires when the new
     * string differs from the old one, so identical consecutive lines are printed once.
     */
    private final StringProperty mProgress = new SimpleStringProperty();

    /**
     * Returns the CLI options available for device initialization.
     *
     */
    public abstract Options getInitializationOptions();

    /**
     * Executes the device initialization as specified in the given
     * {@link org.apache.commons.cli.CommandLine}.
     *
     */
    public abstract void executeInitialization(CommandLine cmd);

    /**
     * Returns the CLI options available for this module, as
     * {@link org.apache.commons.cli.Option}s.
     *
     */
    public abstract Options getOptions();

    /**
     * Executes behavior when specified in CLI {@link org.apache.commons.cli.CommandLine}.
     *
     */
    public abstract void execute(CommandLine cmd);

    /**
     * Executes a list of tasks with progress messages
     *
     */
    protected void executeTasksWithProgress(final List<ProgressTask> tasks, final String messageOnSuccess) {
        // Prints every new status line written into mProgress by the task listeners below.
        mProgress.addListener((_, _, nv) -> System.out.println(nv));

        ListIterator<ProgressTask> tasksIterator = tasks.listIterator();

        while (tasksIterator.hasNext()) {
            final var task = tasksIterator.next();

            task.titleProperty()
                    .addListener((_, _, nv) -> {
                        // Maps progress onto a 20 character bar, for example 0.37 * 20 = 7.4,
                        // which gives 7 '#' and 13 spaces. The clamp keeps the bar within 0 to 20
                        // for negative or above-one progress values.
                        int done = Math.clamp((int) (task.getProgress() * 20), 0, 20);

                        mProgress.set(String.format("%s [%s%s] - %s",
                                nv,
                                "#".repeat(done),
                                " ".repeat(20 - done),
                                task.getMessage()));

                    });

            // Same line format as the title listener, but uses the new message together with the
            // task's current title.
            task.messageProperty()
                    .addListener((_, _, nv) -> {
                        int done = Math.clamp((int) (task.getProgress() * 20), 0, 20);

                        mProgress.set(String.format("%s [%s%s] - %s",
                                task.getTitle(),
                                "#".repeat(done),
                                " ".repeat(20 - done),
                                nv));

                    });

            // Uses the new progress value directly, because the task's getter may not yet report
            // it while this listener runs.
            task.progressProperty()
                    .addListener((_, _, nv) -> {
                        int done = Math.clamp((int) (nv.doubleValue() * 20), 0, 20);

                        mProgress.set(String.format("%s [%s%s] - %s",
                                task.getTitle(),
                                "#".repeat(done),
                                " ".repeat(20 - done),
                                task.getMessage()));

                    });

            // Peeks at the following task so this one can start it, which makes the tasks run
            // strictly one after another.
            if (tasksIterator.hasNext()) {
                final var nextTask = tasksIterator.next();
                tasksIterator.previous(); // Step back so the loop visits nextTask.

                // On success the next task is queued to run on the JavaFX application thread.
                task.setOnSucceeded(_ -> Platform.runLater(nextTask));
                // A failure cancels the next task. Its own onCancelled handler then cancels the
                // task after it, so cancellation reaches the last task and the wait below can
                // return.
                task.setOnFailed(c -> Platform.runLater(() -> {
                    nextTask.cancel();
                    CLISupport.printException(c);
                }));
                // Passes cancellation down the chain for the same reason.
                task.setOnCancelled(_ -> nextTask.cancel());
            }
            else {
                // Only the last task prints the caller's success message. It has no onCancelled
                // handler, since nothing follows it.
                task.setOnSucceeded(_ -> Platform.runLater(() -> System.out.println(messageOnSuccess)));
                task.setOnFailed(c -> Platform.runLater(() -> CLISupport.printException(c)));
            }
        }

        // With an empty list nothing is started and nothing is awaited.
        if (!tasks.isEmpty()) {
            // Start!
            Platform.runLater(tasks.getFirst());

            // Wait until last thread is done
            try {
                // Blocks the calling thread until the last task ends, so the caller must not be
                // the JavaFX application thread, or the queued tasks could never run. Exceptions
                // from failure, cancellation or interruption are ignored here because the handlers
                // above already report failures.
                tasks.getLast().get();
            }
            catch (final Exception _) {
            }
        }
    }

    /**
     * Updates the firmware of the given {@link Device} with progress, if a newer
     * firmware version is available.
     *
     */
    protected void firmwareUpdate(Device device) {
        // Prints the device using its string form.
        System.out.printf("Your device is a %s, running firmware version %d.%n", device, device.getFirmwareVersion());

        // Requirements
        if (device.isFirmwareUpdateAvailable()) {
            System.out.printf("Your firmware version is outdated and will be updated to the current version %d.%n", device.getFirmwareUpdateVersion());

            // Update
            List<ProgressTask> tasks;
            // If the device cannot build its update tasks, the error is printed and nothing is
            // run.
            try {
                tasks = device.updateDevice();
            }
            catch (final Exception e) {
                CLISupport.printException(e);
                return;
            }

            executeTasksWithProgress(tasks, MESSAGE_UPDATE_COMPLETE);
        }
    }

    /**
     * Updates the firmware and FPGA logic of the given {@link Device} with progress, if
     * a newer version of either is available.
     *
     */
    protected <T extends Device & FPGADevice> void firmwareAndFPGALogicUpdate(T device) {
        // The logic version is shown as version.revision, for example 2.5.
        System.out.printf("Your device is a %s, running firmware version %d and logic version %d.%d.%n", device, device.getFirmwareVersion(), device.getFPGALogicVersion(), device.getFPGALogicRevision());

        // Requirements
        if (device.isFirmwareUpdateAvailable()) {
            System.out.printf("Your firmware version is outdated and will be updated to the current version %d.%n", device.getFirmwareUpdateVersion());
        }

        if (device.isFPGALogicUpdateAvailable()) {
            System.out.printf("Your FPGA logic version is outdated and will be updated to the current version %d.%d.%n", device.getFPGALogicUpdateVersion(),
                    device.getFPGALogicUpdateRevision());
        }

        // Update
        if (device.isFirmwareUpdateAvailable() || device.isFPGALogicUpdateAvailable()) {
            // One updateDevice call supplies the tasks whenever either the firmware or the FPGA
            // logic has an update available.
            List<ProgressTask> tasks;
            try {
                tasks = device.updateDevice();
            }
            catch (final Exception e) {
                CLISupport.printException(e);
                return;
            }

            executeTasksWithProgress(tasks, MESSAGE_UPDATE_COMPLETE);
        }

    }

    /**
     * <p>
     * Sets this device private key.
     * </p>
     *
     * @param privKey
     *         DER file with private key to use for authentication with this device.
     */
    protected void setPrivateKey(final DeviceWithAuthFlash device, final File privKey) {
        // User canceled file browsing
        if (privKey == null) {
            // A null file means no file was chosen. Only an error is printed, and the device key
            // is left unchanged.
            CLISupport.printError("No private key file selected!");
        }

        // Basic sanity checks for private key file.
        else if (!Files.checkReadPermissions(privKey) || !Files.checkExtensions(privKey, List.of("*.der"))) {
            // The key is passed on only if it is readable and matches the "*.der" pattern.
            CLISupport.printError("Private key file invalid (no read permissions or wrong extension)!");
        }

        // All good, set it!
        else {
            device.setPrivateKey(privKey);
        }
    }

    /**
     * Uploads a firmware file to the device's RAM after the same null, permission and extension
     * checks used by the ROM helpers. The extension chooses between the FX3 and FX2 upload task.
     */
    protected void firmwareToRAM(final String firmwareExtension, final UsbDevice device, final File firmware) {
        // User cancellation
        if (firmware == null) {
            CLISupport.printError("No RAM firmware file selected!");
        }
        // Basic sanity checks for firmware file.
        else if (!Files.checkReadPermissions(firmware) || !Files.checkExtensions(firmware, List.of("*" + firmwareExtension))) {
            CLISupport.printError("RAM firmware file invalid (no read permissions or wrong extension)!");
        }
        else {
            // All good, start flashing process. Create FX3 or FX2 tasks as needed.
            try (RandomAccessFile fwFile = new RandomAccessFile(firmware, "r"); FileChannel fwInChannel = fwFile.getChannel()) {
                // Maps the whole file read-only. Tasks use this buffer while the try block is
                // still open, because executeTasksWithProgress blocks until they finish.
                final var buf = fwInChannel.map(FileChannel.MapMode.READ_ONLY, 0, fwInChannel.size());

                // Force load into memory and wait for load to complete.
                buf.load();

                List<ProgressTask> tasks;
                // Chooses by case-insensitive extension: ".IMG" selects the FX3 task, and any
                // other extension such as ".hex" selects the FX2 task.
                if (firmwareExtension.equalsIgnoreCase(".img")) {
                    tasks = List.of(new FX3.FirmwareToRAMTask(device, buf));
                }
                else {
                    tasks = List.of(new FX2.FirmwareToRAMTask(device, buf));
                }

                executeTasksWithProgress(tasks, "Firmware uploaded successfully!");
            }
            catch (final Exception e) {
                CLISupport.printException(e);
            }
        }
    }

    /**
     * Writes a firmware file to the device's ROM, using the tasks the device builds from the
     * mapped file contents.
     */
    protected void firmwareToROM(final String firmwareExtension, final Device device, final File firmware) {
        // User cancellation
        if (firmware == null) {
            CLISupport.printError("No firmware file selected!");
        }
        // Basic sanity checks for firmware file.
        else if (!Files.checkReadPermissions(firmware) || !Files.checkExtensions(firmware, List.of("*" + firmwareExtension))) {
            CLISupport.printError("Firmware file invalid (no read permissions or wrong extension)!");
        }
        else {
            // All good, start flashing process.
            try (RandomAccessFile fwFile = new RandomAccessFile(firmware, "r"); FileChannel fwInChannel = fwFile.getChannel()) {
                final var buf = fwInChannel.map(FileChannel.MapMode.READ_ONLY, 0, fwInChannel.size());

                // Force load into memory and wait for load to complete.
                buf.load();

                // The device decides which tasks perform the ROM write. Exceptions from building
                // or running them are printed by the catch below.
                List<ProgressTask> tasks = device.firmwareToROM(buf);

                executeTasksWithProgress(tasks, "Firmware written to ROM successfully!");
            }
            catch (final Exception e) {
                CLISupport.printException(e);
            }
        }
    }

    /**
     * Runs the device's ROM erase tasks. Errors while building them are printed instead of thrown.
     */
    protected void eraseROM(final Device device) {
        try {
            List<ProgressTask> tasks = device.eraseROM();

            executeTasksWithProgress(tasks, "ROM memory erased successfully!");
        }
        catch (final Exception e) {
            CLISupport.printException(e);
        }
    }

    /**
     * Writes an FPGA logic bitstream to ROM after checking the file's readability and extension
     * against logicExtension.
     */
    protected void fpgaLogicToROM(final String logicExtension, final FPGADevice device, final File logicBitstream) {
        // User cancellation
        if (logicBitstream == null) {
            CLISupport.printError("No logic bitstream file selected!");
        }
        // Basic sanity checks for logic bitstream file.
        else if (!Files.checkReadPermissions(logicBitstream) || !Files.checkExtensions(logicBitstream, List.of("*" + logicExtension))) {
            CLISupport.printError("Logic bitstream file invalid (no read permissions or wrong extension)!");
        }
        else {
            // All good, start flashing process.
            try (RandomAccessFile fwFile = new RandomAccessFile(logicBitstream, "r");
                    FileChannel fwInChannel = fwFile.getChannel()) {
                final var buf = fwInChannel.map(FileChannel.MapMode.READ_ONLY, 0, fwInChannel.size());

                // Force load into memory and wait for load to complete.
                buf.load();

                List<ProgressTask> tasks = device.fpgaLogicToROM(buf);

                executeTasksWithProgress(tasks, "Logic bitstream written successfully!");
            }
            catch (final Exception e) {
                CLISupport.printException(e);
            }
        }
    }

    /**
     * Passes the serial number to the device unchanged. Any check on it happens in the device's
     * task creation, and errors there are printed.
     */
    protected void setSerialNumber(final Device device, final String serialNumber) {
        try {
            List<ProgressTask> tasks = device.serialNumberToROM(serialNumber);

            executeTasksWithProgress(tasks, "Serial number written successfully!");
        }
        catch (final Exception e) {
            CLISupport.printException(e);
        }
    }

    /**
     * Runs the device's reset tasks and prints the reset message when the last task succeeds.
     */
    protected void resetDevice(final Device device) {
        try {
            final List<ProgressTask> tasks = device.reset();

            executeTasksWithProgress(tasks, "Device reset successfully!");
        }
        catch (final Exception e) {
            CLISupport.printException(e);
        }
    }

    /**
     * Prints the device information as key and value pairs. The header is printed before the
     * query, so on failure it is followed by the exception text.
     */
    protected void printInfo(final Device device) {
        System.out.println("System Information:");

        final List<PairRecord<String, String>> info;
        try {
            info = device.getDeviceInformation();
        }
        catch (final Exception e) {
            CLISupport.printException(e);
            return;
        }

        // Print all info.
        for (final var elem : info) {
            // Each pair is printed on its own line as "first: second", in the order returned by
            // the device.
            System.out.printf("%s: %s%n", elem.first(), elem.second());
        }
    }
}
