/*
 * Lets the user choose which camera model an empty FX2 device should be initialized as, then fills
 * two holder boxes with that model's simple and advanced initialization panels. The holders are
 * fields shared by both initialization methods, and a combo-box listener rebuilds both whenever
 * the selection changes. The last model built without error is stored in preferences and
 * reselected next time. Update and info panels are left empty.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.GUISupport;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class FX2Empty_GUI extends Controller_GUI {
	/**
	 * Each entry must match a case in the listener's switch, or selecting it builds no panels.
	 */
	private static final List<String> AVAILABLE_DEVICES = List.of("DAVIS240", "DVS128");
	private static final String PREF_DEVICE = "FX2.LastDevice";

	private final UsbDevice mDevice;

	/**
	 * The holders are fields, so the listener can refill them after
	 * generateAdvancedInitializationGUI has already attached mAdvanced.
	 */
	private final VBox mSimple = new VBox(20);
	private final VBox mAdvanced = new VBox(20);

	public FX2Empty_GUI(UsbDevice device) {
		mDevice = device;
	}

	@Override
	public void generateSimpleInitializationGUI(VBox simpleGUI) {
		final HBox modelSelectBox = new HBox(10);
		simpleGUI.getChildren().add(modelSelectBox);

		GUISupport.addLabel(modelSelectBox, "Camera Model", "Select camera model to initialize.");

		// Created with index -1 and given its value only after the listener is attached.
		final ComboBox<String> deviceSelector = GUISupport.addComboBox(modelSelectBox, AVAILABLE_DEVICES, -1);
		deviceSelector.valueProperty().addListener((observable, oldVal, newVal) -> {
			// Both holders are cleared first, so panels from a previously selected model do not
			// pile up.
			mSimple.getChildren().clear();
			mAdvanced.getChildren().clear();

			try {
				final Controller_GUI newController = switch (newVal) {
					case "DAVIS240" -> new DAVIS240_GUI(mDevice);
					case "DVS128" -> new DVS128_GUI(mDevice);
					default -> null;
				};

				if (newController != null) {
					newController.generateSimpleInitializationGUI(mSimple);
					newController.generateAdvancedInitializationGUI(mAdvanced);
				}
			} catch (final Exception e) {
				// If the controller fails to initialize, display the exception message in the GUI and return.
				GUISupport.showDialogException(e);
				// Returning here skips saving the preference, so a model whose panels failed is
				// not stored as the last device.
				return;
			}

			Flashy.PREFERENCES_NODE.put(PREF_DEVICE, newVal);
		});
		// The value is set after the listener is attached, so the listener runs and builds the
		// panels for the stored model, or for DAVIS240 when nothing is stored yet.
		deviceSelector.setValue(Flashy.PREFERENCES_NODE.get(PREF_DEVICE, AVAILABLE_DEVICES.getFirst()));

		// Add Device GUI.
		mSimple.getStyleClass().add("information-container");
		simpleGUI.getChildren().add(mSimple);
	}

	@Override
	public void generateAdvancedInitializationGUI(VBox advancedGUI) {
		advancedGUI.getChildren().add(mAdvanced);
	}

	@Override
	public void generateSimpleUpdateGUI(VBox simpleGUI) {
		// Not supported.
	}

	@Override
	public void generateAdvancedUpdateGUI(VBox advancedGUI) {
		// Not supported.
	}

	@Override
	public void generateInfoGUI(VBox infoGUI) {
		// Not supported.
	}
}
