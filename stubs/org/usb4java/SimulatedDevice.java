// Stand-in for a camera or empty FX2/FX3 chip (not part of usb4java), for the tests: no real USB.
package org.usb4java;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for one camera, or an empty FX2/FX3 chip, on the stand-in bus: no real USB. It keeps
 * its RAM, EEPROM (FX2, 32 KiB) or SPI flash (FX3/CX3, 1 MiB) in memory and answers the vendor
 * requests of its kind (FX2 or FX3); unknown requests STALL. Starting RAM firmware
 * or a reset re-enumerates it: older handles die and the bus lists a new {@link Device} for it.
 * Every control request is traced on System.err and recorded.
 */
public final class SimulatedDevice {
	/**
	 * One control request as received: data is what was sent (OUT) or answered (IN); result is the
	 * bytes transferred or a negative libusb error (ERROR_PIPE for a STALL).
	 */
	public record Request(boolean in, int request, int value, int index, byte[] data, int result) {
	}

	static final byte PRODUCT_STRING_INDEX = 2;

	private static final int EEPROM_SIZE = 0x8000;
	private static final int FLASH_SIZE = 0x100000;
	private static final int SECTOR_SIZE = 0x10000;
	private static final int CONFIG_ADDRESS = 0x78000;
	private static final int LOGIC_MAX_SIZE = 0x4000000;
	private static final int RAM_PAGE = 0x1000;
	private static final long FX2_CPUCS = 0xE600;
	private static final int TEST_BUFFER_SIZE = 16384;
	private static final int CALIBRATION_BUSY_POLLS = 2;
	private static final long WAIT_SLICE_MS = 50;

	final int mVendorId;
	final int mProductId;
	final int mBcdUSB;
	final int mDeviceClass;
	final int mBcdDevice;
	final String mProduct;
	final int mBusNumber;
	final int[] mPorts;

	private final StandInBus mBus;
	private final String mPort;
	private final boolean mFx3;
	private final boolean mBootLoader;
	private final Map<String, Long> mInfo = new HashMap<>();
	private final List<String> mLogs = new ArrayList<>();

	private final Map<Long, byte[]> mRam = new HashMap<>();
	private final byte[] mEeprom;
	private final byte[] mFlash;
	private byte[] mLogic = new byte[0];
	private final Map<String, byte[]> mParameters = new TreeMap<>();
	private Map<String, byte[]> mStoredParameters = new TreeMap<>();
	private final List<Request> mRequests = new ArrayList<>();
	private final BlockingQueue<byte[]> mMessages = new LinkedBlockingQueue<>();
	private final Semaphore mTestBuffers = new Semaphore(0);
	private int mTestCounter;
	private int mBusyPolls;
	private boolean mCalibrating;
	private boolean mRunning;
	private volatile boolean mUnplugged;
	private volatile int mGeneration;
	private volatile Device mCurrent;

	SimulatedDevice(final StandInBus bus, final JsonObject settings) {
		mBus = bus;
		mVendorId = (int) number(settings, "vendorId");
		mProductId = (int) number(settings, "productId");
		mBcdUSB = (int) number(settings, "bcdUSB");
		mDeviceClass = (int) number(settings, "deviceClass");
		mBcdDevice = (int) number(settings, "bcdDevice");
		mProduct = settings.has("product") ? settings.get("product").getAsString() : "";
		mPort = settings.get("port").getAsString();
		mBusNumber = Integer.parseInt(mPort.substring(0, mPort.indexOf('-')));
		mPorts = Arrays.stream(mPort.substring(mPort.indexOf('-') + 1).split("\\.")).mapToInt(Integer::parseInt)
			.toArray();
		mFx3 = "FX3".equalsIgnoreCase(settings.get("kind").getAsString());
		mBootLoader = settings.has("bootLoader") && settings.get("bootLoader").getAsBoolean();
		if (settings.has("info")) {
			settings.getAsJsonObject("info").entrySet()
				.forEach(e -> mInfo.put(e.getKey().replace(" ", ""), StandInBus.number(e.getValue())));
		}
		if (settings.has("logs")) {
			settings.getAsJsonArray("logs").forEach(log -> mLogs.add(log.getAsString()));
		}

		mEeprom = new byte[mFx3 ? 0 : EEPROM_SIZE];
		mFlash = new byte[mFx3 ? FLASH_SIZE : 0];
		Arrays.fill(mEeprom, (byte) 0xFF);
		Arrays.fill(mFlash, (byte) 0xFF);
		if (mFx3 && settings.has("config")) {
			final byte[] text = settings.get("config").getAsString().getBytes(StandardCharsets.UTF_8);
			ByteBuffer.wrap(mFlash, CONFIG_ADDRESS, 8 + text.length).order(ByteOrder.LITTLE_ENDIAN)
				.put("CONF".getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text);
		}

		mRunning = !mBootLoader;
		mCurrent = new Device(this, 0);
	}

