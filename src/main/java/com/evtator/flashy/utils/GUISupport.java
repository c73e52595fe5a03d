package com.evtator.flashy.utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The controls and dialogs that the GUI controllers build their panes from. Each add* method
 * creates one plain JavaFX control, adds it at the end of the given pane and returns it. Header
 * labels carry the style class "header-label" and primary buttons "primary-button" (styled by
 * Flashy_GUI's stylesheet). Dialogs never block: they are shown with show(), not showAndWait(), on
 * the JavaFX thread (moved there when called from another thread), and are owned by the main window
 * when there is one. Only the file chooser waits, as it has to return the chosen file.
 */
public final class GUISupport {
	private GUISupport() {
		throw new IllegalStateException("Utility class. Cannot be instantiated.");
	}

	/**
	 * A label; tooltip may be null (none). In a VBox the text wraps to the pane's width; in a row
	 * (HBox) it keeps its full width, and the row's controls are aligned on their text baseline.
	 */
	public static Label addLabel(final Pane pane, final String text, final String tooltip) {
		final Label label = new Label(text);
		label.setTooltip((tooltip == null) ? null : new Tooltip(tooltip));

		// Wrapping needs a parent that limits the width, as a VBox does. Elsewhere the label keeps
		// its preferred width, so a narrow row never cuts it to an ellipsis.
		if (pane instanceof VBox) {
			label.setWrapText(true);
		}
		else {
			label.setMinWidth(Region.USE_PREF_SIZE);
		}

		if (pane instanceof HBox row) {
			// This alignment is set on the row and applies to all of its children, not only to
			// this label.
			row.setAlignment(Pos.BASELINE_LEFT);
		}

		pane.getChildren().add(label);
		return label;
	}

	/** A section heading: a label with the style class "header-label". */
	public static Label addHeaderLabel(final Pane pane, final String text, final String tooltip) {
		final Label label = addLabel(pane, text, tooltip);
		label.getStyleClass().add("header-label");
		return label;
	}

	/** A text field; in a row (HBox) it takes the width left over by the other controls. */
	public static TextField addTextField(final Pane pane, final String text) {
		final TextField field = new TextField(text);
		// Hgrow is read only by an HBox parent. In other panes this constraint has no effect.
		HBox.setHgrow(field, Priority.ALWAYS);
		pane.getChildren().add(field);
		return field;
	}

	public static CheckBox addCheckBox(final Pane pane, final String text, final boolean selected) {
		final CheckBox checkBox = new CheckBox(text);
		checkBox.setSelected(selected);
		pane.getChildren().add(checkBox);
		return checkBox;
	}

	/**
	 * A combo box of the values, in their iteration order, with the value at selectedIndex selected
	 * (none for -1 or any index outside the values).
	 */
	public static <T> ComboBox<T> addComboBox(final Pane pane, final Collection<T> values, final int selectedIndex) {
		final ComboBox<T> comboBox = new ComboBox<>(FXCollections.observableArrayList(values));

		if ((selectedIndex >= 0) && (selectedIndex < values.size())) {
			comboBox.getSelectionModel().select(selectedIndex);
		}

		pane.getChildren().add(comboBox);
		return comboBox;
	}

	/**
	 * A combo box of the values with the given one selected. When selected is null or not among the
	 * values (an unknown saved preference), the first value is selected, so the box is never
	 * empty.
	 */
	public static <T> ComboBox<T> addComboBox(final Pane pane, final Collection<T> values, final T selected) {
		final List<T> list = List.copyOf(values);
		// The index comes from the copy, whose order is the iteration order of values, so it
		// selects the same element in the box.
		return addComboBox(pane, values, list.contains(selected) ? list.indexOf(selected) : 0);
	}

	/**
	 * A button that runs handler when clicked.
	 *
	 * @param enabled whether the button can be clicked (false: shown, but disabled).
	 * @param tooltip the text shown when the mouse rests on the button; null for none.
	 */
	public static Button addButtonWithMouseClickedHandler(final Pane pane, final String text, final boolean enabled,
		final String tooltip, final EventHandler<MouseEvent> handler) {
		final Button button = new Button(text);
		button.setDisable(!enabled);
		// Keeps the button from shrinking below its text when the row is narrow.
		button.setMinWidth(Region.USE_PREF_SIZE);
		button.setTooltip((tooltip == null) ? null : new Tooltip(tooltip));
		// Only mouse clicks run the handler. The button's action event (keyboard, fire()) does
		// not.
		button.setOnMouseClicked(handler);
		pane.getChildren().add(button);
		return button;
	}

	/**
	 * The main action of a pane (Initialize, Update): the same as
	 * {@link #addButtonWithMouseClickedHandler}, with the style class "primary-button".
	 */
	public static Button addPrimaryButtonWithMouseClickedHandler(final Pane pane, final String text,
		final boolean enabled, final String tooltip, final EventHandler<MouseEvent> handler) {
		final Button button = addButtonWithMouseClickedHandler(pane, text, enabled, tooltip, handler);
		button.getStyleClass().add("primary-button");
		return button;
	}

	/** Runs the runnable now when called on the JavaFX thread, else later on it (runLater). */
	public static void runTaskOnJavaFXThread(final Runnable runnable) {
		// On the JavaFX thread the runnable runs inline, in call order. runLater would defer it
		// even there.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		}
		else {
			Platform.runLater(runnable);
		}
	}

	/**
	 * Shows an alert with the given content below its header (header may be null); returns at once.
	 */
	public static void showDialogAlert(final Alert.AlertType type, final String title, final String header,
		final Node content) {
		showAlert(type, title, header, content, null);
	}

	public static void showDialogInformation(final String message) {
		showAlert(Alert.AlertType.INFORMATION, "Information", null, wrappedLabel(message), null);
	}

	public static void showDialogError(final String message) {
		showAlert(Alert.AlertType.ERROR, "Error", null, wrappedLabel(message), null);
	}

	/** Shows the exception's class and message, with its stack trace in the expandable part. */
	public static void showDialogException(final Exception exception) {
		showDialogThrowable(exception);
	}

	/** Shows the exception that made a task fail, as {@link #showDialogException(Exception)}. */
	public static void showDialogException(final WorkerStateEvent event) {
		showDialogThrowable(event.getSource().getException());
	}

	/**
	 * Shows the task's title, message and progress, and closes once the task has succeeded, failed
	 * or been cancelled (the task's own handlers report the outcome). Hide closes it earlier and
	 * leaves the task running.
	 */
	public static void showDialogProgress(final Task<?> task) {
		runTaskOnJavaFXThread(() -> {
			// The task may have ended before this ran through runLater. A dialog shown then would
			// never close, because the running listener would not fire again.
			if (task.isDone()) {
				return;
			}

			final Dialog<Void> dialog = new Dialog<>();
			// Bound, so later updateTitle calls from the task show in the dialog.
			dialog.titleProperty().bind(task.titleProperty());
			dialog.headerTextProperty().bind(task.titleProperty());

			final Label message = new Label();
			message.textProperty().bind(task.messageProperty());
			message.setWrapText(true);

			final ProgressBar progress = new ProgressBar();
			progress.progressProperty().bind(task.progressProperty());
			progress.setMaxWidth(Double.MAX_VALUE);

			final VBox content = new VBox(10, message, progress);
			// This is the same width as wrappedLabel's.
			content.setPrefWidth(450);
			dialog.getDialogPane().setContent(content);
			// A CANCEL_CLOSE button is what lets a Dialog be closed; without one, the window's
			// close button is ignored.
			dialog.getDialogPane().getButtonTypes().add(new ButtonType("Hide", ButtonBar.ButtonData.CANCEL_CLOSE));

			task.runningProperty().addListener((_, _, running) -> {
				// running is also false before the task is scheduled. isDone limits closing to the
				// three end states.
				if (!running && task.isDone()) {
					dialog.close();
				}
			});

			show(dialog);
		});
	}

	/**
	 * Lets the user choose an existing file matching one of the patterns (such as "*.img"),
	 * starting in initialPath's directory (or initialPath itself when it is a directory) when it
	 * exists. Waits for the choice; returns null when cancelled.
	 */
	public static File showDialogLoadFile(final String title, final List<String> patterns, final String initialPath) {
		final FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		// The filter's description lists the patterns: title "Firmware" with ["*.img"] gives
		// "Firmware [*.img]".
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title + " " + patterns, patterns));

		if (initialPath != null) {
			final File initial = new File(initialPath);
			// getAbsoluteFile comes first, so a bare name such as "fw.img" still has a parent, the
			// working directory.
			final File directory = initial.isDirectory() ? initial : initial.getAbsoluteFile().getParentFile();

			// Only set when the directory exists, so a path that no longer exists falls back to
			// the chooser's default.
			if ((directory != null) && directory.isDirectory()) {
				chooser.setInitialDirectory(directory);
			}
		}

		// Not moved to the JavaFX thread: the caller must already be on it, and this blocks until
		// the user chooses or cancels.
		return chooser.showOpenDialog(owner());
	}

	private static void showDialogThrowable(final Throwable exception) {
		final StringWriter trace = new StringWriter();
		// The trace includes the chain of causes.
		exception.printStackTrace(new PrintWriter(trace));
		final TextArea traceArea = new TextArea(trace.toString());
		traceArea.setEditable(false);
		showAlert(Alert.AlertType.ERROR, "Error", exception.getClass().getSimpleName(),
			wrappedLabel(String.valueOf(exception.getMessage())), traceArea);
	}

	private static void showAlert(final Alert.AlertType type, final String title, final String header,
		final Node content, final Node expandableContent) {
		runTaskOnJavaFXThread(() -> {
			final Alert alert = new Alert(type);
			alert.setTitle(title);
			alert.setHeaderText(header);
			alert.getDialogPane().setContent(content);
			// A null expandableContent leaves the alert without a details part.
			alert.getDialogPane().setExpandableContent(expandableContent);
			alert.setResizable(true);
			show(alert);
		});
	}

	private static Label wrappedLabel(final String text) {
		final Label label = new Label(text);
		label.setWrapText(true);
		label.setPrefWidth(450);
		return label;
	}

	private static void show(final Dialog<?> dialog) {
		// initOwner must be called before show. A null owner leaves the dialog without owner.
		dialog.initOwner(owner());
		dialog.show();
	}

	/**
	 * A main window (a showing stage without owner, the focused one first), else null. Never a
	 * dialog: a dialog closes its own dialogs when it closes.
	 */
	private static Window owner() {
		return Window.getWindows().stream()
			.filter(window -> window.isShowing() && (window instanceof Stage stage) && (stage.getOwner() == null))
			.min(Comparator.comparing(window -> !window.isFocused())).orElse(null);
	}
}
