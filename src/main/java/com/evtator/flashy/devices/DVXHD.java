/*
 * Builds CX3 firmware programming tasks for a camera whose firmware image depends on its IMU
 * model. The constructor reads a code from the device to pick the model, which the setter can
 * change later. Setup and update both read the model to choose image and signature files, and both
 * refuse BMI 270. Setup loads the image to RAM, writes the signed image to the V2 ROM region
 * without erasing, and sets the serial number. Update adds the ROM write only when an update is
 * reported available.
 */
package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DVXHD extends CX3 {
    // USB product ID for the DVXplorer HD.
    public static final short PID = (short) 0x8419;

    public static final String PRODUCT_NAME = "DVXplorer HD";

    private static final int FIRMWARE_VERSION = 10;

    private static final String FIRMWARE_BMI160_FILE = "/files/dvx_hd/dvxplorer_micro_hd-v10-d3851cfb.img";
    private static final String FIRMWARE_BMI160_SIGN = "/files/dvx_hd/dvxplorer_micro_hd-v10-d3851cfb.sign";

    private static final String FIRMWARE_BMI270_FILE = "";
    private static final String FIRMWARE_BMI270_SIGN = "";

    /**
     * Immutable list that setImuModel checks against. It holds both models even though task
     * building refuses BMI 270.
     */
    public static List<ImuModel> availableImuModels() {
        return List.of(ImuModel.BOSCH_BMI_160, ImuModel.BOSCH_BMI_270);
    }

    /**
     * Starts as BMI 160 and stays so if the constructor's device read fails. It is volatile so a
     * model set on one thread is seen by a task builder on another.
     */
    private volatile ImuModel mImuModel = ImuModel.BOSCH_BMI_160;

    public DVXHD(UsbDevice deviceIn) {
        super(deviceIn);

        try {
            // The info value is narrowed to a byte before lookup. Only IOException is caught, so a
            // looked-up model outside availableImuModels makes setImuModel throw
            // IllegalArgumentException out of the constructor.
            setImuModel(ImuModel.getTypeByCode((byte) getInfo((short) 3, (short) 0)));
        }
        catch (final IOException ex) {
            // Ignore.
        }
    }

    @Override
    public String toString() {
        return (DVXHD.PRODUCT_NAME);
    }

    @Override
    public List<Operations.ProgressTask> initializeDevice(String newSerialNumber) throws Exception {
        if (newSerialNumber == null || newSerialNumber.isEmpty()) {
            throw new IllegalArgumentException("No serial number entered!");
        }

        // Checked before any resource is read, so an unsupported model yields no partial task
        // list.
        if (this.mImuModel == ImuModel.BOSCH_BMI_270) {
            throw new UnsupportedOperationException("Bosch BMI 270 not yet supported.");
        }

        // BMI 270 was rejected above, so these selections resolve to the BMI 160 image and
        // signature here.
        final String firmwareFile = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXHD.FIRMWARE_BMI270_FILE
                : DVXHD.FIRMWARE_BMI160_FILE;
        final String firmwareSign = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXHD.FIRMWARE_BMI270_SIGN
                : DVXHD.FIRMWARE_BMI160_SIGN;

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

        // Holds the RAM tasks, then the ROM write, then the serial-number task, in that order.
        return (updateTasks);
    }

    @Override
    public List<Operations.ProgressTask> updateDevice() throws Exception {
        if (this.mImuModel == ImuModel.BOSCH_BMI_270) {
            throw new UnsupportedOperationException("Bosch BMI 270 not yet supported.");
        }

        // When no update is available the list is returned empty, not null.
        final List<Operations.ProgressTask> updateTasks = new ArrayList<>();

        // Check if firmware update is actually available.
        if (isFirmwareUpdateAvailable()) {
            final String firmwareFile = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXHD.FIRMWARE_BMI270_FILE
                    : DVXHD.FIRMWARE_BMI160_FILE;
            final String firmwareSign = (this.mImuModel == ImuModel.BOSCH_BMI_270) ? DVXHD.FIRMWARE_BMI270_SIGN
                    : DVXHD.FIRMWARE_BMI160_SIGN;

            // Write signed firmware to ROM.
            final FX3.FirmwareToROMTask firmwareToROMTask = new FX3.FirmwareToROMTask(
                    Operations.directByteBufferFromResourcePath(firmwareFile),
                    MemoryMapCX3V2.FIRMWARE_MEMORY_ADDRESS, MemoryMapCX3V2.FIRMWARE_BOOT_MEMORY_ADDRESS,
                    MemoryMapCX3V2.FIRMWARE_MAX_SIZE).setAuthInfo(new AuthenticatedFlash(null, firmwareSign));
            // Skip ROM erasing.
            firmwareToROMTask.setNoEraseStep(true);
            updateTasks.add(firmwareToROMTask);
        }

        return (updateTasks);
    }

    @Override
    public int getFirmwareUpdateVersion() {
        return FIRMWARE_VERSION;
    }

    public void setImuModel(final ImuModel newImuModel) {
        // A model outside the list is rejected and the current model stays unchanged.
        if (!DVXHD.availableImuModels().contains(newImuModel)) {
            throw new IllegalArgumentException("Unsupported IMU model, available are: " + DVXHD.availableImuModels());
        }

        this.mImuModel = newImuModel;
    }

    public ImuModel getImuModel() {
        return (this.mImuModel);
    }
}
