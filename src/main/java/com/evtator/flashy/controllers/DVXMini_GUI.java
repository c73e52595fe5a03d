/*
 * Builds the JavaFX panels for a DVXplorer Mini camera, all acting on one DVXMini instance created
 * at construction. Simple initialization only collects a serial number and runs the device's
 * initialization tasks with progress. The advanced panels use the inherited firmware,
 * authentication, serial and reset helpers. Exceptions from device calls are shown in a dialog;
 * for calls that produce tasks, the handler stops before any task runs. The advanced update panel
 * also streams USB error endpoint messages into a text area.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.CX3;
import com.evtator.flashy.devices.DVXMini;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DVXMini_GUI extends Controller_GUI {
	private final DVXMini mDevice;

	// Take in USB device instance.
	public DVXMini_GUI(final UsbDevice device) {
		// Create device specific class.
		mDevice = new DVXMini(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		// Basic initialization, only set serial.
		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, event -> {
			final List<Operations.ProgressTask> tasks;
			try {
				// mSerialNumber is inherited state read at click time; on failure the dialog is
				// shown and the handler returns without running tasks.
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

		// The binding keeps the ROM firmware row hidden until the authentication property becomes
		// true.
		firmwareROM.visibleProperty().bind(authValid);

		// Evaluated once at panel creation: the advanced serial, IMU calibration and configuration
		// buttons exist only for firmware at or above the CX3 threshold.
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

					// The header reports the configuration string's length in characters, while
					// the text itself is placed in the text area.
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

		// Reset is offered on every firmware version.
		addResetButton(advancedGUI, mDevice);

		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");

		final TextArea usbErrorTextArea = new TextArea();
		advancedGUI.getChildren().add(usbErrorTextArea);

		// Each message is appended on the JavaFX thread through runTaskOnJavaFXThread, because
		// TextArea must be modified there; every message gets its own line.
		mDevice.listenToErrorEndpoint(
			s -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}
}
