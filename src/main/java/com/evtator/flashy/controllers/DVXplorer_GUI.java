/*
 * Builds the JavaFX panels for initializing, updating and inspecting a DVXplorer camera. Every
 * panel works on one DVXplorer object that wraps the given USB device. Initialization saves the
 * lite-variant choice to user preferences and to the device before asking the device for a task
 * list, which then runs with a progress display. ROM firmware, logic and serial-number writing
 * stay hidden until the authentication-key section reports a valid key, and IMU calibration is
 * offered only when the device firmware is new enough.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.DVXplorer;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class DVXplorer_GUI extends Controller_GUI {
	/**
	 * Preference keys under which the checkbox states persist, so each checkbox reopens with the
	 * user's last choice.
	 */
	private static final String PREF_LITE_VARIANT = "DVXplorer.LiteVariant";
	private static final String PREF_IMU_INVERTED = "DVXplorer.IMUInverted";
	private final DVXplorer mDevice;

	public DVXplorer_GUI(UsbDevice device) {
		mDevice = new DVXplorer(device);
	}

	@Override
	public void generateSimpleInitializationGUI(VBox simpleGUI) {
		// Get stored values from user preferences or initialize with defaults.
		final boolean savedLiteCheckbox = Flashy.PREFERENCES_NODE.getBoolean(PREF_LITE_VARIANT, mDevice.isLiteVariant());

		// Add GUI elements.
		final CheckBox liteCheckbox = GUISupport.addCheckBox(simpleGUI, "Lite Variant", savedLiteCheckbox);

		// The Initialize handler below passes the inherited mSerialNumber to the device.
		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		// Add action button.
		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, (mouse) -> {
			// Store settings to user preferences.
			final boolean liteVariant = liteCheckbox.isSelected();
			Flashy.PREFERENCES_NODE.putBoolean(PREF_LITE_VARIANT, liteVariant);

			// Write current state out.
			mDevice.setLiteVariant(liteVariant);

			// Declared outside the try so the handler can return early and leave the list
			// unassigned when the device cannot build it.
			final List<Operations.ProgressTask> tasks;

			try {
				tasks = mDevice.initializeDevice(mSerialNumber);
			} catch (final Exception e) {
				// A failure while building the task list is shown in a dialog, and no task runs.
				GUISupport.showDialogException(e);

				return;
			}

			// Tasks run only once the device has built the whole list, and the shared completion
			// message is shown at the end.
			executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
		});
	}

	@Override
	public void generateAdvancedInitializationGUI(VBox advancedGUI) {
		// RAM firmware upload for initialization accepts .img files.
		addAdvancedFirmwareRAMGUI(advancedGUI, ".img", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(VBox simpleGUI) {
		addSimpleFirmwareAndFPGALogicUpdateGUI(simpleGUI, mDevice);
	}

	@Override
	public void generateAdvancedUpdateGUI(VBox advancedGUI) {
		// authValid is an observable boolean, and the three ROM sections below bind their
		// visibility to it, so they appear and disappear as key validity changes.
		final var authValid = addAdvancedAuthenticationKeyGUI(advancedGUI, mDevice);

		final var firmwareROM = addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);
		final var logicROM = addAdvancedLogicROMGUI(advancedGUI, ".bit", mDevice);
		final var serialNumber = addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);

		// Showing/hiding these options requires an authentication key first.
		firmwareROM.visibleProperty().bind(authValid);
		logicROM.visibleProperty().bind(authValid);
		serialNumber.visibleProperty().bind(authValid);

		// Calibrating the IMU is only supported in firmware version 9 or newer.
		if (mDevice.getFirmwareVersion() >= DVXplorer.FIRMWARE_VERSION_IMU_CALIBRATION) {
			// Defaults to not inverted the first time.
			final boolean savedImuInvertedCheckbox = Flashy.PREFERENCES_NODE.getBoolean(PREF_IMU_INVERTED, false);
			final CheckBox imuInvertedCheckbox = GUISupport.addCheckBox(advancedGUI, "IMU inverted for calibration",
				savedImuInvertedCheckbox);

			// The inverted flag is stored before calibration starts, so the checkbox keeps this
			// value even if calibration then fails.
			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Calibrate IMU", true, null, (mouse) -> {
				// Store settings to user preferences.
				final boolean imuInverted = imuInvertedCheckbox.isSelected();
				Flashy.PREFERENCES_NODE.putBoolean(PREF_IMU_INVERTED, imuInverted);

				final List<Operations.ProgressTask> tasks;

				try {
					tasks = mDevice.calibrateImu(imuInverted);
				} catch (final Exception e) {
					GUISupport.showDialogException(e);

					return;
				}

				// Calibration runs as a task list, like initialization, with its own completion
				// message.
				executeTasksWithProgress(tasks, "IMU calibration complete!");
			});
		}

		addResetButton(advancedGUI, mDevice);

		// USB message log.
		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");

		// Collects every message the device reports on its error endpoint, one per line.
		final TextArea usbErrorTextArea = new TextArea();
		advancedGUI.getChildren().add(usbErrorTextArea);

		// The listener callback hands each append to runTaskOnJavaFXThread, because JavaFX
		// controls must be changed on the JavaFX application thread.
		mDevice.listenToErrorEndpoint((s) -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}
}
