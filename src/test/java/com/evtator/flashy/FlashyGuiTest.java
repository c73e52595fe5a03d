/*
 * The tests drive the GUI's controls on the JavaFX thread and check what reaches the simulated
 * devices: their flash, RAM and stored parameters, along with the saved preferences. panes opens
 * one device and has its controller fill five VBoxes. In order these are simple initialization,
 * advanced initialization, simple update, advanced update and information, and tests pick a pane
 * by that index. nodes walks a control tree, including tab, scroll and titled pane content, and
 * find, row and field locate controls through it by type and text. Actions run through click or
 * fire. The tests then wait for the dialog text with TestSupport.awaitDialogText, or for a window
 * condition with await.
 */
package com.evtator.flashy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.flashy.controllers.Controller_GUI;
import com.evtator.flashy.devices.GlarusBoardRevision;
import com.evtator.flashy.utils.Operations;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.usb4java.SimulatedDevice;
import org.usb4java.StandInBus;

class FlashyGuiTest {
	/**
	 * An instance field, so each test gets a directory of its own.
	 */
	@TempDir
	Path mDir;

	/**
	 * Holds the device that panes opens, which the controller lambda there reads.
	 */
	private UsbDevice mDevice;

	@BeforeEach
	void setUp() throws Exception {
		// The toolkit must be running before any control is created.
		TestSupport.startToolkit();
		// Cleared so that choices saved by an earlier test neither preselect controls nor satisfy
		// this test's preference checks.
		Flashy.PREFERENCES_NODE.clear();
		// As Flashy_CLI's: the device on the same port, listed again and opened.
		Flashy.setActiveDeviceCallback(port -> Operations.getDevicesList().stream()
			.filter(device -> device.getPortPath().equalsIgnoreCase(port)).findFirst().map(device -> {
				try {
					device.open();
					return device;
				}
				catch (final IOException e) {
					// The lookup is a Function, which cannot throw the checked IOException, so it
					// is wrapped. No device on the port yields null.
					throw new UncheckedIOException(e);
				}
			}).orElse(null));
	}

	@AfterEach
	void tearDown() throws Exception {
		// Closing the windows keeps one test's dialogs from matching another test's
		// awaitDialogText.
		TestSupport.closeWindows();
		Flashy.setActiveDeviceCallback(null);
	}

	@Test
	@SuppressWarnings("unchecked")
	void mainWindowListsDevicesAndShowsChosenDevicesPanes() throws Exception {
		// A fresh bus, so the list can be compared with StandInBus.devices() in bus order.
		StandInBus.resetBus();
		final Flashy_GUI.MainWindow window = new Flashy_GUI.MainWindow();
		final Parent root = onFx(() -> {
			final Stage stage = new Stage();
			window.start(stage);
			return stage.getScene().getRoot();
		});
		// The window holds one ListView, the device list.
		final ListView<UsbDevice> list = find(root, ListView.class, _ -> true);

		assertEquals(StandInBus.devices().stream().map(SimulatedDevice::port).toList(),
			list.getItems().stream().map(UsbDevice::getPortPath).toList());
		assertEquals(List.of("Initialization", "Update", "Information"),
			onFx(() -> find(root, TabPane.class, _ -> true).getTabs().stream().map(Tab::getText).toList()));
		// Before any choice, the panes are those of the device that is selected first.
		assertTrue(onFx(() -> texts(root)).containsAll(List.of("Lite Variant", "Update", "System Information")));

		// The empty FX3: the camera-model chooser; another model rebuilds the panes.
		onFx(() -> list.getSelectionModel().select(TestSupport.EMPTY_FX3));
		// The model chooser is the ComboBox whose items include "DVXplorer".
		final ComboBox<String> models = onFx(() -> find(root, ComboBox.class, box -> box.getItems().contains(
			"DVXplorer")));
		assertTrue(onFx(() -> texts(root)).contains("Sensor Model"));
		// Choosing a model rebuilds the panes for it and saves the choice under FX3.LastDevice.
		onFx(() -> models.setValue("DVXplorer"));
		assertTrue(onFx(() -> texts(root)).contains("Lite Variant"));
		assertFalse(onFx(() -> texts(root)).contains("Sensor Model"));
		assertEquals("DVXplorer", Flashy.PREFERENCES_NODE.get("FX3.LastDevice", null));

		onFx(() -> list.getSelectionModel().select(TestSupport.UNSUPPORTED));
		assertTrue(onFx(() -> texts(root)).stream().anyMatch(text -> text.contains("not supported")));

		// REFRESH lists the devices again and reopens the chosen one.
		final UsbDevice before = list.getSelectionModel().getSelectedItem();
		// fire() sends an ActionEvent rather than the mouse click that click() builds.
		onFx(() -> button(root, "REFRESH").fire());
		final UsbDevice after = list.getSelectionModel().getSelectedItem();
		// A new object on the same port shows that the devices were listed again and the chosen
		// one reopened.
		assertNotSame(before, after);
		assertEquals(before.getPortPath(), after.getPortPath());
		assertTrue(after.isOpen());

		// Stopping the window closes the open device.
		onFx(window::stop);
		assertFalse(after.isOpen());
	}

