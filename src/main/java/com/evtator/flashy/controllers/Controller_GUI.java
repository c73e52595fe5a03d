/*
 * Builds the reusable JavaFX pieces that device-specific controllers put together into their
 * initialization, update and info screens. Each file or serial-number row checks its text field
 * through a change listener. A valid value goes into an instance field and into
 * Flashy.PREFERENCES_NODE, and the saved value is restored when the row is built. Action buttons
 * read that field, map the chosen file read-only, ask the device for a list of ProgressTask and
 * pass it to executeTasksWithProgress. That method runs the tasks one after another on
 * Flashy_GUI.EXECUTOR and reports progress, success or errors in dialogs.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.Flashy_GUI;
import com.evtator.flashy.devices.AuthenticatedFlash;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.FPGADevice;
import com.evtator.flashy.utils.Files;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.PairRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.ListIterator;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.TaskProgressView;

/**
 * Subclasses implement the five generate methods and call the protected helpers below. The
 * m-prefixed fields are shared between each row's listener, which writes them, and its buttons,
 * which read them, so building two rows of the same kind on one instance makes them share one
 * field.
 */
public abstract class Controller_GUI {
    /**
     * Marks a field as invalid; valid input resets it with setStyle(""), which also removes any
     * other inline style on that field.
     */
    protected static final String JAVAFX_FIELD_RED_BACKGROUND = "-fx-background-color: #FF5757";
    protected static final String MESSAGE_INIT_COMPLETE = "Completed device initialization. Please unplug your device, it is then ready for use.";
    protected static final String MESSAGE_UPDATE_COMPLETE = "Update successful! Please unplug your device for the update to take effect.";

    /**
     * Keys into Flashy.PREFERENCES_NODE. The firmware, RAM firmware and logic keys get the file
     * extension appended, so each extension remembers its own last path; with an extension of
     * ".bin", for example, the ROM key becomes "firmware.bin".
     */
    protected static final String PREF_PRIVATE_KEY = "privateKey";
    protected static final String PREF_FIRMWARE = "firmware";
    protected static final String PREF_FIRMWARE_RAM = "firmwareRAM";
    protected static final String PREF_LOGIC = "logic";
    protected static final String PREF_SERIAL_NUMBER = "serialNumber";

    /**
     * Null while the serial number field holds text longer than the allowed maximum; otherwise the
     * last accepted text, which may be empty.
     */
    protected String mSerialNumber;
    /**
     * Each of these three is null until its row's listener accepts a readable path with the right
     * extension, and goes back to null whenever the text becomes invalid.
     */
    private File mFirmwareRAMFile;
    private File mFirmwareFile;
    private File mLogicFile;

    public abstract void generateSimpleInitializationGUI(final VBox gui);

    public abstract void generateAdvancedInitializationGUI(final VBox gui);

    public abstract void generateSimpleUpdateGUI(final VBox gui);

    public abstract void generateAdvancedUpdateGUI(final VBox gui);

    public abstract void generateInfoGUI(final VBox gui);