	private static long number(final JsonObject settings, final String key) {
		final JsonElement element = settings.get(key);
		return (element == null) ? 0 : StandInBus.number(element);
	}

	/** The port path, e.g. "2-1". */
	public String port() {
		return mPort;
	}

	/** True when firmware runs; false while an empty device (or a held FX2 CPU) is in its boot loader. */
	public synchronized boolean running() {
		return mRunning;
	}

	/** A copy of the SPI flash (FX3 kinds, 1 MiB; empty for FX2). */
	public synchronized byte[] flash() {
		return mFlash.clone();
	}

	/** A copy of the EEPROM (FX2 kinds, 32 KiB; empty for FX3). */
	public synchronized byte[] eeprom() {
		return mEeprom.clone();
	}

	/** The RAM at the given address (as sent with 0xA0); never-written bytes read 0. */
	public synchronized byte[] ram(final long address, final int length) {
		final byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			final byte[] page = mRam.get((address + i) / RAM_PAGE);
			bytes[i] = (page == null) ? 0 : page[(int) ((address + i) % RAM_PAGE)];
		}
		return bytes;
	}

	/** The FPGA logic (XSVF) data received by an FX2 with 0xBE, up to the highest byte written. */
	public synchronized byte[] logic() {
		return mLogic.clone();
	}

	/**
	 * The parameters set: FX3 0xBF OUT under "module,parameter" (e.g. "0,0" serial number, "3,11"
	 * IMU calibration), FX2 0xC2 under "serial".
	 */
	public synchronized Map<String, byte[]> parameters() {
		return new TreeMap<>(mParameters);
	}

	/** The FX3 parameters as of the last 0xC7 (store in flash). */
	public synchronized Map<String, byte[]> storedParameters() {
		return new TreeMap<>(mStoredParameters);
	}

	/** The control requests received so far, in order, including refused ones. */
	public synchronized List<Request> requests() {
		return List.copyOf(mRequests);
	}

	@Override
	public String toString() {
		return name() + " " + mPort;
	}

	private String name() {
		return mProduct.isEmpty() ? String.format("%04X:%04X", mVendorId, mProductId) : mProduct;
	}

	Device current() {
		return mCurrent;
	}

	boolean alive(final DeviceHandle handle) {
		return handle.mOpen && (handle.mDevice == this) && (handle.mGeneration == mGeneration) && !mUnplugged;
	}

	synchronized int open(final Device device, final DeviceHandle handle) {
		if (mUnplugged || (device.mGeneration != mGeneration)) {
			StandInBus.trace(this + " open -> NO_DEVICE");
			return LibUsb.ERROR_NO_DEVICE;
		}
		handle.mDevice = this;
		handle.mGeneration = device.mGeneration;
		handle.mOpen = true;
		return LibUsb.SUCCESS;
	}

	synchronized void unplug() {
		mUnplugged = true;
		mGeneration++;
	}

	synchronized int reset(final DeviceHandle handle) {
		if (!alive(handle)) {
			StandInBus.trace(this + " reset -> NO_DEVICE");
			return LibUsb.ERROR_NO_DEVICE;
		}
		mRam.clear();
		mRunning = !mBootLoader;
		reenumerate();
		StandInBus.trace(this + " reset, re-enumerated");
		// libusb's answer when the device had to re-enumerate: the old handle is gone.
		return LibUsb.ERROR_NOT_FOUND;
	}

	private void reenumerate() {
		mGeneration++;
		mCurrent = new Device(this, mGeneration);
		mMessages.clear();
		mTestBuffers.drainPermits();
		mBusyPolls = 0;
		mCalibrating = false;
	}

	int control(final DeviceHandle handle, final byte requestType, final byte request, final short value,
		final short index, final ByteBuffer data) {
		final boolean in = (requestType & LibUsb.ENDPOINT_IN) != 0;
		final int req = request & 0xFF;
		final int val = value & 0xFFFF;
		final int idx = index & 0xFFFF;
		final int length = (data == null) ? 0 : data.capacity();
		byte[] bytes = new byte[in ? 0 : length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = data.get(i);
		}

		final int result;
		synchronized (this) {
			final int generation = mGeneration;
			if (!alive(handle)) {
				result = LibUsb.ERROR_NO_DEVICE;
			}
			else if ((requestType & 0x60) != LibUsb.REQUEST_TYPE_VENDOR) {
				result = LibUsb.ERROR_PIPE;
			}
			else if (in) {
				bytes = answer(req, val, idx, length);
				result = (bytes == null) ? LibUsb.ERROR_PIPE : bytes.length;
			}
			else {
				result = accept(req, val, idx, bytes) ? length : LibUsb.ERROR_PIPE;
			}
			if (bytes == null) {
				bytes = new byte[0];
			}
			mRequests.add(new Request(in, req, val, idx, bytes, result));

			StandInBus.trace(String.format("%s %s 0x%02X value=0x%04X index=0x%04X length=%d%s", this,
				in ? "IN" : "OUT", req, val, idx, length, (result == LibUsb.ERROR_PIPE) ? " -> STALL"
					: (result == LibUsb.ERROR_NO_DEVICE) ? " -> NO_DEVICE" : ""));
			if (!mUnplugged && (mGeneration != generation)) {
				StandInBus.trace(this + " firmware started, re-enumerated");
			}
		}

		for (int i = 0; in && (i < bytes.length); i++) {
			data.put(i, bytes[i]);
		}
		return result;
	}

	/** Answers a request IN, or null to STALL it. */
	private byte[] answer(final int request, final int value, final int index, final int length) {
		if (!mRunning) {
			return null;
		}
		if (request == 0xBF) {
			final Long info = mInfo.get(value + "," + index);
			if ((info == null) && mFx3) {
				return null;
			}
			final long number = (info == null) ? 0 : info;
			final ByteBuffer buf = (length >= 8) ? ByteBuffer.allocate(8).putLong(number)
				: ByteBuffer.allocate(4).putInt((int) number);
			return Arrays.copyOf(buf.array(), Math.min(length, buf.capacity()));
		}
		if (!mFx3) {
			return null;
		}
		final long address = ((long) value << 16) | index;
		return switch (request) {
			case 0xBB -> inRange(address, length, FLASH_SIZE)
				? Arrays.copyOfRange(mFlash, (int) address, (int) address + length) : null;
			case 0xBA -> new byte[] { status() };
			case 0xB3 -> Arrays.copyOf(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
				.putInt((int) mBus.uptimeMillis()).put((byte) 3).put((byte) 0).putShort((short) 0)
				.putShort((short) 0).array(), Math.min(length, 10));
			default -> null;
		};
	}

	/** 1 while an IMU calibration runs; its message is queued at the first poll after it. */
	private byte status() {
		if (mBusyPolls > 0) {
			mBusyPolls--;
			return 1;
		}
		if (mCalibrating) {
			mCalibrating = false;
			mMessages.add((name() + ": IMU calibration done").getBytes(StandardCharsets.UTF_8));
		}
		return 0;
	}

	/** Carries out a request OUT; false to STALL it. */
	private boolean accept(final int request, final int value, final int index, final byte[] data) {
		if (request == 0xA0) {
			return bootLoader(value | ((long) index << 16), data);
		}
		if (!mRunning) {
			return false;
		}
		if (!mFx3) {
			return switch (request) {
				case 0xA2 -> write(mEeprom, value | ((long) index << 16), data);
				case 0xBE -> logic(value | ((long) index << 16), data);
				case 0xC2 -> {
					mParameters.put("serial", data);
					yield true;
				}
				default -> false;
			};
		}

		final long address = ((long) value << 16) | index;
		switch (request) {
			case 0xBF -> {
				mParameters.put(value + "," + index, data);
				if ((value == 3) && (index == 11)) {
					mBusyPolls = CALIBRATION_BUSY_POLLS;
					mCalibrating = true;
				}
			}
			case 0xC7 -> mStoredParameters = new TreeMap<>(mParameters);
			case 0xC5 -> mLogs.forEach(log -> mMessages.add(log.getBytes(StandardCharsets.UTF_8)));
			case 0xC4, 0xB9, 0xBE -> {
				// Signature, begin flash access, FPGA feature bits: recorded only.
			}
			case 0xBB -> {
				return write(mFlash, address, data);
			}
			case 0xBC -> {
				if (address >= FLASH_SIZE) {
					return false;
				}
				final int sector = (int) address & ~(SECTOR_SIZE - 1);
				Arrays.fill(mFlash, sector, sector + SECTOR_SIZE, (byte) 0xFF);
			}
			case 0xBD -> {
				if (data.length < 12) {
					return false;
				}
				final ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				final long source = buf.getInt() & 0xFFFFFFFFL;
				final long destination = buf.getInt() & 0xFFFFFFFFL;
				final int length = buf.getInt();
				if (!inRange(source, length, FLASH_SIZE) || !inRange(destination, length, FLASH_SIZE)) {
					return false;
				}
				System.arraycopy(mFlash, (int) source, mFlash, (int) destination, length);
			}
			case 0xB5 -> {
				mTestBuffers.drainPermits();
				mTestCounter = 0;
				mTestBuffers.release(value);
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	/** 0xA0: RAM writes; the FX2 CPUCS write or the FX3 jump (no data) starts the firmware. */
	private boolean bootLoader(final long address, final byte[] data) {
		if (mFx3 && (data.length == 0)) {
			mRunning = true;
			reenumerate();
			return true;
		}
		for (int i = 0; i < data.length; i++) {
			mRam.computeIfAbsent((address + i) / RAM_PAGE, page -> new byte[RAM_PAGE])[(int) ((address + i)
				% RAM_PAGE)] = data[i];
		}
		if (!mFx3 && (address == FX2_CPUCS) && (data.length == 1)) {
			mRunning = (data[0] & 1) == 0;
			if (mRunning) {
				reenumerate();
			}
		}
		return true;
	}

	private static boolean write(final byte[] memory, final long address, final byte[] data) {
		if (!inRange(address, data.length, memory.length)) {
			return false;
		}
		System.arraycopy(data, 0, memory, (int) address, data.length);
		return true;
	}

	private boolean logic(final long offset, final byte[] data) {
		if (offset + data.length > LOGIC_MAX_SIZE) {
			return false;
		}
		mLogic = Arrays.copyOf(mLogic, (int) Math.max(mLogic.length, offset + data.length));
		return write(mLogic, offset, data);
	}

	private static boolean inRange(final long address, final long length, final int size) {
		return (address >= 0) && (length >= 0) && (address + length <= size);
	}

	/** Endpoint 0x81: one queued message; 0x82: one USB test buffer. Waits up to timeout ms (0 = forever). */
	int receive(final DeviceHandle handle, final byte endpoint, final ByteBuffer data, final IntBuffer transferred,
		final long timeout) {
		final int ep = endpoint & 0xFF;
		if ((ep != 0x81) && (ep != 0x82)) {
			return alive(handle) ? LibUsb.ERROR_PIPE : LibUsb.ERROR_NO_DEVICE;
		}
		final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		try {
			while (true) {
				if (!alive(handle)) {
					return LibUsb.ERROR_NO_DEVICE;
				}
				final long left = (timeout <= 0) ? WAIT_SLICE_MS
					: Math.min(WAIT_SLICE_MS, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
				if (left <= 0) {
					return LibUsb.ERROR_TIMEOUT;
				}
				final byte[] bytes = (ep == 0x81) ? mMessages.poll(left, TimeUnit.MILLISECONDS)
					: mTestBuffers.tryAcquire(left, TimeUnit.MILLISECONDS) ? nextTestBuffer() : null;
				if (bytes != null) {
					final int count = Math.min(bytes.length, data.capacity());
					for (int i = 0; i < count; i++) {
						data.put(i, bytes[i]);
					}
					transferred.put(0, count);
					return LibUsb.SUCCESS;
				}
			}
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			return LibUsb.ERROR_INTERRUPTED;
		}
	}

	/**
	 * Returns once the queued endpoint 0x81 messages are taken, and the reader has had 50 ms to hand
	 * on the last one, or after 500 ms.
	 */
	void awaitMessagesTaken() {
		final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500);
		boolean queued = false;
		while (!mMessages.isEmpty() && (System.nanoTime() < deadline)) {
			queued = true;
			Thread.onSpinWait();
		}
		if (queued) {
			try {
				Thread.sleep(50);
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private synchronized byte[] nextTestBuffer() {
		final ByteBuffer buf = ByteBuffer.allocate(TEST_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		while (buf.hasRemaining()) {
			buf.putInt(mTestCounter++);
		}
		return buf.array();
	}
}