	@Test
	@SuppressWarnings("unchecked")
	void initializeWritesFirmwareAndSerialAndSavesChoices() throws Exception {
		// The Glarus simple initialization pane; its first ComboBox holds the board revision.
		final VBox simple = panes(TestSupport.GLARUS)[0];
		onFx(() -> {
			find(simple, ComboBox.class, _ -> true).setValue(GlarusBoardRevision.REVISION_A);
			field(simple, "Serial Number").setText("GL21");
		});
		click(simple, "Initialize");
		assertTrue(TestSupport.awaitDialogText("Completed device initialization", 30_000));

		final SimulatedDevice glarus = StandInBus.device(TestSupport.GLARUS);
		// "GL21" is stored left-padded with zeros to 8 bytes, "0000GL21", under parameter key
		// "0,0".
		assertArrayEquals("0000GL21".getBytes(), glarus.storedParameters().get("0,0"));
		final byte[] image = resource("/files/glarus/glarus_rev_a-v11.img");
		// The flash begins with the revision A image that ships with the program.
		assertArrayEquals(image, Arrays.copyOf(glarus.flash(), image.length));
		// Both choices are saved as preferences for the next run.
		assertEquals("REVISION_A", Flashy.PREFERENCES_NODE.get("Glarus.BoardRevision", null));
		assertEquals("GL21", Flashy.PREFERENCES_NODE.get("serialNumber", null));
	}

	// An over-long serial number marks the field red, is not saved and initializes nothing.
	@Test
	void overLongSerialNumberMarksFieldRed() throws Exception {
		final VBox simple = panes(TestSupport.DVX_MINI)[0];
		final TextField serial = field(simple, "Serial Number");
		// Eight characters are accepted: the field keeps no style and the value is saved.
		onFx(() -> serial.setText("12345678"));
		assertEquals("", serial.getStyle());
		// At nine characters the field turns red, and the preference keeps the last accepted
		// value, "12345678".
		onFx(() -> serial.setText("123456789"));
		assertTrue(serial.getStyle().contains("#FF5757"));
		assertEquals("12345678", Flashy.PREFERENCES_NODE.get("serialNumber", null));

		// The over-long value counts as no serial number at all.
		click(simple, "Initialize");
		assertTrue(TestSupport.awaitDialogText("No serial number entered!", 10_000));
		// Only IN requests reached the device, so nothing was written.
		assertTrue(StandInBus.device(TestSupport.DVX_MINI).requests().stream().allMatch(SimulatedDevice.Request::in));
	}

