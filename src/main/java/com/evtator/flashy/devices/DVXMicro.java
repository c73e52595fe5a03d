/*
 * Builds CX3 firmware programming tasks for a camera whose image files depend on its IMU model.
 * The constructor reads a code from the device to pick the model, and the setter can change it
 * later. Setup and update read the model to choose image and signature, and both refuse BMI 270.
 * Setup loads the image to RAM, writes it signed to the V2 ROM region without erasing, and sets
 * the serial number. Update writes the ROM image only, using the V1 or V2 memory map depending on
 * the firmware version the device reports.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DVXMicro extends CX3 {
    // USB product ID for the DVXplorer Micro.
    public static final short PID = (short) 0x8419;

    public static final String PRODUCT_NAME = "DVXplorer Micro";

    /**
     * Returned by getFirmwareUpdateVersion and also used as the threshold in updateDevice, where a
     * device reporting a lower version gets the V1 memory map.
     */
    private static final int FIRMWARE_VERSION = 10;

    private static final String FIRMWARE_BMI160_FILE = "/files/dvx_micro/dvxplorer_micro_vga-v10-d3851cfb.img";
    private static final String FIRMWARE_BMI160_SIGN = "/files/dvx_micro/dvxplorer_micro_vga-v10-d3851cfb.sign";

    private static final String FIRMWARE_BMI270_FILE = "";
    private static final String FIRMWARE_BMI270_SIGN = "";

    /**
     * Immutable list that setImuModel validates against. It includes BMI 270 even though both task
     * builders reject it.
     */
    public static List<ImuModel> availableImuModels() {
        return List.of(ImuModel.BOSCH_BMI_160, ImuModel.BOSCH_BMI_270);
    }

    /**
     * Defaults to BMI 160 if the constructor's device read fails. It is volatile so a change made
     * by setImuModel on one thread is seen by builders on another.
     */
    private volatile ImuModel mImuModel = ImuModel.BOSCH_BMI_160;

    public DVXMicro(UsbDevice deviceIn) {
        super(deviceIn);

        try {
            // The info value is cast to a byte before lookup. Only IOException is swallowed, so a
            // model outside availableImuModels escapes the constructor as
            // IllegalArgumentException.
            setImuModel(ImuModel.getTypeByCode((byte) getInfo((short) 3, (short) 0)));
        }
        catch (final IOException ex) {
            // Ignore.
        }
    }

    @Override
    public String toString() {
        return (DVXMicro.PRODUCT_NAME);
    }

    @Override
    public List<Operations.ProgressTask> initializeDevice(String newSerialNumber) throws Exception {
        if (newSerialNumber == null || newSerialNumber.isEmpty()) {
            throw new IllegalArgumentException("No serial number entered!");
        }

        // Rejected before any resource is loaded, so no tasks are built for BMI 270.
        if (this.mImuModel == ImuModel.BOSCH_BMI_270) {
            throw new UnsupportedOperationException("Bosch BMI 270 not yet supported.");
        }

        // With BMI 270 already rejected, both selections here resolve to the BMI 160 files.
        final String firmwareFile = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXMicro.FIRMWARE_BMI270_FILE
                : DVXMicro.FIRMWARE_BMI160_FILE;
        final String firmwareSign = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXMicro.FIRMWARE_BMI270_SIGN
                : DVXMicro.FIRMWARE_BMI160_SIGN;

        // Filled as RAM tasks, then the signed ROM write, then the serial-number task.
        final List<Operations.ProgressTask> updateTasks = new ArrayList<>();

        // Load firmware into RAM.
        updateTasks.addAll(firmwareToRAM(Operations.directByteBufferFromResourcePath(firmwareFile)));

        // Write signed firmware to ROM.
        final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                Operations.directByteBufferFromResourcePath(firmwareFile),
                MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
                MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, firmwareSign));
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
        if (this.mImuModel == ImuModel.BOSCH_BMI_270) {
            throw new UnsupportedOperationException("Bosch BMI 270 not yet supported.");
        }

        // Stays empty when isFirmwareUpdateAvailable reports false. Otherwise exactly one ROM
        // write is added, and the reported version picks the region: 9 gives the V1 map and keeps
        // the erase step, while 10 or higher gives the V2 map with erasing skipped.
        final List<Operations.ProgressTask> updateTasks = new ArrayList<>();

        // Check if firmware update is actually available.
        if (isFirmwareUpdateAvailable()) {
            final String firmwareFile = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXMicro.FIRMWARE_BMI270_FILE
                    : DVXMicro.FIRMWARE_BMI160_FILE;
            final String firmwareSign = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXMicro.FIRMWARE_BMI270_SIGN
                    : DVXMicro.FIRMWARE_BMI160_SIGN;

            // Need to do special case: left-over old firmware!
            if (getFirmwareVersion() < DVXMicro.FIRMWARE_VERSION) {
                // Older firmware on the device: smaller ROM area, with erase step.
                final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                        Operations.directByteBufferFromResourcePath(firmwareFile),
                        MemoryMapCX3V1.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V1.FIRMWARE_BOOT_MEMORY_ADDRESS,
                        MemoryMapCX3V1.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, firmwareSign));

                // When the device reports a version below 10, the image goes to the V1 firmware
                // region and the erase step is kept. The other path uses the V2 region with no erase.
                updateTasks.add(firmwareToROMTask);
            }
            else {
                // Write signed firmware to ROM.
                final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                        Operations.directByteBufferFromResourcePath(firmwareFile),
                        MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
                        MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, firmwareSign));
                // Skip ROM erasing.
                firmwareToROMTask.setNoEraseStep(true);
                updateTasks.add(firmwareToROMTask);
            }
        }

        // Holds either no tasks or one ROM-write task, and no RAM load or serial-number step.
        return (updateTasks);
    }

    @Override
    public int getFirmwareUpdateVersion() {
        return FIRMWARE_VERSION;
    }

    public void setImuModel(final ImuModel newImuModel) {
        // A model outside the list is rejected and the current model is kept.
        if (!DVXMicro.availableImuModels().contains(newImuModel)) {
            throw new IllegalArgumentException("Unsupported IMU model, available are: " + DVXMicro.availableImuModels());
        }

        this.mImuModel = newImuModel;
    }

    public ImuModel getImuModel() {
        return (this.mImuModel);
    }
}
