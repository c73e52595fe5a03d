package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations.ProgressTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.usb4java.BufferUtils;

/**
 * Devices built on the Cypress FX3 or CX3. RAM is loaded through the chip's boot loader (request
 * 0xA0) from a boot image; the firmware then writes the SPI flash (0xBB), erases it by 64 KiB
 * sectors (0xBC) and copies inside it (0xBD). Flash addresses go in value (high 16 bits) and index
 * (low 16 bits). With auth info, every request that changes the flash is preceded by its
 * signature.
 */
public abstract class FX3 extends Device {
	/**
	 * Product IDs of an FX3 or CX3 running its boot loader, on the Cypress vendor ID.
	 */
	public static final Set<Short> PID_EMPTY = Set.of((short) 0x00F3);

	/**
	 * Erase granularity. eraseSectors steps by this, so a size that is not a multiple of it still
	 * erases the whole last sector: size 0x18000 from 0 erases 0x00000 and 0x10000, up to 0x20000.
	 */
	protected static final int FLASH_SECTOR_SIZE = 0x10000;

	private static final byte VR_RAM = (byte) 0xA0;
	private static final byte VR_FLASH = (byte) 0xBB;
	private static final byte VR_FLASH_ERASE = (byte) 0xBC;
	private static final byte VR_FLASH_COPY = (byte) 0xBD;
	private static final byte VR_STATUS = (byte) 0xBA;

	private static final byte ERROR_ENDPOINT = (byte) 0x81;
	private static final int ERROR_MESSAGE_MAX_SIZE = 64;

	/**
	 * 300 polls of 100 ms give the 30-second limit in delayUntilVROutDone.
	 */
	private static final int STATUS_POLL_MILLIS = 100;
	private static final int STATUS_POLLS = 300;

	public FX3(final UsbDevice device) {
		super(device);
	}

	/**
	 * Loads a boot image into RAM and starts it. The image is "CY", a control byte, the type 0xB0,
	 * then sections of a 32-bit length (in 32-bit words) and a 32-bit address followed by the data,
	 * ended by a section of length 0 whose address is the entry point, then the 32-bit sum of all
	 * data words; all little-endian.
	 */
	public static class FirmwareToRAMTask extends ProgressTask {
		private final UsbDevice mUsbDevice;
		private final ByteBuffer mImage;

		public FirmwareToRAMTask(final UsbDevice device, final ByteBuffer image) {
			updateTitle("Upload firmware to RAM");

			mUsbDevice = device;
			// duplicate() leaves the caller's position and limit alone, and its byte order always
			// starts big-endian, so the order must be set on the duplicate.
			mImage = image.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			// Byte 2, the control byte, is not checked. The limit test keeps get(3) in range.
			if ((mImage.limit() < 4) || (mImage.get(0) != 'C') || (mImage.get(1) != 'Y')
				|| (mImage.get(3) != (byte) 0xB0)) {
				throw new IllegalArgumentException("Not a firmware boot image!");
			}

			updateMessage("Uploading firmware to RAM ...");

			int position = 4;
			int checksum = 0;

			// The length field counts 32-bit words, and 0 marks the entry section that ends the
			// image.
			while (mImage.getInt(position) != 0) {
				final int length = mImage.getInt(position) * 4;
				final int address = mImage.getInt(position + 4);
				position += 8;

				for (int offset = 0; offset < length; offset += 4) {
					// int addition wraps, which matches a 32-bit sum, e.g. 0xFFFFFFFF + 2 gives 1.
					checksum += mImage.getInt(position + offset);
				}

				for (int offset = 0; offset < length; offset += TRANSFER_MAX_SIZE) {
					final int chunkAddress = address + offset;
					// Unlike flash requests, the RAM address goes low half in value and high half
					// in index: 0x40001000 sends value 0x1000, index 0x4000. Each chunk's address
					// advances by its byte offset.
					mUsbDevice.sendVendorRequestOut(VR_RAM, (short) chunkAddress, (short) (chunkAddress >>> 16),
						mImage.slice(position + offset, Math.min(TRANSFER_MAX_SIZE, length - offset)));
				}

				position += length;
				updateProgress(position, mImage.limit());
			}

			// The entry section holds a zero length and then the entry address, and the checksum
			// follows it.
			final int entryAddress = mImage.getInt(position + 4);

			if (mImage.getInt(position + 8) != checksum) {
				throw new IOException("Firmware boot image checksum mismatch!");
			}

			updateMessage("Starting firmware ...");
			// The firmware is started only after the checksum matches, by a request with no data
			// at the entry address.
			mUsbDevice.sendVendorRequestOut(VR_RAM, (short) entryAddress, (short) (entryAddress >>> 16), null);
		}
	}

