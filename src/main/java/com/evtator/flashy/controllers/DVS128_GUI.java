/*
 * Builds the JavaFX panels for a DVS128 around one DVS128 wrapper, passed to the inherited panel
 * helpers or used by button handlers. Initialization writes a serial number, and the advanced
 * initialization panel is given the .bix firmware extension. Both update panels offer only an
 * EEPROM erase, and the advanced one adds serial number and reset controls. Each handler gets a
 * list of progress tasks from the device and runs it with a completion message, or shows an
 * exception dialog if building the list fails.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.DVS128;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.util.List;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class DVS128_GUI extends Controller_GUI {

	/**
	 * Created once per controller, so every panel and handler works on the same DVS128 wrapper.
	 */
	private final DVS128 mDevice;

	public DVS128_GUI(UsbDevice device) {
		this.mDevice = new DVS128(device);
	}

	@Override
	public void generateSimpleInitializationGUI(VBox simpleGUI) {
		addSerialNumberField(simpleGUI, DVS128.SERIAL_NUMBER_MAX_SIZE);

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
							List<ProgressTask> tasks;

							try {
								// mSerialNumber is read when the button is clicked, so it holds
								// whatever the field left there at that moment, not its value when
								// the panel was built.
								tasks = mDevice.initializeDevice(mSerialNumber);
							}
							catch (Exception e) {
								GUISupport.showDialogException(e);

								// Returning skips executeTasksWithProgress, because no task list
								// exists when initializeDevice throws.
								return;
							}

							executeTasksWithProgress(tasks, MESSAGE_INIT_COMPLETE);
						});
	}

	@Override
	public void generateAdvancedInitializationGUI(VBox advancedGUI) {
		addAdvancedFirmwareRAMGUI(advancedGUI, ".bix", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(VBox simpleGUI) {
		GUISupport
				.addLabel(
						simpleGUI,
						"For older devices, such as the DVS128, we only support reflashing by first erasing the EEPROM.",
						"Erase the device EEPROM, so that it appears as a blank FX2 device again.");

		GUISupport.addButtonWithMouseClickedHandler(simpleGUI, "Erase EEPROM", true, null, (MouseEvent event) -> {
			try {
				List<ProgressTask> tasks = mDevice.eraseROM();

				// Unlike the advanced panel, this message asks the user to unplug, replug and
				// press REFRESH before going on.
				executeTasksWithProgress(tasks,
						"EEPROM erased successfully! Please unplug, then replug your device, and press the REFRESH button to continue.");
			}
			catch (Exception e) {
				GUISupport.showDialogException(e);
			}
		});
	}

	@Override
	public void generateAdvancedUpdateGUI(VBox advancedGUI) {
		GUISupport
				.addLabel(
						advancedGUI,
						"For older devices, such as the DVS128, we only support erasing the EEPROM and setting the serial number.",
						"Erase the device EEPROM, so that it appears as a blank FX2 device again, or set the serial number.");

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Erase EEPROM", true, null, (MouseEvent event) -> {
			try {
				List<ProgressTask> tasks = mDevice.eraseROM();

				executeTasksWithProgress(tasks, "EEPROM erased successfully!");
			}
			catch (Exception e) {
				GUISupport.showDialogException(e);
			}
		});

		// This serial number field has the same limit as the simple initialization field.
		addAdvancedSerialNumberGUI(advancedGUI, DVS128.SERIAL_NUMBER_MAX_SIZE, mDevice);

		addResetButton(advancedGUI, mDevice);
	}

	@Override
	public void generateInfoGUI(VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}

}
