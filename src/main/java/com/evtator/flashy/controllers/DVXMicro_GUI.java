/*
 * Builds the JavaFX panels for a DVXMicro camera: simple and advanced initialization, simple and
 * advanced update, and device info. Every panel works on the one DVXMicro instance wrapped at
 * construction, so buttons on different panels act on the same device. Device calls that return
 * ProgressTask lists go through executeTasksWithProgress. An exception while building those tasks
 * is shown in a dialog, and the handler returns without running anything. The chosen IMU model is
 * kept in Flashy.PREFERENCES_NODE between runs, so the selector reopens on the last choice.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.CX3;
import com.evtator.flashy.devices.DVXMicro;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.ImuModel;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DVXMicro_GUI extends Controller_GUI {
	/**
	 * Preferences key under which the toString form of the last chosen IMU model is stored and
	 * read back.
	 */
	private static final String PREF_IMU_MODEL = "DVXMicro.ImuModel";

	private final DVXMicro mDevice;

	// Take in USB device instance.
	public DVXMicro_GUI(final UsbDevice device) {
		// Create device specific class.
		mDevice = new DVXMicro(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		// IMU model selector
		final HBox imuSelectBox = new HBox(10);
		simpleGUI.getChildren().add(imuSelectBox);

		GUISupport.addLabel(imuSelectBox, "IMU Model", "Select IMU model.");

		// When no value has been saved yet, the device's current IMU model string is the fallback,
		// so the selector starts on what the device already reports.
		final String savedImuModel = Flashy.PREFERENCES_NODE.get(PREF_IMU_MODEL, mDevice.getImuModel().toString());

		// The saved string is turned back into an ImuModel with getTypeByName to preselect one of
		// the models DVXMicro offers.
		final ComboBox<ImuModel> imuSelector = GUISupport.addComboBox(imuSelectBox, DVXMicro.availableImuModels(),
			ImuModel.getTypeByName(savedImuModel));

		// Basic initialization, only set serial.
		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, event -> {
			// Save IMU selection in preferences.
			final ImuModel selectedIMU = imuSelector.getValue();

			// The choice is saved before initialization runs, so it is kept even if
			// initializeDevice then throws.
			Flashy.PREFERENCES_NODE.put(PREF_IMU_MODEL, selectedIMU.toString());

			// Finally initialize the device.
			mDevice.setImuModel(selectedIMU);

			final List<Operations.ProgressTask> tasks;
			try {
				// Uses the inherited mSerialNumber as it stands at click time; if building the
				// task list throws, the error dialog is shown and no task runs.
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
		addAdvancedFirmwareRAMGUI(advancedGUI, ".img", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(final VBox simpleGUI) {
		addSimpleFirmwareUpdateGUI(simpleGUI, mDevice);
	}

	@Override
	public void generateAdvancedUpdateGUI(final VBox advancedGUI) {
		final SimpleBooleanProperty authValid = addAdvancedAuthenticationKeyGUI(advancedGUI, mDevice);

		final HBox firmwareROM = addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);

		// The ROM firmware row is shown only while the authentication property is true, and it
		// keeps following that property as it changes.
		firmwareROM.visibleProperty().bind(authValid);

		// Checked once when the panel is built: the serial, IMU calibration and configuration
		// controls appear only for firmware at or above the CX3 threshold.
		if (mDevice.getFirmwareVersion() >= CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Calibrate IMU", true, null, event -> {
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

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Read configuration", true, null, event -> {
				try {
					final String config = mDevice.readCurrentConfig();

					final TextArea outputTextArea = new TextArea();
					outputTextArea.appendText(config);

					// The header shows the length of the configuration string in characters, and
					// the full text goes into the scrollable text area.
					GUISupport.showDialogAlert(Alert.AlertType.INFORMATION, "On-device memory configuration",
							"Length: " + config.length(), outputTextArea);
				}
				catch (final Exception e) {
					GUISupport.showDialogException(e);
				}
			});

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Erase configuration", true, null, event -> {
				try {
					mDevice.eraseCurrentConfig();
				}
				catch (final Exception e) {
					GUISupport.showDialogException(e);
				}
			});

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Send all log messages", true, null, event -> {
				try {
					mDevice.sendAllLogs();
				}
				catch (final Exception e) {
					GUISupport.showDialogException(e);
				}
			});
		}

		// The reset button is added whatever the firmware version.
		addResetButton(advancedGUI, mDevice);

		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");

		final TextArea usbErrorTextArea = new TextArea();
		advancedGUI.getChildren().add(usbErrorTextArea);

		// TextArea must be changed on the JavaFX thread, so each error message is appended through
		// runTaskOnJavaFXThread, one message per line.
		mDevice.listenToErrorEndpoint(
			s -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}
}
