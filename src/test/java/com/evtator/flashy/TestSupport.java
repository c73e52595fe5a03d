package com.evtator.flashy;

import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.usb4java.LibUsb;
import org.usb4java.StandInBus;

/**
 * What the tests share: the JavaFX toolkit, started once for all of them; devices of the stand-in
 * bus (stubs/standin-bus.json, by index); the program run in a JVM of its own, since Flashy_CLI
 * starts and exits JavaFX.
 */
public final class TestSupport {
	public static final int DVXPLORER = 0;
	public static final int DVXPLORER_LITE = 1;
	public static final int DVX_MINI = 2;
	public static final int DVX_MICRO = 3;
	public static final int DVX_HD = 4;
	public static final int GLARUS = 5;
	public static final int KLONTAL = 6;
	public static final int DAVIS = 7;
	public static final int DAVIS240 = 8;
	public static final int DVS128 = 9;
	public static final int FX3RED_TESTER = 10;
	public static final int EMPTY_FX2 = 11;
	public static final int EMPTY_FX3 = 12;
	public static final int UNSUPPORTED = 13;

	/**
	 * Guarded by the class lock, so the toolkit and LibUsb are set up once per test JVM. A second
	 * Platform.startup would throw IllegalStateException.
	 */
	private static boolean sStarted;

	private TestSupport() {
	}

	public static synchronized void startToolkit() {
		if (!sStarted) {
			Platform.startup(() -> {
			});
			// Without this, closing the last window in closeWindows would end the JavaFX platform,
			// and every later onFx would time out.
			Platform.setImplicitExit(false);
			LibUsb.init(null);
			sStarted = true;
		}
	}

	/**
	 * The device at the index of a fresh stand-in bus, opened.
	 */
	public static UsbDevice openDevice(final int index) throws IOException {
		startToolkit();
		// Each open starts from fresh device state, so tests can assert on the full list of
		// requests a device has received.
		StandInBus.resetBus();

		final UsbDevice device = Operations.getDevicesList().get(index);
		device.open();
		return device;
	}

	/**
	 * Runs the tasks in order on this thread; the first failure is thrown.
	 */
	public static void runTasks(final List<ProgressTask> tasks) throws Exception {
		for (final ProgressTask task : tasks) {
			// run() keeps a failure inside the task. get() rethrows it as an ExecutionException,
			// which stops the loop before any later task runs.
			task.run();
			task.get();
		}
	}

	/**
	 * Runs Flashy.main with the arguments in a new JVM on the stand-in bus; returns what it printed
	 * on standard output and standard error, or fails when it has not ended within 60 seconds.
	 */
	public static String runFlashy(final String... args) throws Exception {
		// The child uses the same java binary and the same preferences root as the tests. Under
		// Surefire the test class path comes from its own property; otherwise java.class.path is
		// used.
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Dglass.platform=Headless", "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
			"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			Flashy.class.getName()));
		command.addAll(List.of(args));

		final File output = File.createTempFile("flashy", ".out");
		output.deleteOnExit();
		// Standard error is merged into standard output, and both go to a file rather than a pipe,
		// so the child never blocks on an unread pipe.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			// The JVM is killed so it cannot outlive the test.
			process.destroyForcibly();
			throw new TimeoutException("Flashy did not end within 60 seconds: " + String.join(" ", args));
		}

		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs the callable on the JavaFX thread and returns its result.
	 */
	public static <T> T onFx(final Callable<T> callable) throws Exception {
		startToolkit();
		final FutureTask<T> task = new FutureTask<>(callable);
		// Must not be called from the JavaFX thread itself: the task would wait behind the blocked
		// caller until the 30 s timeout. A failure of the callable arrives as an
		// ExecutionException.
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Waits until a showing dialog holds the text (in a label of its content or header), up to the
	 * timeout; true when one does.
	 */
	public static boolean awaitDialogText(final String text, final long timeoutMillis) throws Exception {
		final long deadline = System.currentTimeMillis() + timeoutMillis;

		while (System.currentTimeMillis() < deadline) {
			// The scene graph is only read on the JavaFX thread, so each check of the 50 ms poll
			// goes through onFx.
			if (onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
				.map(window -> window.getScene().getRoot())
				.anyMatch(root -> texts(root).stream().anyMatch(t -> t.contains(text))))) {
				return true;
			}

			Thread.sleep(50);
		}

		return false;
	}

	/**
	 * Closes every showing window.
	 */
	public static void closeWindows() throws Exception {
		onFx(() -> {
			// A copy is needed because hiding a window removes it from Window.getWindows() while
			// it is being iterated.
			List.copyOf(Window.getWindows()).forEach(Window::hide);
			return null;
		});
	}

	/**
	 * The texts of the labeled controls under the node, dialog headers included.
	 */
	public static List<String> texts(final Node node) {
		final List<String> texts = new ArrayList<>();

		if ((node instanceof Labeled labeled) && (labeled.getText() != null)) {
			texts.add(labeled.getText());
		}
		// The header is taken from the pane itself as well as from any labels below it.
		if ((node instanceof DialogPane pane) && (pane.getHeaderText() != null)) {
			texts.add(pane.getHeaderText());
		}
		if (node instanceof Parent parent) {
			parent.getChildrenUnmodifiable().forEach(child -> texts.addAll(texts(child)));
		}

		return texts;
	}
}
