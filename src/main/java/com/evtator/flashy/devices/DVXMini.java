package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;

import java.util.ArrayList;
import java.util.List;

/**
 * CX3-based device with a single firmware image and signature, and no IMU model selection.
 */
public class DVXMini extends CX3 {
    // USB product ID for the DVXplorer Mini.
    public static final short PID = (short) 0x8419;

    public static final String PRODUCT_NAME = "DVXplorer Mini";

    private static final int FIRMWARE_VERSION = 10;

    private static final String FIRMWARE_FILE = "/files/dvx_mini/dvxplorer_mini-v10-d3851cfb.img";
    private static final String FIRMWARE_SIGN = "/files/dvx_mini/dvxplorer_mini-v10-d3851cfb.sign";

    public DVXMini(UsbDevice deviceIn) {
        super(deviceIn);
    }

    @Override
    public String toString() {
        return (DVXMini.PRODUCT_NAME);
    }

    @Override
    public List<Operations.ProgressTask> initializeDevice(String newSerialNumber) throws Exception {
        if (newSerialNumber == null || newSerialNumber.isEmpty()) {
            throw new IllegalArgumentException("No serial number entered!");
        }

        final List<Operations.ProgressTask> updateTasks = new ArrayList<>();

        // Load firmware into RAM.
        updateTasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(DVXMini.FIRMWARE_FILE)));

        // Write signed firmware to ROM.
        final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                Operations.directByteBufferFromResourcePath(DVXMini.FIRMWARE_FILE),
                MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
                MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, DVXMini.FIRMWARE_SIGN));
        // Skip ROM erasing.
        firmwareToROMTask.setNoEraseStep(true);

        // The image goes to the V2 firmware region, and the erase step is skipped.
        updateTasks.add(firmwareToROMTask);

        // Set serial number.
        updateTasks.add(new SetSerialNumberTask(newSerialNumber.getBytes()));

        return (updateTasks);
    }

    @Override
    public List<Operations.ProgressTask> updateDevice() throws Exception {
        // The list stays empty when isFirmwareUpdateAvailable() is false, so there is nothing to
        // run.
        final List<Operations.ProgressTask> updateTasks = new ArrayList<>();

        // Check if firmware update is actually available.
        if (isFirmwareUpdateAvailable()) {
            // Need to do special case: left-over old firmware!
            if (getFirmwareVersion() < DVXMini.FIRMWARE_VERSION) {
                // Older firmware on the device: smaller ROM area, with erase step.
                final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                        Operations.directByteBufferFromResourcePath(DVXMini.FIRMWARE_FILE),
                        MemoryMapCX3V1.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V1.FIRMWARE_BOOT_MEMORY_ADDRESS,
                        MemoryMapCX3V1.FIRMWARE_MAX_SIZE).setAuthInfo(
                                new AuthenticatedFlash(null, DVXMini.FIRMWARE_SIGN));

                // When the device reports a version below 10, the image goes to the V1 firmware
                // region and the erase step is kept. The other path uses the V2 region with no erase.
                updateTasks.add(firmwareToROMTask);
            }
            else {
                // Write signed firmware to ROM.
                final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                        Operations.directByteBufferFromResourcePath(DVXMini.FIRMWARE_FILE),
                        MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
                        MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, DVXMini.FIRMWARE_SIGN));
                // Skip ROM erasing.
                firmwareToROMTask.setNoEraseStep(true);
                updateTasks.add(firmwareToROMTask);
            }
        }

        return (updateTasks);
    }

    @Override
    public int getFirmwareUpdateVersion() {
        return FIRMWARE_VERSION;
    }
}
