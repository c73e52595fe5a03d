package com.evtator.flashy;

import com.evtator.flashy.controllers.Controller_GUI;
import com.evtator.flashy.controllers.DAVIS240_GUI;
import com.evtator.flashy.controllers.DAVIS_GUI;
import com.evtator.flashy.controllers.DVS128_GUI;
import com.evtator.flashy.controllers.DVXHD_GUI;
import com.evtator.flashy.controllers.DVXMicro_GUI;
import com.evtator.flashy.controllers.DVXMini_GUI;
import com.evtator.flashy.controllers.DVXplorer_GUI;
import com.evtator.flashy.controllers.FX2Empty_GUI;
import com.evtator.flashy.controllers.FX3Empty_GUI;
import com.evtator.flashy.controllers.FX3RedTester_GUI;
import com.evtator.flashy.controllers.Glarus_GUI;
import com.evtator.flashy.controllers.Klontal_GUI;
import com.evtator.flashy.devices.DAVIS;
import com.evtator.flashy.devices.DAVIS240;
import com.evtator.flashy.devices.DVS128;
import com.evtator.flashy.devices.DVXHD;
import com.evtator.flashy.devices.DVXMicro;
import com.evtator.flashy.devices.DVXMini;
import com.evtator.flashy.devices.DVXplorer;
import com.evtator.flashy.devices.Device;
import com.evtator.flashy.devices.FX2;
import com.evtator.flashy.devices.FX3;
import com.evtator.flashy.devices.FX3RedTester;
import com.evtator.flashy.devices.Glarus;
import com.evtator.flashy.devices.Klontal;
import com.evtator.flashy.utils.GUISupport;
import com.evtator.flashy.utils.Operations;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.usb4java.LibUsb;

/**
 * The GUI program: a window with the list of compatible devices and a REFRESH button above the
 * panes of the chosen device. Choosing a device opens it (closing the one open before) and shows
 * what its controller ({@link #controllerFor}) generates in three tabs, Initialization, Update and
 * Information; the first two hold the simple pane with the advanced one below it, collapsed. At
 * start the first device is opened, as in Flashy_CLI. The GUI's tasks run on {@link #EXECUTOR}.
 */
