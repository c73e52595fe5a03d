/*
 * Builds task lists for a CX3 board, picking the bundled firmware image and signature file by the
 * selected board revision, which is revision B until set otherwise. Initialization loads that
 * image into RAM, writes it signed to the CX3 V2 firmware region, from where the device copies it
 * to the boot region, and then sets the serial number. An update does only the signed write.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.util.ArrayList;
import java.util.List;

/**
 * CX3-based device whose firmware image and signature depend on the board revision. It uses the
 * CX3 V2 memory map: the image is written to the firmware region and copied to the boot region,
 * with no erase step.
 */
public class Glarus extends CX3 {
	public static final String PRODUCT_NAME = "Glarus";

	private static final int FIRMWARE_VERSION = 11;
	private static final String FIRMWARE_REV_A_FILE = "/files/glarus/glarus_rev_a-v11.img";
	private static final String FIRMWARE_REV_A_SIGN = "/files/glarus/glarus_rev_a-v11.sign";
	private static final String FIRMWARE_REV_B_FILE = "/files/glarus/glarus_rev_b-v11.img";
	private static final String FIRMWARE_REV_B_SIGN = "/files/glarus/glarus_rev_b-v11.sign";

	public static List<GlarusBoardRevision> availableBoardRevisions() {
		return List.of(GlarusBoardRevision.REVISION_A, GlarusBoardRevision.REVISION_B);
	}

	/**
	 * Volatile so a revision set on one thread is seen by the thread that builds the tasks; it is
	 * read when tasks are built, not when they run.
	 */
	private volatile GlarusBoardRevision mBoardRevision = GlarusBoardRevision.REVISION_B;

	public Glarus(final UsbDevice deviceIn) {
		super(deviceIn);
	}

	@Override
	public String toString() {
		return Glarus.PRODUCT_NAME;
	}

	public void setBoardRevision(final GlarusBoardRevision boardRevision) {
		mBoardRevision = boardRevision;
	}

	public GlarusBoardRevision getBoardRevision() {
		return mBoardRevision;
	}

	private FirmwareToROMTask signedFirmwareToROMTask() throws Exception {
		// Any value other than REVISION_A, null included, selects the revision B image and
		// signature.
		final boolean revisionA = (mBoardRevision == GlarusBoardRevision.REVISION_A);

		// The write starts with no erase step, and the signature comes from the bundled file with
		// null passed as the key.
		return new FirmwareToROMTask(Operations.directByteBufferFromResourcePath(revisionA ? FIRMWARE_REV_A_FILE
			: FIRMWARE_REV_B_FILE), MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS,
			MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_MAX_SIZE)
			.setAuthInfo(new AuthenticatedFlash(null, revisionA ? FIRMWARE_REV_A_SIGN : FIRMWARE_REV_B_SIGN))
			.setNoEraseStep(true);
	}

	@Override
	public List<ProgressTask> initializeDevice(final String serialNumber) throws Exception {
		// Both null and an empty string are rejected before any task is built.
		if ((serialNumber == null) || serialNumber.isEmpty()) {
			throw new IllegalArgumentException("No serial number entered!");
		}

		final List<ProgressTask> tasks = new ArrayList<>();

		tasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(
			(mBoardRevision == GlarusBoardRevision.REVISION_A) ? FIRMWARE_REV_A_FILE : FIRMWARE_REV_B_FILE)));
		tasks.add(signedFirmwareToROMTask());
		// getBytes encodes with the platform's default charset.
		tasks.add(new SetSerialNumberTask(serialNumber.getBytes()));

		return tasks;
	}

	@Override
	public List<ProgressTask> updateDevice() throws Exception {
		final List<ProgressTask> tasks = new ArrayList<>();

		if (isFirmwareUpdateAvailable()) {
			tasks.add(signedFirmwareToROMTask());
		}

		return tasks;
	}

	@Override
	public int getFirmwareUpdateVersion() {
		return FIRMWARE_VERSION;
	}
}
