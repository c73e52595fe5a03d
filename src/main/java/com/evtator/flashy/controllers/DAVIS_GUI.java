/*
 * Builds the JavaFX panels for a DAVIS device. These are an initialization form with sensor model,
 * color variant and serial number; a RAM firmware upload; update panels with firmware, logic,
 * serial, color filter and reset controls; and an info panel. All controls act on one DAVIS made
 * from the UsbDevice. The last chosen model, color variant and color filter are kept in the Flashy
 * preferences under the three PREF_ keys and reused as starting values whenever the panels are
 * built. The advanced update panel also shows the device's USB error-endpoint messages in a text
 * area.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.ColorFilter;
import com.evtator.flashy.devices.DAVIS;
import com.evtator.flashy.devices.DavisSensorModel;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.util.EnumSet;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DAVIS_GUI extends Controller_GUI {

	/**
	 * These keys start with "DAVIS." where DAVIS240_GUI uses "DAVIS240.", so the two controllers
	 * remember separate choices.
	 */
	private static final String PREF_SENSOR_MODEL = "DAVIS.SensorModel";
	private static final String PREF_COLOR_VARIANT = "DAVIS.ColorVariant";
	private static final String PREF_COLOR_FILTER = "DAVIS.ColorFilter";

	private final DAVIS mDevice;

	public DAVIS_GUI(final UsbDevice device) {
		mDevice = new DAVIS(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		final HBox sensorSelectBox = new HBox(10);
		simpleGUI.getChildren().add(sensorSelectBox);

		GUISupport.addLabel(sensorSelectBox, "Sensor Model", "Select sensor model.");
		final String savedSensorModel = Flashy.PREFERENCES_NODE.get(PREF_SENSOR_MODEL, mDevice.getSensorModel().toString());
		final ComboBox<DavisSensorModel> sensorSelector = GUISupport.addComboBox(sensorSelectBox, DAVIS.availableSensorModels(),
			DavisSensorModel.getTypeByName(savedSensorModel));

		// With no stored value, the checkbox starts at the device's current color-sensor setting.
		final boolean savedColorCheckbox = Flashy.PREFERENCES_NODE.getBoolean(PREF_COLOR_VARIANT, mDevice.isColorSensor());
		final CheckBox colorCheckbox = GUISupport.addCheckBox(simpleGUI, "Color Variant", savedColorCheckbox);

		addSerialNumberField(simpleGUI, Device.SERIAL_NUMBER_MAX_SIZE);

		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, mouse -> {
			final DavisSensorModel selectedSensor = sensorSelector.getValue();
			// Preferences and device settings are written before initializeDevice is called, so a
			// failed initialization still keeps the new choices.
			Flashy.PREFERENCES_NODE.put(PREF_SENSOR_MODEL, selectedSensor.toString());
			mDevice.setSensorModel(selectedSensor);

			final boolean colorVariant = colorCheckbox.isSelected();
			Flashy.PREFERENCES_NODE.putBoolean(PREF_COLOR_VARIANT, colorVariant);
			mDevice.setColorSensor(colorVariant);

			final List<Operations.ProgressTask> tasks;
			try {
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
		// DAVIS passes ".img" for both RAM and ROM firmware and ".bit" for logic, matching
		// DAVIS_CLI.
		addAdvancedFirmwareRAMGUI(advancedGUI, ".img", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(final VBox simpleGUI) {
		addSimpleFirmwareAndFPGALogicUpdateGUI(simpleGUI, mDevice);
	}

	@Override
	public void generateAdvancedUpdateGUI(final VBox advancedGUI) {
		addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);
		addAdvancedLogicROMGUI(advancedGUI, ".bit", mDevice);
		addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);

		final HBox colorFilterBox = new HBox(10);
		advancedGUI.getChildren().add(colorFilterBox);

		GUISupport.addLabel(colorFilterBox, "Color Filter", "Select the type of color filter the device has.");
		// Without a stored filter the combo box starts at ColorFilter.NONE; the value makes the
		// same toString and getTypeByName round trip as the sensor model.
		final String savedColorFilter = Flashy.PREFERENCES_NODE.get(PREF_COLOR_FILTER, ColorFilter.NONE.toString());
		final ComboBox<ColorFilter> colorFilterComboBox = GUISupport.addComboBox(colorFilterBox, EnumSet.allOf(ColorFilter.class),
			ColorFilter.getTypeByName(savedColorFilter));

		GUISupport.addButtonWithMouseClickedHandler(colorFilterBox, "Write Color Filter", true, null, mouse -> {
			final ColorFilter colorFilter = colorFilterComboBox.getValue();
			// The chosen filter is saved before the write, so it is remembered even if
			// colorFilterToROM throws.
			Flashy.PREFERENCES_NODE.put(PREF_COLOR_FILTER, colorFilter.toString());

			try {
				final List<Operations.ProgressTask> tasks = mDevice.colorFilterToROM(colorFilter);
				executeTasksWithProgress(tasks, "Color filter written successfully!");
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		});

		addResetButton(advancedGUI, mDevice);

		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");
		final TextArea usbErrorTextArea = new TextArea();
		advancedGUI.getChildren().add(usbErrorTextArea);

		// The listener is attached whenever this panel is built. It may be called off the JavaFX
		// application thread, and JavaFX controls must be changed on that thread, so each message
		// is appended through runTaskOnJavaFXThread with a newline that keeps one message per
		// line.
		mDevice.listenToErrorEndpoint(s -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}

}