public final class Flashy_GUI {
	/** Runs the GUI's tasks, on daemon threads: a running task does not keep the program alive. */
	public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		final Thread thread = new Thread(runnable, "Flashy-task");
		thread.setDaemon(true);
		return thread;
	});

	private static final String NOT_SUPPORTED = "The selected device is not supported in this version of Flashy. "
		+ "Please contact evtaTor support to discuss how to proceed. "
		+ "Please include a copy or screenshot of the full output here.";

	public static void main(final String[] args) {
		Application.launch(MainWindow.class, args);
	}

	/**
	 * The controller for the device, by the same vendor ID, product ID, device type and product
	 * name rules as Flashy_CLI; null when the device has none. Its constructor may talk to the
	 * device, which must be open.
	 */
	public static Controller_GUI controllerFor(final UsbDevice device) {
		// Both IDs are signed shorts: a product ID such as 0x841A is negative, so it is compared
		// only with constants cast to short the same way, never with int literals.
		final short vid = device.getVendorId();
		final short pid = device.getProductId();
		// The FX3RedTester and DAVIS product IDs yield a controller only on an FX3_RED; on any
		// other device type they fall to the "not supported" message.
		final boolean fx3Red = (device.getDeviceType() == UsbDevice.USBDeviceType.FX3_RED);

		if (vid == Device.VID_CYPRESS) {
			// As in Flashy_CLI, a product ID in both sets ends up with the FX3 controller.
			return FX3.PID_EMPTY.contains(pid) ? new FX3Empty_GUI(device)
				: FX2.PID_EMPTY.contains(pid) ? new FX2Empty_GUI(device) : null;
		}

		if (vid == Device.VID_SYNSENSE) {
			return (pid == Klontal.PID) ? new Klontal_GUI(device) : null;
		}

		return (vid != Device.VID_EVTATOR) ? null : switch (pid) {
			case DVS128.PID -> new DVS128_GUI(device);
			case DAVIS240.PID -> new DAVIS240_GUI(device);
			case FX3RedTester.PID -> fx3Red ? new FX3RedTester_GUI(device) : null;
			case DAVIS.PID -> fx3Red ? new DAVIS_GUI(device) : null;
			// One product ID covers several cameras. FX3_RED means the DVXplorer itself; on a
			// CX3_MIPI the exact, case-sensitive product string decides, and an unreadable string
			// is empty and matches none.
			case DVXplorer.PID -> switch (device.getDeviceType()) {
				case FX3_RED -> new DVXplorer_GUI(device);
				case CX3_MIPI -> switch (device.getProduct()) {
					case DVXMini.PRODUCT_NAME -> new DVXMini_GUI(device);
					case DVXMicro.PRODUCT_NAME -> new DVXMicro_GUI(device);
					case DVXHD.PRODUCT_NAME -> new DVXHD_GUI(device);
					case Glarus.PRODUCT_NAME -> new Glarus_GUI(device);
					default -> null;
				};
				default -> null;
			};
			default -> null;
		};
	}

	/**
	 * The window. Devices are opened and closed under this object's lock, on the JavaFX thread
	 * (choice, REFRESH) or on a task thread (the active device callback, after a reset).
	 */
	public static final class MainWindow extends Application {
		private final ListView<UsbDevice> mDeviceList = new ListView<>();
		private final BorderPane mRoot = new BorderPane();

		/** The open device, null when none is. */
		private volatile UsbDevice mDevice;

		/** True while the list is filled by the program, so that its selection opens nothing. */
		private boolean mUpdatingList;

		@Override
		public void start(final Stage stage) {
			// The default context is set up before the first reconnect at the end of start. It is
			// ended in stop only after the device is closed.
			LibUsb.init(null);

			// Called through Flashy.resetActiveDevice by a device's reset task, on a task thread: the
			// USB work is done there and the device returned at once; the window follows later.
			Flashy.setActiveDeviceCallback(this::reconnect);

			mDeviceList.setPrefHeight(120);
			// mUpdatingList skips selections made by reconnect. The check against mDevice keeps a
			// re-selection of the open device from closing and reopening it.
			mDeviceList.getSelectionModel().selectedItemProperty().addListener((_, _, device) -> {
				// The user chose another device.
				if (!mUpdatingList && (device != null) && (device != mDevice)) {
					showPanes(switchTo(device));
				}
			});
			HBox.setHgrow(mDeviceList, Priority.ALWAYS);

			final Button refresh = new Button("REFRESH");
			// REFRESH reopens the device on the same port when one is open, so a re-enumerated
			// device stays chosen; with none open it takes the first device.
			refresh.setOnAction(_ -> reconnect((mDevice == null) ? null : mDevice.getPortPath()));

			final HBox top = new HBox(10, mDeviceList, refresh);
			top.setPadding(new Insets(10));
			mRoot.setTop(top);

			final Scene scene = new Scene(mRoot, 1000, 750);
			// The style classes of GUISupport and of the controllers.
			scene.getStylesheets().add(Flashy_GUI.class.getResource("flashy.css").toExternalForm());
			stage.setTitle("Flashy");
			stage.setScene(scene);
			stage.show();

			// With no port path, the first listed device is opened, or none when the list is
			// empty.
			reconnect(null);
		}

		/** When the window has closed: the device is closed before LibUsb.exit. */
		@Override
		public void stop() {
			// Detached before the device is closed, so that no later reset leads back through this
			// window.
			Flashy.setActiveDeviceCallback(null);
			switchTo(null);
			LibUsb.exit(null);
		}

		/**
		 * Closes the open device, lists the devices again and opens the one on the given port path
		 * (compared case-insensitively), else the first one. Returns the opened device, null when
		 * there is none or it fails to open. Any thread; it never waits for the JavaFX thread.
		 */
		private synchronized UsbDevice reconnect(final String portPath) {
			// Closed before the new list is read, so the old handle is released even when the same
			// device is opened again.
			switchTo(null);
			final List<UsbDevice> devices = Operations.getDevicesList();
			final UsbDevice device = devices.stream()
				.filter(candidate -> (portPath != null) && candidate.getPortPath().equalsIgnoreCase(portPath))
				.findFirst().orElse(devices.isEmpty() ? null : devices.getFirst());
			final UsbDevice opened = switchTo(device);

			// Queued, not waited for: this runs under the lock, and the selection listener on the
			// JavaFX thread takes the same lock in switchTo, so waiting here could deadlock.
			GUISupport.runTaskOnJavaFXThread(() -> {
				// setAll and select fire the selection listener; the flag makes it open nothing,
				// since the device is already open.
				mUpdatingList = true;
				mDeviceList.getItems().setAll(devices);
				mDeviceList.getSelectionModel().select(opened);
				mUpdatingList = false;
				showPanes(opened);
			});

			return opened;
		}

		/**
		 * Closes the open device, then opens the given one (none for null) and makes it the open
		 * one. Returns it, or null (after an error dialog) when it fails to open.
		 */
		private synchronized UsbDevice switchTo(final UsbDevice device) {
			// The old device is closed and forgotten first, so a failed open leaves no device open
			// rather than the previous one.
			if (mDevice != null) {
				mDevice.close();
				mDevice = null;
			}

			try {
				if (device != null) {
					device.open();
					// Set only after open succeeded.
					mDevice = device;
				}
			}
			catch (final IOException e) {
				GUISupport.showDialogError(String.format("Impossible to open device '%s'.%nError: %s%nThis is usually "
					+ "caused by the device not having the WinUSB driver properly installed on Windows or by "
					+ "permission problems on Linux.%nAlso, ensure the device is not currently being used by any "
					+ "other program, such as DV or jAER.%nPlease check the documentation at %s for more details.",
					device, e, Flashy.USB_DRIVERS_URL));
			}

			return mDevice;
		}

		/**
		 * Replaces the panes below the list by those of a new controller for the device (JavaFX
		 * thread): nothing for null, the "not supported" message for a device without controller.
		 */
		private void showPanes(final UsbDevice device) {
			// Cleared first, so a null device or an exception leaves the area empty instead of
			// showing the previous device's panes.
			mRoot.setCenter(null);

			if (device == null) {
				return;
			}

			try {
				// May talk to the device; any failure here or in the generators ends in the
				// exception dialog below.
				final Controller_GUI controller = controllerFor(device);

				// Panes 0 and 1 are Initialization simple and advanced, 2 and 3 are Update, and 4
				// is Information, matching the tabs built below.
				final VBox[] panes = new VBox[5];
				for (int i = 0; i < panes.length; i++) {
					panes[i] = new VBox(20);
					panes[i].setPadding(new Insets(10));
				}

				if (controller == null) {
					GUISupport.addLabel(panes[0], NOT_SUPPORTED, null);
					mRoot.setCenter(panes[0]);
					return;
				}

				controller.generateSimpleInitializationGUI(panes[0]);
				controller.generateAdvancedInitializationGUI(panes[1]);
				controller.generateSimpleUpdateGUI(panes[2]);
				controller.generateAdvancedUpdateGUI(panes[3]);
				controller.generateInfoGUI(panes[4]);

				final TabPane tabs = new TabPane(tab("Initialization", panes[0], panes[1]),
					tab("Update", panes[2], panes[3]), tab("Information", panes[4]));
				tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
				mRoot.setCenter(tabs);
			}
			catch (final Exception e) {
				GUISupport.showDialogException(e);
			}
		}

		/** A scrolling tab: the simple pane, and the advanced one (if given) collapsed below it. */
		private static Tab tab(final String name, final VBox simple, final VBox... advanced) {
			final VBox content = new VBox(10, simple);
			// None are given for Information, which then has no Advanced section.
			for (final VBox pane : advanced) {
				final TitledPane section = new TitledPane("Advanced", pane);
				section.setExpanded(false);
				content.getChildren().add(section);
			}

			final ScrollPane scroll = new ScrollPane(content);
			// The content is sized to the viewport width, so only the height scrolls.
			scroll.setFitToWidth(true);
			return new Tab(name, scroll);
		}
	}
}
