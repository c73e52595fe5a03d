/*
 * Builds the JavaFX panels for a DVXplorer HD around one DVXHD wrapper. Simple initialization
 * shows an IMU selector, remembered in user preferences, together with a serial number field. On
 * click it stores the chosen model, sets it on the device and runs the initialization tasks. The
 * advanced update panel shows ROM firmware controls only while the authentication key is valid. On
 * firmware at or above CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP it adds serial, IMU
 * calibration, configuration and log buttons. It also streams error-endpoint messages into a text
 * area.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.CX3;
import com.evtator.flashy.devices.DVXHD;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.ImuModel;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DVXHD_GUI extends Controller_GUI {

	/**
	 * Preferences key under which the last IMU model used for initialization is stored in its
	 * toString form.
	 */
	private static final String PREF_IMU_MODEL = "DVXHD.ImuModel";

	private final DVXHD mDevice;

	public DVXHD_GUI(UsbDevice device) {
		this.mDevice = new DVXHD(device);
	}

	@Override
	public void generateSimpleInitializationGUI(VBox simpleGUI) {
		final HBox imuSelectBox = new HBox(10);
		simpleGUI.getChildren().add(imuSelectBox);

		GUISupport.addLabel(imuSelectBox, "IMU Model", "Select IMU model.");

		// With nothing stored, the device's current model is the default. Either way the string
		// goes back through ImuModel.getTypeByName to preselect the combo box.
		final String savedImuModel = Flashy.PREFERENCES_NODE.get(PREF_IMU_MODEL, mDevice.getImuModel().toString());

		final ComboBox<ImuModel> imuSelector = GUISupport.addComboBox(imuSelectBox, DVXHD.availableImuModels(),
				ImuModel.getTypeByName(savedImuModel));

		// This field takes the common limit; the DVS128 controller passes its shorter one.
		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		// ****************************************
		// *** INITIALIZE ROM BLOCK
		// ****************************************
		GUISupport
				.addPrimaryButtonWithMouseClickedHandler(
						simpleGUI,
						"Initialize",
						true,
						null,
						(MouseEvent mouse) -> {
							final ImuModel selectedIMU = imuSelector.getValue();

							// The model is saved on click, not on selection, so the stored value
							// changes only when initialization is actually started.
							Flashy.PREFERENCES_NODE.put(PREF_IMU_MODEL, selectedIMU.toString());

							// Setting the model before initializeDevice puts it in place when the
							// task list is built.
							mDevice.setImuModel(selectedIMU);

							List<ProgressTask> tasks;

							try {
								// mSerialNumber is read at click time, so it reflects the serial
								// field's current contents.
								tasks = mDevice.initializeDevice(mSerialNumber);
							}
							catch (Exception e) {
								GUISupport.showDialogException(e);

								// Returning prevents executeTasksWithProgress from running when no
								// task list could be built.
								return;
							}

							executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
						});
	}

	@Override
	public void generateAdvancedInitializationGUI(VBox advancedGUI) {
		addAdvancedFirmwareRAMGUI(advancedGUI, ".img", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(VBox simpleGUI) {
		addSimpleFirmwareUpdateGUI(simpleGUI, mDevice);
	}

	@Override
	public void generateAdvancedUpdateGUI(VBox advancedGUI) {
		final SimpleBooleanProperty authValid = addAdvancedAuthenticationKeyGUI(advancedGUI, mDevice);

		final HBox firmwareROM = addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);
		// Binding visibility to authValid hides the ROM firmware row until the key check passes.
		// In JavaFX an invisible node still keeps its layout space.
		firmwareROM.visibleProperty().bind(authValid);

		// Firmware below this version gets only the authentication and ROM controls, the reset
		// button and the message area.
		if (mDevice.getFirmwareVersion() >= CX3.FIRMWARE_VERSION_NEW_CONFIG_AND_MEMORY_MAP) {
			addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Calibrate IMU", true, null, (MouseEvent event) -> {
				List<ProgressTask> tasks;

				try {
					tasks = mDevice.calibrateImu();
				}
				catch (Exception e) {
					GUISupport.showDialogException(e);

					return;
				}

				executeTasksWithProgress(tasks, "IMU calibration complete!");
			});

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Read configuration", true, null,
					(MouseEvent event) -> {
						try {
							final String config = mDevice.readCurrentConfig();

							final TextArea outputTextArea = new TextArea();
							outputTextArea.appendText(config);

							// The header reports the configuration's length in characters, and the
							// text area lets long output be scrolled.
							GUISupport.showDialogAlert(Alert.AlertType.INFORMATION, "On-device memory configuration",
									"Length: " + config.length(), outputTextArea);
						}
						catch (Exception e) {
							GUISupport.showDialogException(e);
						}
					});

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Erase configuration", true, null,
					(MouseEvent event) -> {
						try {
							// Errors open a dialog, while success gives no feedback.
							mDevice.eraseCurrentConfig();
						}
						catch (Exception e) {
							GUISupport.showDialogException(e);
						}
					});

			GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Send all log messages", true, null,
					(MouseEvent event) -> {
						try {
							mDevice.sendAllLogs();
						}
						catch (Exception e) {
							GUISupport.showDialogException(e);
						}
					});
		}

		addResetButton(advancedGUI, mDevice);

		// Show device messages coming up through USB endpoint 1.
		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");

		final TextArea usbErrorTextArea = new TextArea();
		// The area is added to the panel before the listener is registered, so it is already shown
		// when the first message arrives.
		advancedGUI.getChildren().add(usbErrorTextArea);

		// The endpoint callback may arrive off the JavaFX application thread, so the append is
		// moved onto it. Each message is appended on a line of its own.
		mDevice.listenToErrorEndpoint(
				(s) -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}

}
