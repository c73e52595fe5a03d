/*
 * Contract for devices with FPGA logic: report installed and bundled logic version and revision,
 * and build tasks that write logic to ROM.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.utils.Operations.ProgressTask;

import java.nio.ByteBuffer;
import java.util.List;

public interface FPGADevice {
	public default boolean isFPGALogicUpdateAvailable() {
		// Compares version first, and uses revision only when versions tie. For example, 18.3
		// against 18.4 gives true, while 19.0 gives false.
		return (getFPGALogicVersion() < getFPGALogicUpdateVersion())
			|| ((getFPGALogicVersion() == getFPGALogicUpdateVersion())
				&& (getFPGALogicRevision() < getFPGALogicUpdateRevision()));
	}

	public int getFPGALogicUpdateVersion();

	public int getFPGALogicUpdateRevision();

	public List<ProgressTask> fpgaLogicToROM(final ByteBuffer buf) throws Exception;

	public int getFPGALogicVersion();

	public int getFPGALogicRevision();
}