    /**
     * With exactly one task, it runs the task and shows a progress dialog for it. With several, it
     * chains them so each one starts only after the one before it succeeds. The success message
     * appears only after the last task; any failure shows the exception instead. An empty list
     * takes the chained branch but starts nothing, and it shows an empty progress view with no
     * success message.
     */
    protected void executeTasksWithProgress(final List<Operations.ProgressTask> tasks, final String messageOnSuccess) {
        if (tasks.size() == 1) {
            // Only one task, execute it directly.
            final Operations.ProgressTask onlyTask = tasks.getFirst();

            // Set up on complete and on error functions.
            onlyTask.setOnSucceeded(event -> GUISupport.showDialogInformation(messageOnSuccess));
            onlyTask.setOnFailed(event -> GUISupport.showDialogException(event));

            // Start execution.
            Flashy_GUI.EXECUTOR.execute(onlyTask);
            // The task is submitted first, so it may already be running by the time the dialog is
            // bound to it.
            GUISupport.showDialogProgress(onlyTask);
            return;
        }

        // Otherwise, set up on complete and on error functions to make the next task start as well.
        final TaskProgressView<Operations.ProgressTask> progress = new TaskProgressView<>();
        // Keeps finished tasks listed in the view instead of dropping them when they complete.
        progress.setRetainTasks(true);

        final ListIterator<Operations.ProgressTask> tasksIterator = tasks.listIterator();
        while (tasksIterator.hasNext()) {
            final Operations.ProgressTask task = tasksIterator.next();
            progress.getTasks().add(task);

            // Peeks at the next task so this task's handlers can refer to it. For [A, B, C],
            // next() returns A, the peek next() returns B, and previous() moves the cursor back so
            // the loop's next step visits B again.
            if (tasksIterator.hasNext()) {
                final Operations.ProgressTask nextTask = tasksIterator.next();
                tasksIterator.previous();
                // Handlers run on the JavaFX thread once A finishes, so B is submitted only after
                // A has succeeded, which keeps device steps in strict order.
                task.setOnSucceeded(event -> Flashy_GUI.EXECUTOR.execute(nextTask));
                task.setOnFailed(event -> {
                    // Cancelling B fires B's onCancelled, which cancels C, so one failure cancels
                    // every later task in turn while only the failing task shows a dialog.
                    nextTask.cancel();
                    GUISupport.showDialogException(event);
                });
                // Cancelling this task spreads down the rest of the chain in the same way, with no
                // dialog.
                task.setOnCancelled(event -> nextTask.cancel());
            } else {
                // Do the following once complete.
                task.setOnSucceeded(event -> GUISupport.showDialogInformation(messageOnSuccess));
                task.setOnFailed(event -> GUISupport.showDialogException(event));
            }
        }

        // Start first task.
        if (!tasks.isEmpty()) {
            // Only the head task is submitted here; the chain set up above starts the rest.
            Flashy_GUI.EXECUTOR.execute(tasks.getFirst());
        }

        // Show progress visually for the user.
        GUISupport.showDialogAlert(Alert.AlertType.INFORMATION, "Progress", null, progress);
    }

