/*
 * Builds the JavaFX panels for an FX3RedTester board. The given UsbDevice is wrapped once in an
 * FX3RedTester, and that same object is handed to every inherited helper and button handler. The
 * update panels add a USB transfer test. The advanced update panel also streams error-endpoint
 * messages into a text area.
 */
package com.evtator.flashy.controllers;

import com.evtator.flashy.Flashy_GUI;
import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.devices.FX3RedTester;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * Defines the high level interaction for the FX3RedTester type of devices.
 */
public class FX3RedTester_GUI extends Controller_GUI {
	/**
	 * Single device wrapper shared by all panels and handlers, so they all act on one board
	 * connection.
	 */
	private final FX3RedTester mDevice;

	public FX3RedTester_GUI(final UsbDevice device) {
		mDevice = new FX3RedTester(device);
	}

	@Override
	public void generateSimpleInitializationGUI(final VBox simpleGUI) {
		GUISupport.addPrimaryButtonWithMouseClickedHandler(simpleGUI, "Initialize", true, null, (mouse) -> {
			final List<Operations.ProgressTask> tasks;

			try {
				// If building the task list throws, the error is shown in a dialog and the lambda
				// returns, so no task runs and no completion message appears.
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
		addSimpleFirmwareAndFPGALogicUpdateGUI(simpleGUI, mDevice);

		addUSBTestButton(simpleGUI);
	}

	@Override
	public void generateAdvancedUpdateGUI(final VBox advancedGUI) {
		addAdvancedFirmwareROMGUI(advancedGUI, ".img", mDevice);
		addAdvancedLogicROMGUI(advancedGUI, ".bit", mDevice);

		addUSBTestButton(advancedGUI);

		addResetButton(advancedGUI, mDevice);

		GUISupport.addLabel(advancedGUI, "USB Error Messages", "USB endpoint 1 error messages.");

		final TextArea usbErrorTextArea = new TextArea();
		advancedGUI.getChildren().add(usbErrorTextArea);

		// The listener callback is not assumed to run on the JavaFX thread, so each message is
		// posted through runTaskOnJavaFXThread before the TextArea is touched.
		mDevice.listenToErrorEndpoint(
			(s) -> GUISupport.runTaskOnJavaFXThread(() -> usbErrorTextArea.appendText(s + "\n")));
	}

	@Override
	public void generateInfoGUI(final VBox infoGUI) {
		addInfoGUI(infoGUI, mDevice);
	}

	private void addUSBTestButton(final VBox gui) {
		GUISupport.addButtonWithMouseClickedHandler(gui, "Start USB Transfer Test", true, null, (mouse) -> {
			final Dialog<Void> outputDialog = new Dialog<>();
			final TextArea outputTextArea = new TextArea();
			final ButtonType doneButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);

			outputDialog.setTitle("USB Testing");
			outputDialog.setHeaderText("USB Test Results");
			outputDialog.getDialogPane().setContent(outputTextArea);
			outputDialog.getDialogPane().getButtonTypes().add(doneButton);
			// OK stays disabled while the test runs, so the user cannot dismiss the dialog before
			// the success or failure handler re-enables it.
			outputDialog.getDialogPane().lookupButton(doneButton).setDisable(true);

			// show() does not block, so the handler goes on to start the test while the dialog is
			// open.
			outputDialog.show();

			try {
				// Each chunk of test output is appended as-is with no added newline, and is posted
				// to the JavaFX thread first.
				final Operations.ProgressTask task = mDevice
					.doUSBTesting((s) -> GUISupport.runTaskOnJavaFXThread(() -> outputTextArea.appendText(s)));

				// Both handlers are attached before the task is handed to the executor, so even a
				// task that finishes at once still re-enables the button.
				task.setOnSucceeded((event) -> outputDialog.getDialogPane().lookupButton(doneButton)
					.setDisable(false));

				task.setOnFailed((event) -> {
					final Throwable ex = event.getSource().getException();

					// The failing throwable's stack trace is printed into an in-memory
					// StringWriter, so the whole trace can be shown as text in the dialog.
					final StringWriter writer = new StringWriter();
					final PrintWriter printWriter = new PrintWriter(writer);
					ex.printStackTrace(printWriter);

					outputTextArea.appendText("Exception: " + ex + " - Stacktrace: " + writer);

					outputDialog.getDialogPane().lookupButton(doneButton).setDisable(false);
				});

				// Runs the test on the shared executor, so the test does not run inside this click
				// handler.
				Flashy_GUI.EXECUTOR.execute(task);
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		});
	}
}