	/**
	 * A task that changes the flash, each request signed first when auth info is set.
	 */
	protected abstract class FlashTask extends ProgressTask {
		protected AuthenticatedFlash mAuthInfo;

		protected void sendFlashRequest(final byte request, final int address, final ByteBuffer data)
			throws Exception {
			// For example, 0x000C0000 sends value 0x000C and index 0x0000.
			final short value = (short) (address >>> 16);
			final short index = (short) address;

			if (mAuthInfo != null) {
				// The signature goes out first, with the same request, value, index and data as
				// the request it covers.
				mAuthInfo.signVendorRequestOut(mDevice, request, value, index, data);
			}

			mDevice.sendVendorRequestOut(request, value, index, data);
		}

		protected void eraseSectors(final int address, final int size) throws Exception {
			updateMessage("Erasing ROM ...");

			// A size of 0 sends nothing. Progress is clamped so the last, partial sector reports
			// exactly size.
			for (int sector = address; sector < (address + size); sector += FLASH_SECTOR_SIZE) {
				sendFlashRequest(VR_FLASH_ERASE, sector, null);
				updateProgress(Math.min((sector - address) + FLASH_SECTOR_SIZE, size), size);
			}
		}
	}

	/**
	 * Writes an image to the flash in chunks, after erasing its region of maxSize bytes unless told
	 * not to. With a boot address, the image is written to the update region at address, and the
	 * device then copies it to the boot address, where it is started from; without one it is
	 * written in place.
	 */
	public class FirmwareToROMTask extends FlashTask {
		private final ByteBuffer mData;
		private final int mAddress;
		private final int mBootAddress;
		private final int mMaxSize;
		private boolean mNoEraseStep;

		public FirmwareToROMTask(final ByteBuffer buf, final int address, final int maxSize) {
			this("Write firmware to ROM", buf, address, -1, maxSize);
		}

		public FirmwareToROMTask(final ByteBuffer buf, final int address, final int bootAddress, final int maxSize) {
			this("Write firmware to ROM", buf, address, bootAddress, maxSize);
		}

		protected FirmwareToROMTask(final String title, final ByteBuffer buf, final int address,
			final int bootAddress, final int maxSize) {
			updateTitle(title);

			if (buf.limit() > maxSize) {
				throw new IllegalArgumentException(String.format("Image too big: %d bytes, at most %d allowed!",
					buf.limit(), maxSize));
			}

			mData = buf;
			mAddress = address;
			mBootAddress = bootAddress;
			mMaxSize = maxSize;
		}

		public FirmwareToROMTask setAuthInfo(final AuthenticatedFlash authInfo) {
			mAuthInfo = authInfo;
			return this;
		}

