/*
 * Builds the JavaFX panels for a DAVIS240: a simple initialization form with sensor model and
 * serial number, an advanced RAM firmware upload, simple and advanced update panels, and an info
 * panel. Every panel works on the single DAVIS240 created from the UsbDevice. The chosen sensor
 * model is remembered in the Flashy preferences under PREF_SENSOR_MODEL, so the combo box reopens
 * on the last choice.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.DAVIS240;
import com.evtator.flashy.devices.DavisSensorModel;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DAVIS240_GUI extends Controller_GUI {

	private static final String PREF_SENSOR_MODEL = "DAVIS240.SensorModel";

	private final DAVIS240 mDevice;

	public DAVIS240_GUI(final UsbDevice device) {
		mDevice = new DAVIS240(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		final HBox sensorSelectBox = new HBox(10);
		simpleGUI.getChildren().add(sensorSelectBox);

		GUISupport.addLabel(sensorSelectBox, "Sensor Model", "Select sensor model.");
		// With no stored preference this falls back to the device's current model name; the string
		// is turned back into a DavisSensorModel by getTypeByName.
		final String savedSensorModel = Flashy.PREFERENCES_NODE.get(PREF_SENSOR_MODEL, mDevice.getSensorModel().toString());
		final ComboBox<DavisSensorModel> sensorSelector = GUISupport.addComboBox(sensorSelectBox, DAVIS240.availableSensorModels(),
			DavisSensorModel.getTypeByName(savedSensorModel));

		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, mouse -> {
			final DavisSensorModel selectedSensor = sensorSelector.getValue();
			// The preference and the device model are updated before initialization is tried, so
			// they keep the new choice even if initializeDevice then throws.
			Flashy.PREFERENCES_NODE.put(PREF_SENSOR_MODEL, selectedSensor.toString());
			mDevice.setSensorModel(selectedSensor);

			final List<Operations.ProgressTask> tasks;
			try {
				// mSerialNumber is inherited from Controller_GUI and is not read from any control
				// in this class.
				tasks = mDevice.initializeDevice(mSerialNumber);
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
				// After an error dialog no tasks are run.
				return;
			}

			executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
		});
	}

	@Override
	public void generateAdvancedInitializationGUI(final VBox advancedGUI) {
		// The RAM upload during initialization passes ".bix", while the ROM uploads below pass the
		// same ".iic" and ".xsvf" strings as DAVIS240_CLI.
		addAdvancedFirmwareRAMGUI(advancedGUI, ".bix", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(final VBox simpleGUI) {
		addSimpleFirmwareAndFPGALogicUpdateGUI(simpleGUI, mDevice);
	}

	@Override
	public void generateAdvancedUpdateGUI(final VBox advancedGUI) {
		addAdvancedFirmwareROMGUI(advancedGUI, ".iic", mDevice);
		addAdvancedLogicROMGUI(advancedGUI, ".xsvf", mDevice);
		addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);
		addResetButton(advancedGUI, mDevice);
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}

}
