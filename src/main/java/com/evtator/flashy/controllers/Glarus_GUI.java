/*
 * Builds the JavaFX panels for a Glarus device: initialization, firmware update, advanced
 * maintenance and info. The simple initialization and update panels each show a board-revision
 * selector. Both read and write the same preference key, so a revision picked in one panel becomes
 * the preselected value in the other. Button handlers push the chosen revision into the device,
 * build a task list and pass it to the progress runner, and show any exception in a dialog. The
 * advanced update panel hides the ROM firmware row until an authentication key is valid, and it
 * streams error-endpoint messages into a text area on the JavaFX thread.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.Glarus;
import com.evtator.flashy.devices.GlarusBoardRevision;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class Glarus_GUI extends Controller_GUI {
	/**
	 * Single key shared by both revision selectors, so the choice persists across panels and runs.
	 */
	private static final String PREF_BOARD_REVISION = "Glarus.BoardRevision";

	private final Glarus mDevice;

	public Glarus_GUI(final UsbDevice device) {
		mDevice = new Glarus(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		// Board Revision selection
		final HBox boardRevSelectBox = new HBox(10);
		simpleGUI.getChildren().add(boardRevSelectBox);

		GUISupport.addLabel(boardRevSelectBox, "Board Revision", "Select sensor board revision.");

		// If nothing is saved, the device's current revision is used; the value round-trips as a
		// string through toString and getTypeByName.
		final String savedBoardRev = Flashy.PREFERENCES_NODE.get(PREF_BOARD_REVISION, mDevice.getBoardRevision().toString());
		final ComboBox<GlarusBoardRevision> boardRevSelector = GUISupport.addComboBox(boardRevSelectBox,
			Glarus.availableBoardRevisions(), GlarusBoardRevision.getTypeByName(savedBoardRev));

		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, mouse -> {
			GlarusBoardRevision selectedBoardRev = boardRevSelector.getValue();
			// The preference is written only when the button is clicked, not when the selection
			// changes.
			Flashy.PREFERENCES_NODE.put(PREF_BOARD_REVISION, selectedBoardRev.toString());
			mDevice.setBoardRevision(selectedBoardRev);

			final List<Operations.ProgressTask> tasks;
			try {
				// The serial number is read when the button is clicked, not when the panel is
				// built.
				tasks = mDevice.initializeDevice(mSerialNumber);
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
				return;
			}

			executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
		});
	}

	@Override
	public void generateAdvancedInitializationGUI(final VBox advancedGUI) {
		// Advanced initialization only offers a firmware upload to RAM, restricted to the ".img"
		// extension.
		addAdvancedFirmwareRAMGUI(advancedGUI, ".img", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(final VBox simpleGUI) {
		GUISupport.addHeaderLabel(simpleGUI,
			String.format("%nYour device is a %s, running firmware version %d.%n", mDevice,
				mDevice.getFirmwareVersion()),
			"Device discovery information.");

		// When no update is available, the panel shows only the version header, with no selector
		// or button.
		if (mDevice.isFirmwareUpdateAvailable()) {
			GUISupport.addLabel(simpleGUI,
				String.format("Your firmware version is outdated, the current version is %d.",
					mDevice.getFirmwareUpdateVersion()),
				"Update firmware!");

			// Board Revision selection
			final HBox boardRevSelectBox = new HBox(10);
			simpleGUI.getChildren().add(boardRevSelectBox);

			GUISupport.addLabel(boardRevSelectBox, "Board Revision", "Select sensor board revision.");

			final String savedBoardRev = Flashy.PREFERENCES_NODE.get(PREF_BOARD_REVISION,
				mDevice.getBoardRevision().toString());
			final ComboBox<GlarusBoardRevision> boardRevSelector = GUISupport.addComboBox(boardRevSelectBox,
				Glarus.availableBoardRevisions(), GlarusBoardRevision.getTypeByName(savedBoardRev));

			GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Update", true, null, mouse -> {
				GlarusBoardRevision selectedBoardRev = boardRevSelector.getValue();
				Flashy.PREFERENCES_NODE.put(PREF_BOARD_REVISION, selectedBoardRev.toString());
				// The revision is set before updateDevice so that the update tasks are built for
				// it.
				mDevice.setBoardRevision(selectedBoardRev);

				final List<Operations.ProgressTask> tasks;
				try {
					tasks = mDevice.updateDevice();
				}
				catch (final Exception e) {
					GUISupport.showDialogException(e);
					return;
				}

				executeTasksWithProgress(tasks, MESSAGE_UPDATE_COMPLETE);
			});
		}
	}

	@Override
	public void generateAdvancedUpdateGUI(final VBox advancedGUI) {
		final SimpleBooleanProperty authValid = addAdvancedAuthenticationKeyGUI(advancedGUI, mDevice);

		final HBox firmwareROM = addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);
		// Binding visibility hides the ROM row until authentication succeeds; a hidden JavaFX node
		// still takes up layout space unless it is also unmanaged.
		firmwareROM.visibleProperty().bind(authValid);

		addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Calibrate IMU", true, null, mouse -> {
			final List<Operations.ProgressTask> tasks;
			try {
				tasks = mDevice.calibrateImu();
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
				return;
			}

			executeTasksWithProgress(tasks, "IMU calibration complete!");
		});

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Read configuration", true, null, mouse -> {
			try {
				final String config = mDevice.readCurrentConfig();

				final TextArea outputTextArea = new TextArea();
				outputTextArea.appendText(config);

				// The header reports the configuration's length in characters.
				GUISupport.showDialogAlert(Alert.AlertType.INFORMATION, "On-device memory configuration",
					"Length: " + config.length(), outputTextArea);
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		});

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Erase configuration", true, null, mouse -> {
			try {
				mDevice.eraseCurrentConfig();
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		});

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Send all log messages", true, null, mouse -> {
			try {
				mDevice.sendAllLogs();
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		});

		addResetButton(advancedGUI, mDevice);

		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");
		final TextArea usbErrorTextArea = new TextArea();
		advancedGUI.getChildren().add(usbErrorTextArea);

		// The callback may run off the JavaFX thread, so each append is passed to that thread,
		// which is the only thread allowed to modify controls; each message ends with a newline.
		mDevice.listenToErrorEndpoint(s -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		// Device information is rendered by the shared helper in Controller_GUI.
		addInfoGUI(infoGUI, mDevice);
	}
}
