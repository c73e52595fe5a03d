/*
 * Builds update tasks for a CX3 board with an FPGA and reads its logic's version details. Firmware
 * goes to the CX3 V2 firmware region and is copied to the boot region. Logic goes to 0xC0000 and
 * is copied to 0x80000. Bundled images are signed with their bundled signature files, while logic
 * from any other buffer is authenticated with mPrivateKey. Initialization always throws, and the
 * version getters read info module 6.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;
import com.evtator.flashy.utils.PairRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * CX3-based MIPI tester board with an FPGA. It has no one-step initialization; the update writes
 * the newer of firmware and logic with their bundled signatures. The logic lives at 0x80000 and is
 * updated through the region at 0xC0000, 0x40000 bytes each; module 6 of the info requests gives
 * its version (0) and revision (7).
 */
public class Klontal extends CX3 implements FPGADevice {
	public static final short PID = (short) 0x1234;

	public static final String PRODUCT_NAME = "Klontal";

	private static final int FIRMWARE_VERSION = 11;
	private static final String FIRMWARE_FILE = "/files/klontal/klontal-v11.img";
	private static final String FIRMWARE_SIGN = "/files/klontal/klontal-v11.sign";

	private static final int LOGIC_VERSION = 1;
	private static final int LOGIC_REVISION = 1;
	private static final String LOGIC_FILE = "/files/klontal/klontal_logic-v1.1.bit";
	private static final String LOGIC_SIGN = "/files/klontal/klontal_logic-v1.1.sign";

	/**
	 * The update region lies directly above the boot region, since 0x80000 + 0x40000 = 0xC0000, so
	 * the copy's source and target do not overlap for images up to LOGIC_MAX_SIZE.
	 */
	private static final int LOGIC_MEMORY_ADDRESS = 0x80000;
	private static final int LOGIC_UPDATE_MEMORY_ADDRESS = 0xC0000;
	private static final int LOGIC_MAX_SIZE = 0x40000;

	public Klontal(final UsbDevice deviceIn) {
		super(deviceIn);
	}

	@Override
	public String toString() {
		return Klontal.PRODUCT_NAME;
	}

	@Override
	public List<ProgressTask> initializeDevice(final String serialNumber) throws Exception {
		throw new UnsupportedOperationException("One-step initialization not supported for this prototype.");
	}

	@Override
	public List<ProgressTask> updateDevice() throws Exception {
		final List<ProgressTask> tasks = new ArrayList<>();

		if (isFirmwareUpdateAvailable()) {
			// There is no erase before this write; an image over the CX3 V2 maximum throws
			// IllegalArgumentException already when the task is built.
			tasks.add(new FirmwareToROMTask(Operations.directByteBufferFromResourcePath(FIRMWARE_FILE),
				MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
				MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, FIRMWARE_SIGN))
				.setNoEraseStep(true));
		}

		if (isFPGALogicUpdateAvailable()) {
			// Unlike the firmware write, this one erases first: 0x40000 bytes from 0xC0000 make
			// four 64 KiB sectors, each erase request signed before it is sent.
			tasks.add(new LogicToROMTask(Operations.directByteBufferFromResourcePath(LOGIC_FILE),
				LOGIC_UPDATE_MEMORY_ADDRESS, LOGIC_MEMORY_ADDRESS, LOGIC_MAX_SIZE)
				.setAuthInfo(new AuthenticatedFlash(null, LOGIC_SIGN)));
		}

		return tasks;
	}

	@Override
	public int getFirmwareUpdateVersion() {
		return FIRMWARE_VERSION;
	}

	@Override
	public int getFPGALogicUpdateVersion() {
		return LOGIC_VERSION;
	}

	@Override
	public int getFPGALogicUpdateRevision() {
		return LOGIC_REVISION;
	}

	@Override
	public List<ProgressTask> fpgaLogicToROM(final ByteBuffer buf) throws Exception {
		// Same addresses as the bundled update, but authenticated with mPrivateKey instead of a
		// signature file.
		return List.of(new LogicToROMTask(buf, LOGIC_UPDATE_MEMORY_ADDRESS, LOGIC_MEMORY_ADDRESS, LOGIC_MAX_SIZE)
			.setAuthInfo(new AuthenticatedFlash(mPrivateKey, null)));
	}

	@Override
	public int getFPGALogicVersion() {
		return getLogicInfo((short) 0);
	}

	@Override
	public int getFPGALogicRevision() {
		return getLogicInfo((short) 7);
	}

	private int getLogicInfo(final short paramAddr) {
		try {
			// Wraps IOException as UncheckedIOException so that the version getters throw no
			// checked exception.
			return (int) getInfo((short) 6, paramAddr);
		}
		catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public List<PairRecord<String, String>> getDeviceInformation() throws IOException {
		final List<PairRecord<String, String>> info = super.getDeviceInformation();

		// Appended to the superclass's list; parameters 0 and 7 are the same values the version
		// and revision getters read.
		info.add(new PairRecord<>("Logic Version", Long.toString(getInfo((short) 6, (short) 0))));
		info.add(new PairRecord<>("Logic Patch Level", Long.toString(getInfo((short) 6, (short) 7))));

		return info;
	}
}
