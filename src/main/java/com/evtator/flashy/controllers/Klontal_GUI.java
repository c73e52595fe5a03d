/*
 * Builds the JavaFX panels for a Klontal board. The simple initialization panel only shows a
 * notice, while the advanced one loads firmware into RAM. The advanced update panel starts with an
 * authentication key row. Its boolean property controls whether the firmware ROM, logic ROM and
 * serial-number rows are visible. Config read, config erase, log sending and reset buttons follow,
 * then a text area fed by the error-endpoint listener.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.Klontal;
import com.evtator.flashy.utils.GUISupport;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Defines the high level interaction for the Klontal type of devices.
 */
public class Klontal_GUI extends Controller_GUI {
	/**
	 * Single device wrapper shared by every panel and handler built here.
	 */
	private final Klontal mDevice;

	public Klontal_GUI(final UsbDevice device) {
		mDevice = new Klontal(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		GUISupport.addHeaderLabel(simpleGUI, "One-step initialization not supported for this prototype.",
			"Initialization unsupported!");
	}

	@Override
	public void generateAdvancedInitializationGUI(final VBox advancedGUI) {
		addAdvancedFirmwareRAMGUI(advancedGUI, ".img", mDevice);
	}

	@Override
	public void generateSimpleUpdateGUI(final VBox simpleGUI) {
		addSimpleFirmwareAndFPGALogicUpdateGUI(simpleGUI, mDevice);
	}

	@Override
	public void generateAdvancedUpdateGUI(final VBox advancedGUI) {
		// The returned property is the value the three ROM and serial rows are bound to below.
		final SimpleBooleanProperty authValid = addAdvancedAuthenticationKeyGUI(advancedGUI,
			mDevice);

		final HBox firmwareROM = addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);
		final HBox logicROM = addAdvancedLogicROMGUI(advancedGUI, ".bit", mDevice);
		// The serial-number row is given Device.SERIAL_NUMBER_MAX_SIZE as its size limit.
		final HBox serialNumber = addAdvancedSerialNumberGUI(advancedGUI, Device.SERIAL_NUMBER_MAX_SIZE, mDevice);

		// Show these only if authenticated.
		firmwareROM.visibleProperty().bind(authValid);
		logicROM.visibleProperty().bind(authValid);
		serialNumber.visibleProperty().bind(authValid);

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Read configuration", true, null,
			(mouse) -> {
				try {
					// The header shows the config string's length in characters; the full text
					// goes in a TextArea inside an information alert.
					final String config = mDevice.readCurrentConfig();
					final TextArea outputTextArea = new TextArea();
					outputTextArea.appendText(config);
					GUISupport.showDialogAlert(Alert.AlertType.INFORMATION, "On-device memory configuration",
						"Length: " + config.length(), outputTextArea);
				}
				catch (final Exception e) {
					GUISupport.showDialogException(e);
				}
			});

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Erase configuration", true, null, (mouse) -> {
			try {
				// Errors from the erase and log actions are shown in a dialog rather than thrown
				// out of the click handler.
				mDevice.eraseCurrentConfig();
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		});

		GUISupport.addButtonWithMouseClickedHandler(advancedGUI, "Send all log messages", true, null,
			(mouse) -> {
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

		// Messages are posted to the JavaFX thread, with one line added per message, because the
		// callback thread is not assumed to be the UI thread.
		mDevice.listenToErrorEndpoint(
			(s) -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}
}