		public FirmwareToROMTask setNoEraseStep(final boolean noEraseStep) {
			mNoEraseStep = noEraseStep;
			return this;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			if (!mNoEraseStep) {
				eraseSectors(mAddress, mMaxSize);
			}

			updateMessage("Writing ROM ...");

			final int size = mData.limit();
			// An empty image writes nothing, but the region is still erased and, with a boot
			// address, copied.
			for (int offset = 0; offset < size; offset += TRANSFER_MAX_SIZE) {
				sendFlashRequest(VR_FLASH, mAddress + offset, mData.slice(offset, Math.min(TRANSFER_MAX_SIZE,
					size - offset)));
				updateProgress(Math.min(offset + TRANSFER_MAX_SIZE, size), size);
			}

			// The constructors pass -1 when there is no boot address.
			if (mBootAddress >= 0) {
				updateMessage("Copying image to its boot location ...");

				// The copy runs only after the whole image is written. Its 12 little-endian bytes
				// are source, destination and length, sent at flash address 0.
				final ByteBuffer copy = BufferUtils.allocateByteBuffer(12).order(ByteOrder.LITTLE_ENDIAN);
				copy.putInt(0, mAddress).putInt(4, mBootAddress).putInt(8, size);
				sendFlashRequest(VR_FLASH_COPY, 0, copy);
			}
		}
	}

	/**
	 * Writes FPGA logic to the flash, as FirmwareToROMTask writes firmware.
	 */
	public class LogicToROMTask extends FirmwareToROMTask {
		public LogicToROMTask(final ByteBuffer buf, final int address, final int maxSize) {
			super("Write logic to ROM", buf, address, -1, maxSize);
		}

		public LogicToROMTask(final ByteBuffer buf, final int address, final int bootAddress, final int maxSize) {
			super("Write logic to ROM", buf, address, bootAddress, maxSize);
		}
	}

	/**
	 * Erases the flash from address 0 for the given size.
	 */
	public class EraseFlashTask extends FlashTask {
		private final int mSize;

		public EraseFlashTask(final int size) {
			updateTitle("Erase ROM");

			mSize = size;
		}

		public EraseFlashTask setAuthInfo(final AuthenticatedFlash authInfo) {
			mAuthInfo = authInfo;
			return this;
		}

		@Override
		protected void callProgressUpdate() throws Exception {
			eraseSectors(0, mSize);
		}
	}

	/**
	 * Returns once the device reports that it has finished the last OUT request, polling its
	 * status every 100 ms for at most 30 seconds.
	 */
	public static void delayUntilVROutDone(final UsbDevice device) throws IOException, InterruptedException {
		for (int poll = 0; poll < STATUS_POLLS; poll++) {
			// A one-byte status of 0 means the last OUT request is done.
			if (device.sendVendorRequestIn(VR_STATUS, (short) 0, (short) 0, 1).get(0) == 0) {
				return;
			}

			Thread.sleep(STATUS_POLL_MILLIS);
		}

		throw new IOException("Device did not finish the request in time.");
	}

	/**
	 * Hands each message that the device sends on its error endpoint to the listener, as text, while
	 * the current device stays open. The reading thread does not keep the program alive.
	 */
	public void listenToErrorEndpoint(final Consumer<String> listener) {
		// The thread keeps reading the device that was current at this call, even if mDevice
		// changes later.
		final UsbDevice device = mDevice;

		final Thread reader = new Thread(() -> {
			while (device.isOpen()) {
				try {
					// The 500 ms timeout returns null when nothing arrives, so isOpen is checked
					// again regularly.
					final ByteBuffer message = device.receive(ERROR_ENDPOINT, ERROR_MESSAGE_MAX_SIZE, 500, true);

					if (message != null) {
						listener.accept(StandardCharsets.UTF_8.decode(message).toString());
					}
				}
				catch (final IOException e) {
					// Any read error ends the thread without telling the listener.
					return;
				}
			}
		}, "Device messages");

		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public List<ProgressTask> firmwareToRAM(final ByteBuffer buf) throws Exception {
		// The firmware started from RAM re-enumerates on the same port.
		return List.of(new FirmwareToRAMTask(mDevice, buf), new ResetActiveDeviceTask(DEFAULT_RESET_WAIT, true));
	}

	@Override
	protected void resetDevice() throws IOException {
		mDevice.reset();
	}
}