	@Test
	void advancedInitializationUploadsRamFirmware() throws Exception {
		final VBox advanced = panes(TestSupport.DVX_MINI)[1];
		// A boot image: one section of 2 words at 0x1000, then the entry point and the checksum.
		final byte[] image = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 'C', 'Y', 0x1C,
			(byte) 0xB0 }).putInt(2).putInt(0x1000).putInt(0x11223344).putInt(0x55667788).putInt(0).putInt(0x1000)
			.putInt(0x11223344 + 0x55667788).array();
		// The image is 32 bytes: 4 header, 4 word count (2), 4 address (0x1000), 8 data, 4 end
		// length (0), 4 entry and 4 checksum. The checksum is 0x11223344 + 0x55667788 =
		// 0x6688AACC.
		final Path boot = Files.write(mDir.resolve("boot.img"), image);
		// Identical bytes under a .bin name, so only the extension can cause rejection.
		final Path wrong = Files.write(mDir.resolve("boot.bin"), image);
		final TextField file = field(advanced, "Upload firmware to RAM");

		// A file of another extension is not taken.
		onFx(() -> file.setText(wrong.toString()));
		click(advanced, "Upload firmware to RAM");
		assertTrue(TestSupport.awaitDialogText("No RAM firmware file selected!", 10_000));
		// Closes the error dialog so the next await sees only the new one.
		TestSupport.closeWindows();

		onFx(() -> file.setText(boot.toString()));
		click(advanced, "Upload firmware to RAM");
		assertTrue(TestSupport.awaitDialogText("Firmware uploaded successfully!", 30_000));
		// Bytes 12 to 20 of the image are its two data words, and they must be in RAM at 0x1000.
		assertArrayEquals(Arrays.copyOfRange(image, 12, 20), StandInBus.device(TestSupport.DVX_MINI).ram(
			0x1000, 8));
	}

	@Test
	void updateWritesNewerBundledFirmware() throws Exception {
		final VBox simple = panes(TestSupport.DVX_MINI)[2];
		// The Mini reports version 9 while the bundled firmware is 10, so the pane offers an
		// update.
		assertTrue(texts(simple).containsAll(List.of(
			String.format("%nYour device is a DVXplorer Mini, running firmware version 9.%n"),
			"Your firmware version is outdated, the current version is 10.")));
		click(simple, "Update");
		assertTrue(TestSupport.awaitDialogText("Update successful!", 30_000));
		final byte[] image = resource("/files/dvx_mini/dvxplorer_mini-v10-d3851cfb.img");
		assertArrayEquals(image, Arrays.copyOf(StandInBus.device(TestSupport.DVX_MINI).flash(), image.length));

		// The Mini at version 10 is up to date: no Update button.
		final Path bus = Files.writeString(mDir.resolve("bus.json"), new String(resource("/standin-bus.json"),
			StandardCharsets.UTF_8).replace("\"bcdDevice\": 9, \"port\": \"2-1\"", "\"bcdDevice\": 10, \"port\": \"2-1\""));
		// The bus settings now point at the edited copy, where the Mini on port 2-1 reports
		// version 10. panes builds a fresh bus from it.
		System.setProperty(StandInBus.SETTINGS_PROPERTY, bus.toString());
		try {
			final VBox current = panes(TestSupport.DVX_MINI)[2];
			// Only the version line is left: no outdated notice and no Update button.
			assertEquals(List.of(String.format("%nYour device is a DVXplorer Mini, running firmware version 10.%n")),
				texts(current));
		}
		finally {
			// Restores the default bus so later tests see version 9 again.
			System.clearProperty(StandInBus.SETTINGS_PROPERTY);
			StandInBus.resetBus();
		}
	}

	@Test
	void advancedUpdateUsesKeySerialConfigurationAndLogs() throws Exception {
		// The Glarus advanced update pane.
		final VBox advanced = panes(TestSupport.GLARUS)[3];
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		final Path key = Files.write(mDir.resolve("key.der"), generator.generateKeyPair().getPrivate().getEncoded());
		// Eight bytes of plain text, not a boot image; the test checks that they land at the start
		// of flash.
		final Path firmware = Files.write(mDir.resolve("fw.img"), "firmware".getBytes());
		final HBox firmwareRow = row(advanced, "Flash firmware");
		// The firmware row stays hidden until a key is chosen.
		assertFalse(firmwareRow.isVisible());

		onFx(() -> {
			field(advanced, "Select key").setText(key.toString());
			field(advanced, "Flash firmware").setText(firmware.toString());
			field(advanced, "Serial Number").setText("SN24");
		});
		assertTrue(firmwareRow.isVisible());
		click(advanced, "Flash firmware");
		assertTrue(TestSupport.awaitDialogText("Firmware written to ROM successfully!", 10_000));
		final SimulatedDevice glarus = StandInBus.device(TestSupport.GLARUS);
		assertArrayEquals("firmware".getBytes(), Arrays.copyOf(glarus.flash(), 8));

		click(advanced, "Write Serial Number");
		assertTrue(TestSupport.awaitDialogText("Serial number written successfully!", 10_000));
		// "SN24" is padded to "0000SN24", as in the initialization test.
		assertArrayEquals("0000SN24".getBytes(), glarus.storedParameters().get("0,0"));

		click(advanced, "Read configuration");
		// The stored text "exposure=1000\nframe_rate=30\n" is 13 + 1 + 13 + 1 = 28 characters.
		assertTrue(TestSupport.awaitDialogText("Length: 28", 10_000));
		// The configuration text shows in a separate window's text area, so every showing window
		// is searched.
		assertTrue(await(() -> windowTextAreas().anyMatch(text -> text.equals("exposure=1000\nframe_rate=30\n"))));

		click(advanced, "Send all log messages");
		// The pane's first TextArea, which is where the log messages appear.
		final TextArea messages = find(advanced, TextArea.class, _ -> true);
		// One message a line.
		assertTrue(await(() -> messages.getText().lines().toList().containsAll(List.of("Glarus: boot completed",
			"Glarus: IMU ready"))));
	}

	// The FX3Red tester's USB transfer test
	@Test
	void usbTransferTestShowsItsReport() throws Exception {
		click(panes(TestSupport.FX3RED_TESTER)[3], "Start USB Transfer Test");
		assertTrue(TestSupport.awaitDialogText("USB Test Results", 10_000));
		assertTrue(await(() -> windowTextAreas().anyMatch(text -> text.contains("Result: PASSED"))));
	}

	@Test
	void informationPaneListsSystemInformationRows() throws Exception {
		final VBox info = panes(TestSupport.DVXPLORER)[4];
		// Each row's labeled texts are joined with no separator, so a name label that ends in ": "
		// plus a value label reads as "Firmware Version: 8".
		final List<String> rows = info.getChildren().stream().filter(HBox.class::isInstance)
			.map(row -> String.join("", texts(row))).toList();
		// The pane's first labeled control is its heading.
		assertEquals("System Information", texts(info).getFirst());
		// The DVXplorer's values in stubs/standin-bus.json.
		assertTrue(rows.containsAll(List.of("Firmware Version: 8", "Logic Version: 18", "Chip Identifier: 20",
			"DVS Columns: 640", "DVS Rows: 480")), rows.toString());
	}

	/** Opens the device of a fresh bus and generates its controller's five panes, as Flashy_GUI does. */
	private VBox[] panes(final int index) throws Exception {
		mDevice = TestSupport.openDevice(index);
		// The controller builds its controls on the JavaFX thread.
		return TestSupport.onFx(() -> {
			final Controller_GUI controller = Flashy_GUI.controllerFor(mDevice);
			final VBox[] panes = { new VBox(), new VBox(), new VBox(), new VBox(), new VBox() };
			controller.generateSimpleInitializationGUI(panes[0]);
			controller.generateAdvancedInitializationGUI(panes[1]);
			controller.generateSimpleUpdateGUI(panes[2]);
			controller.generateAdvancedUpdateGUI(panes[3]);
			controller.generateInfoGUI(panes[4]);
			return panes;
		});
	}

	private static <T> T onFx(final Callable<T> callable) throws Exception {
		return TestSupport.onFx(callable);
	}

	/**
	 * Adapts a Runnable to the Callable form by returning null.
	 */
	private static void onFx(final Runnable runnable) throws Exception {
		TestSupport.onFx(() -> {
			runnable.run();
			return null;
		});
	}

	/** The node and all below it, the contents of tabs, scroll and titled panes included. */
	private static Stream<Node> nodes(final Node node) {
		// Each container type must come before the Parent case, since all of them are Parents.
		// Their content is reached through getContent because it is not among a control's plain
		// children.
		final Stream<Node> children = switch (node) {
			case final ScrollPane scroll -> Stream.of(scroll.getContent());
			case final TitledPane titled -> Stream.of(titled.getContent());
			case final TabPane tabs -> tabs.getTabs().stream().map(Tab::getContent);
			case final Parent parent -> parent.getChildrenUnmodifiable().stream();
			default -> Stream.empty();
		};
		// Pre-order: the node itself comes first, then the nodes below it, depth first.
		return Stream.concat(Stream.of(node), children.flatMap(FlashyGuiTest::nodes));
	}

	private static <T extends Node> T find(final Node root, final Class<T> type, final Predicate<T> test) {
		// Returns the first match in tree order, and fails the test when nothing matches.
		return nodes(root).filter(type::isInstance).map(type::cast).filter(test).findFirst()
			.orElseThrow(() -> new AssertionError("No such " + type.getSimpleName()));
	}

	private static List<String> texts(final Node root) {
		// Labeled controls with no text are skipped.
		return nodes(root).filter(Labeled.class::isInstance).map(node -> ((Labeled) node).getText())
			.filter(text -> text != null).toList();
	}

	private static Button button(final Node root, final String text) {
		return find(root, Button.class, button -> text.equals(button.getText()));
	}

	/** The row holding the labeled control with the text. */
	private static HBox row(final Node root, final String text) {
		// A button counts as a labeled control, so a row can be found by its button's text as well
		// as by its label.
		return find(root, HBox.class, row -> row.getChildren().stream()
			.anyMatch(node -> (node instanceof Labeled labeled) && text.equals(labeled.getText())));
	}

	private static TextField field(final Node root, final String rowText) {
		// The first TextField of the row that has this text.
		return find(row(root, rowText), TextField.class, _ -> true);
	}

	/** Clicks the button as the mouse does: GUISupport's buttons handle MOUSE_CLICKED. */
	private static void click(final Node root, final String text) throws Exception {
		// One primary-button click at (0, 0), marked as synthesized and still since the press.
		onFx(() -> button(root, text).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
			MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null)));
	}

	/** The texts of the text areas in showing windows (JavaFX thread). */
	private static Stream<String> windowTextAreas() {
		return Window.getWindows().stream().filter(Window::isShowing).flatMap(window -> nodes(window.getScene()
			.getRoot())).filter(TextArea.class::isInstance).map(area -> ((TextArea) area).getText());
	}

	/** Waits up to 20 s for the condition, checked on the JavaFX thread. */
	private static boolean await(final Callable<Boolean> condition) throws Exception {
		// 400 checks at 50 ms apart gives the 20 s limit.
		for (int i = 0; i < 400; i++) {
			if (onFx(condition)) {
				return true;
			}
			// The sleep runs off the JavaFX thread, so the work being waited for keeps running.
			Thread.sleep(50);
		}
		return false;
	}

	private static byte[] resource(final String path) throws IOException {
		// Reads a resource from the test classpath whole, for comparison with flash contents.
		try (InputStream in = FlashyGuiTest.class.getResourceAsStream(path)) {
			return in.readAllBytes();
		}
	}
}