    /**
     * Shows the device and its firmware version, and adds an update message and button only when
     * the device reports that an update is available; otherwise the box holds just the header.
     */
    protected void addSimpleFirmwareUpdateGUI(final VBox simpleGUI, final Device device) {
        // Print device information.
        GUISupport.addHeaderLabel(
                simpleGUI,
                String.format("%nYour device is a %s, running firmware version %d.%n", device, device.getFirmwareVersion()),
                "Device discovery information.");

        if (device.isFirmwareUpdateAvailable()) {
            // Firmware is not the latest version.
            GUISupport.addLabel(
                    simpleGUI,
                    String.format(
                            "Your firmware version is outdated, the current version is %d.",
                            device.getFirmwareUpdateVersion()),
                    "Update firmware!");

            // Provide update option.
            GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Update", true, null, event -> {
                final List<Operations.ProgressTask> tasks;
                try {
                    // If the device cannot build its update tasks, the exception is shown and
                    // nothing runs.
                    tasks = device.updateDevice();
                } catch (final Exception e) {
                    GUISupport.showDialogException(e);
                    return;
                }

                executeTasksWithProgress(tasks, MESSAGE_UPDATE_COMPLETE);
            });
        }
    }

    /**
     * The intersection bound lets the same device object answer both the firmware queries from
     * Device and the logic queries from FPGADevice.
     */
    protected <T extends Device & FPGADevice> void addSimpleFirmwareAndFPGALogicUpdateGUI(final VBox simpleGUI, final T device) {
        // Print device information.
        GUISupport.addHeaderLabel(
                simpleGUI,
                String.format(
                        "%nYour device is a %s, running firmware version %d and logic version %d.%d.%n",
                        device,
                        device.getFirmwareVersion(),
                        device.getFPGALogicVersion(),
                        device.getFPGALogicRevision()),
                "Device discovery information.");

        if (device.isFirmwareUpdateAvailable()) {
            // Firmware is not the latest version.
            GUISupport.addLabel(
                    simpleGUI,
                    String.format(
                            "Your firmware version is outdated, the current version is %d.",
                            device.getFirmwareUpdateVersion()),
                    "Update firmware!");
        }

        if (device.isFPGALogicUpdateAvailable()) {
            // FPGA Logic is not the latest version.
            GUISupport.addLabel(
                    simpleGUI,
                    String.format(
                            "Your FPGA logic version is outdated, the current version is %d.%d.",
                            device.getFPGALogicUpdateVersion(),
                            device.getFPGALogicUpdateRevision()),
                    "Update FPGA logic!");
        }

        // One button covers both kinds of update; device.updateDevice() returns the full task
        // list, so this code does not decide which parts are updated.
        if (device.isFirmwareUpdateAvailable() || device.isFPGALogicUpdateAvailable()) {
            // Provide update option.
            GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Update", true, null, event -> {
                final List<Operations.ProgressTask> tasks;
                try {
                    tasks = device.updateDevice();
                } catch (final Exception e) {
                    GUISupport.showDialogException(e);
                    return;
                }

                executeTasksWithProgress(tasks, MESSAGE_UPDATE_COMPLETE);
            });
        }
    }

    /**
     * Adds a private key row and returns a property that is true only while the field holds a
     * readable path ending in .der. Callers can observe it to enable actions that need signing.
     * Each valid change also passes the file to the device and saves its path.
     */
    protected SimpleBooleanProperty addAdvancedAuthenticationKeyGUI(
            final VBox gui,
            final AuthenticatedFlash.DeviceWithAuthFlash device) {
        final HBox authPrivateKeyBox = new HBox(10);
        gui.getChildren().add(authPrivateKeyBox);

        final SimpleBooleanProperty validProperty = new SimpleBooleanProperty(false);

        GUISupport.addLabel(
                authPrivateKeyBox,
                "Select Private Key file",
                "Select a Private Key file to sign all transfers with.");

        final TextField privateKeyField = GUISupport.addTextField(authPrivateKeyBox, "");

        // Handle field changes by checking if path is correct.
        privateKeyField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> val, final String oldVal, final String newVal) {
                // Guards against a null text value so that new File is never called with null.
                if (newVal == null) {
                    return;
                }

                final File loadPrivateKey = new File(newVal);

                // Ensure path is readable and has the correct extension.
                if (Files.checkReadPermissions(loadPrivateKey)
                        && Files.checkExtensions(loadPrivateKey, List.of("*.der"))) {

                    privateKeyField.setStyle("");
                    // The key is sent to the device at once, so the device always matches the
                    // field's current validity.
                    device.setPrivateKey(loadPrivateKey);
                    Flashy.PREFERENCES_NODE.put(PREF_PRIVATE_KEY, loadPrivateKey.getAbsolutePath());
                    validProperty.set(true);
                } else {
                    privateKeyField.setStyle(JAVAFX_FIELD_RED_BACKGROUND);
                    // Clears the device's key when the text is invalid, so a half-typed path never
                    // leaves an earlier key in place.
                    device.setPrivateKey(null);
                    validProperty.set(false);
                }
            }
        });

        // Set initial value, needed after path field is set.
        privateKeyField.setText(Flashy.PREFERENCES_NODE.get(PREF_PRIVATE_KEY, ""));

        GUISupport.addButtonWithMouseClickedHandler(authPrivateKeyBox, "Select key", true, null, event -> {
            // The last saved path, or null if there is none, is passed as the dialog's starting
            // point.
            final File loadPrivateKey = GUISupport.showDialogLoadFile(
                    "Authentication Private Key",
                    List.of("*.der"),
                    Flashy.PREFERENCES_NODE.get(PREF_PRIVATE_KEY, null));

            // A null result means the dialog was dismissed, and the field is left as it was.
            if (loadPrivateKey == null) {
                return;
            }

            // Setting the text sends the chosen file through the same listener, so it is checked
            // and saved exactly like typed input.
            privateKeyField.setText(loadPrivateKey.getAbsolutePath());
        });

        return validProperty;
    }

    /**
     * Adds a row to choose a RAM image with the given extension and upload it; the row is returned
     * so the caller can place or hide it.
     */
    protected HBox addAdvancedFirmwareRAMGUI(final VBox gui, final String firmwareExtension, final Device device) {
        final HBox firmwareToFlashBox = new HBox(10);
        gui.getChildren().add(firmwareToFlashBox);

        GUISupport.addLabel(
                firmwareToFlashBox,
                "Select firmware file",
                "Select a firmware file to upload to the device's RAM.");

        final TextField firmwareField = GUISupport.addTextField(firmwareToFlashBox, "");

        // Handle field changes by checking if path is correct.
        firmwareField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> val, final String oldVal, final String newVal) {
                if (newVal == null) {
                    return;
                }

                final File loadFirmware = new File(newVal);

                // Ensure path is readable and has the correct extension.
                if (Files.checkReadPermissions(loadFirmware)
                        && Files.checkExtensions(loadFirmware, List.of("*" + firmwareExtension))) {

                    firmwareField.setStyle("");
                    mFirmwareRAMFile = loadFirmware;
                    // Saved only when valid, under a key for each extension.
                    Flashy.PREFERENCES_NODE.put(PREF_FIRMWARE_RAM + firmwareExtension, loadFirmware.getAbsolutePath());
                } else {
                    firmwareField.setStyle(JAVAFX_FIELD_RED_BACKGROUND);
                    mFirmwareRAMFile = null;
                }
            }
        });

        // Set initial value, needed after path field is set.
        firmwareField.setText(Flashy.PREFERENCES_NODE.get(PREF_FIRMWARE_RAM + firmwareExtension, ""));

        GUISupport.addButtonWithMouseClickedHandler(firmwareToFlashBox, "Select file", true, null, event -> {
            final File loadFirmware = GUISupport.showDialogLoadFile(
                    "RAM Image",
                    List.of("*" + firmwareExtension),
                    Flashy.PREFERENCES_NODE.get(PREF_FIRMWARE_RAM + firmwareExtension, null));

            if (loadFirmware == null) {
                return;
            }

            firmwareField.setText(loadFirmware.getAbsolutePath());
        });

        GUISupport.addButtonWithMouseClickedHandler(
                firmwareToFlashBox,
                "Upload firmware to RAM",
                true,
                null,
                event -> {
                    // Reads the field set by the listener instead of the text, so invalid text
                    // never reaches the device.
                    if (mFirmwareRAMFile == null) {
                        GUISupport.showDialogError("No RAM firmware file selected!");
                        return;
                    }

                    // The channel and file are closed when this block ends, before the tasks run;
                    // a mapped buffer stays valid after its channel is closed, so the tasks can
                    // still read it.
                    try (
                            final RandomAccessFile fwFile = new RandomAccessFile(mFirmwareRAMFile, "r");
                            final FileChannel fwInChannel = fwFile.getChannel()) {
                        // Copy file into memory so that it can be sent to the device directly.
                        final MappedByteBuffer buf = fwInChannel.map(
                                FileChannel.MapMode.READ_ONLY,
                                0,
                                fwInChannel.size());
                        // load() only asks the OS to bring the mapped pages into physical memory
                        // and is best effort. Files over Integer.MAX_VALUE bytes already fail in
                        // map() and end up in the catch below.
                        buf.load();

                        // Any exception from building the tasks is caught below, and then nothing
                        // is executed.
                        final List<Operations.ProgressTask> tasks = device.firmwareToRAM(buf);
                        executeTasksWithProgress(tasks, "Firmware uploaded successfully!");
                    } catch (final Exception e) {
                        GUISupport.showDialogException(e);
                    }
                });

        return firmwareToFlashBox;
    }

    /**
     * Adds a ROM row with the same choose, check and save logic as the RAM row, plus a flash
     * button and an erase button.
     */
    protected HBox addAdvancedFirmwareROMGUI(final VBox gui, final String firmwareExtension, final Device device) {
        final HBox firmwareToFlashBox = new HBox(10);
        gui.getChildren().add(firmwareToFlashBox);

        GUISupport.addLabel(
                firmwareToFlashBox,
                "Select firmware file",
                "Select a firmware file to upload to the device's ROM memory.");

        final TextField firmwareField = GUISupport.addTextField(firmwareToFlashBox, "");

        // Handle field changes by checking if path is correct.
        firmwareField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> val, final String oldVal, final String newVal) {
                if (newVal == null) {
                    return;
                }

                final File loadFirmware = new File(newVal);

                // Ensure path is readable and has the correct extension.
                if (Files.checkReadPermissions(loadFirmware) && Files.checkExtensions(loadFirmware, List.of("*" + firmwareExtension))) {
                    firmwareField.setStyle("");
                    mFirmwareFile = loadFirmware;
                    // Uses the PREF_FIRMWARE prefix, so ROM and RAM paths for the same extension
                    // are stored apart.
                    Flashy.PREFERENCES_NODE.put(PREF_FIRMWARE + firmwareExtension, loadFirmware.getAbsolutePath());
                } else {
                    firmwareField.setStyle(JAVAFX_FIELD_RED_BACKGROUND);
                    mFirmwareFile = null;
                }
            }
        });

        // Set initial value, needed after path field is set.
        firmwareField.setText(Flashy.PREFERENCES_NODE.get(PREF_FIRMWARE + firmwareExtension, ""));

        GUISupport.addButtonWithMouseClickedHandler(firmwareToFlashBox, "Select file", true, null, event -> {
            final File loadFirmware = GUISupport.showDialogLoadFile(
                    "ROM Image",
                    List.of("*" + firmwareExtension),
                    Flashy.PREFERENCES_NODE.get(PREF_FIRMWARE + firmwareExtension, null));

            if (loadFirmware == null) {
                return;
            }

            firmwareField.setText(loadFirmware.getAbsolutePath());
        });

        GUISupport.addButtonWithMouseClickedHandler(firmwareToFlashBox, "Flash firmware", true, null, event -> {
            // Flashing needs a file that has been accepted; the erase button below does not.
            if (mFirmwareFile == null) {
                GUISupport.showDialogError("No firmware file selected!");
                return;
            }

            try (
                    final RandomAccessFile fwFile = new RandomAccessFile(mFirmwareFile, "r");
                    final FileChannel fwInChannel = fwFile.getChannel()) {
                // Copy file into memory so that it can be sent to the device directly.
                final MappedByteBuffer buf = fwInChannel.map(
                        FileChannel.MapMode.READ_ONLY,
                        0,
                        fwInChannel.size());
                buf.load();

                // The mapped buffer is handed to the device, which turns it into the write tasks.
                final List<Operations.ProgressTask> tasks = device.firmwareToROM(buf);
                executeTasksWithProgress(tasks, "Firmware written to ROM successfully!");
            } catch (final Exception e) {
                GUISupport.showDialogException(e);
            }
        });

        // Erase works on its own, whatever the file selection is.
        GUISupport.addButtonWithMouseClickedHandler(firmwareToFlashBox, "Erase ROM", true, null, event -> {
            try {
                final List<Operations.ProgressTask> tasks = device.eraseROM();
                executeTasksWithProgress(tasks, "ROM memory erased successfully!");
            } catch (final Exception e) {
                GUISupport.showDialogException(e);
            }
        });

        return firmwareToFlashBox;
    }

    /**
     * Adds a bitstream row for an FPGA device that chooses, checks, saves and flashes a logic
     * file, following the same steps as the firmware rows.
     */
    protected HBox addAdvancedLogicROMGUI(final VBox gui, final String logicExtension, final FPGADevice device) {
        final HBox logicToFlashBox = new HBox(10);
        gui.getChildren().add(logicToFlashBox);

        GUISupport.addLabel(
                logicToFlashBox,
                "Select logic bitstream file",
                "Select a logic bitstream file to upload to the device.");

        final TextField logicField = GUISupport.addTextField(logicToFlashBox, "");

        // Handle field changes by checking if path is correct.
        logicField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> val, final String oldVal, final String newVal) {
                if (newVal == null) {
                    return;
                }

                final File loadLogic = new File(newVal);

                // Ensure path is readable and has the correct extension.
                if (Files.checkReadPermissions(loadLogic)
                        && Files.checkExtensions(loadLogic, List.of("*" + logicExtension))) {
                    logicField.setStyle("");
                    mLogicFile = loadLogic;
                    // Saved under a logic key for each extension, apart from the firmware keys.
                    Flashy.PREFERENCES_NODE.put(PREF_LOGIC + logicExtension, loadLogic.getAbsolutePath());
                } else {
                    logicField.setStyle(JAVAFX_FIELD_RED_BACKGROUND);
                    mLogicFile = null;
                }
            }
        });

        // Set initial value, needed after path field is set.
        logicField.setText(Flashy.PREFERENCES_NODE.get(PREF_LOGIC + logicExtension, ""));

        GUISupport.addButtonWithMouseClickedHandler(logicToFlashBox, "Select file", true, null, event -> {
            final File loadLogic = GUISupport.showDialogLoadFile(
                    "Bitstream",
                    List.of("*" + logicExtension),
                    Flashy.PREFERENCES_NODE.get(PREF_LOGIC + logicExtension, null));

            if (loadLogic == null) {
                return;
            }

            logicField.setText(loadLogic.getAbsolutePath());
        });

        GUISupport.addButtonWithMouseClickedHandler(logicToFlashBox, "Flash logic bitstream", true, null, event -> {
            // Stops before opening anything when no valid bitstream has been accepted.
            if (mLogicFile == null) {
                GUISupport.showDialogError("No logic bitstream file selected!");
                return;
            }

            try (
                    final RandomAccessFile fwFile = new RandomAccessFile(mLogicFile, "r");
                    final FileChannel fwInChannel = fwFile.getChannel()) {
                // Copy file into memory so that it can be sent to the device directly.
                final MappedByteBuffer buf = fwInChannel.map(
                        FileChannel.MapMode.READ_ONLY,
                        0,
                        fwInChannel.size());
                buf.load();

                // The tasks are built by the FPGA side of the device interface.
                final List<Operations.ProgressTask> tasks = device.fpgaLogicToROM(buf);
                executeTasksWithProgress(tasks, "Logic bitstream written successfully!");
            } catch (final Exception e) {
                GUISupport.showDialogException(e);
            }
        });

        return logicToFlashBox;
    }

    /**
     * Takes any Pane so it can sit inside another row. Text no longer than maxSerialNumberSize is
     * accepted, saved and copied into mSerialNumber. With a maximum of 8, "ABC12345" is accepted
     * and "ABC123456" turns red and sets mSerialNumber to null; empty text is accepted. Length
     * counts UTF-16 chars.
     */
    protected TextField addSerialNumberField(final Pane gui, final int maxSerialNumberSize) {
        final HBox serialNumberBox = new HBox(10);
        gui.getChildren().add(serialNumberBox);

        GUISupport.addLabel(serialNumberBox, "Serial Number", "Input a serial number to be written to the device.");
        final TextField serialNumberField = GUISupport.addTextField(serialNumberBox, "");

        // Handle field changes by checking the serial number length.
        serialNumberField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> val, final String oldVal, final String newVal) {
                if (newVal == null) {
                    return;
                }

                // Too-long text is not saved, so the last accepted value stays in preferences.
                if (newVal.length() > maxSerialNumberSize) {
                    serialNumberField.setStyle(JAVAFX_FIELD_RED_BACKGROUND);
                    mSerialNumber = null;
                    return;
                }

                serialNumberField.setStyle("");
                mSerialNumber = newVal;
                // Saved on every accepted change, including each keystroke.
                Flashy.PREFERENCES_NODE.put(PREF_SERIAL_NUMBER, newVal);
            }
        });

        // Set initial value, needed after the listener is set.
        serialNumberField.setText(Flashy.PREFERENCES_NODE.get(PREF_SERIAL_NUMBER, ""));

        // The field is returned so callers can read or set it directly.
        return serialNumberField;
    }

    /**
     * Puts the serial field row inside a new HBox together with a write button, so the returned
     * row holds a nested HBox.
     */
    protected HBox addAdvancedSerialNumberGUI(
            final VBox gui,
            final int maxSerialNumberSize,
            final Device device) {
        final HBox serialNumberBox = new HBox(10);
        gui.getChildren().add(serialNumberBox);

        addSerialNumberField(serialNumberBox, maxSerialNumberSize);

        GUISupport.addButtonWithMouseClickedHandler(serialNumberBox, "Write Serial Number", true, null, event -> {
            try {
                // mSerialNumber is passed as it is, which is null while the text is too long or
                // was never set. Any exception the device throws for it is shown as a dialog.
                final List<Operations.ProgressTask> tasks = device.serialNumberToROM(mSerialNumber);
                executeTasksWithProgress(tasks, "Serial number written successfully!");
            } catch (final Exception e) {
                GUISupport.showDialogException(e);
            }
        });

        return serialNumberBox;
    }

    /**
     * Builds a key/value row without attaching it anywhere; the caller adds it to a parent.
     */
    protected HBox guiInfoLine(final String name, final String value) {
        final HBox contentBox = new HBox(10);

        // Lines are composed of a marker label and a label for the value.
        final Label keyLabel = GUISupport.addLabel(contentBox, name + ": ", null);
        // The style classes let a stylesheet format keys and values differently.
        keyLabel.getStyleClass().add("info-key");

        final Label content = GUISupport.addLabel(contentBox, "", null);
        content.getStyleClass().add("value-label");

        content.setText(value);

        return contentBox;
    }

    /**
     * The button is returned so callers can disable it or move it later.
     */
    protected Button addResetButton(final VBox advancedGUI, final Device device) {
        return GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Reset", true, null, event -> {
            try {
                final List<Operations.ProgressTask> tasks = device.reset();
                executeTasksWithProgress(tasks, "Device reset successfully!");
            } catch (final Exception e) {
                GUISupport.showDialogException(e);
            }
        });
    }

    /**
     * If reading the information fails, the header stays, an error is shown and no lines are
     * added.
     */
    protected void addInfoGUI(final VBox infoGUI, final Device device) {
        infoGUI.getStyleClass().add("information-container");

        GUISupport.addHeaderLabel(infoGUI, "System Information", null);

        final List<PairRecord<String, String>> info;
        try {
            info = device.getDeviceInformation();
        } catch (final Exception e) {
            GUISupport.showDialogException(e);
            return;
        }

        // Adds one line for each pair, in the order the device returns them.
        for (final PairRecord<String, String> elem : info) {
            infoGUI.getChildren().add(guiInfoLine(elem.first(), elem.second()));
        }
    }
}
