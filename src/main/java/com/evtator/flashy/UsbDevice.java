package com.evtator.flashy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.StringJoiner;

import org.usb4java.BufferUtils;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * One USB device on the bus, wrapping a usb4java {@link Device}. The identity (vendor and product
 * ID, firmware version, device type, port path) is read from the device descriptor when the object
 * is created; transfers need the device to be opened first. A failed transfer is an
 * {@link IOException}.
 */
public class UsbDevice {
	/**
	 * The controller chip family, taken from the device descriptor: a device with bcdUSB at or
	 * below 0x0200 (USB 2.0) is an FX2 (an FX3 or CX3 on a USB 2 port reports 0x0210); any other
	 * of class 0xEF (miscellaneous, interface association, as the CX3 MIPI bridge's video function
	 * reports) is a CX3_MIPI; any other is an FX3_RED.
	 */
	public enum USBDeviceType {
		FX2,
		FX3_RED,
		CX3_MIPI
	}

	/**
	 * Milliseconds, for every control transfer.
	 */
	private static final long TRANSFER_TIMEOUT = 5000;

	/**
	 * The bmRequestType of vendor requests to the device: 0x40 OUT and 0xC0 IN. The cast is needed
	 * because 0xC0 is outside the byte range.
	 */
	private static final byte REQUEST_OUT = (byte) (LibUsb.ENDPOINT_OUT | LibUsb.REQUEST_TYPE_VENDOR
		| LibUsb.RECIPIENT_DEVICE);
	private static final byte REQUEST_IN = (byte) (LibUsb.ENDPOINT_IN | LibUsb.REQUEST_TYPE_VENDOR
		| LibUsb.RECIPIENT_DEVICE);

	private final Device mDevice;
	private final short mVendorId;
	private final short mProductId;
	private final int mFirmwareVersion;
	private final USBDeviceType mDeviceType;
	private final byte mProductIndex;
	private final String mPortPath;

	private volatile String mProduct;
	private volatile DeviceHandle mHandle;

	/**
	 * Reads the device descriptor and the port numbers of the given device.
	 */
	public UsbDevice(final Device device) {
		mDevice = device;

		final DeviceDescriptor descriptor = new DeviceDescriptor();
		final int result = LibUsb.getDeviceDescriptor(device, descriptor);
		if (result < 0) {
			throw new IllegalStateException("Unable to read device descriptor: " + LibUsb.strError(result));
		}

		mVendorId = descriptor.idVendor();
		mProductId = descriptor.idProduct();
		// The firmware reports its version as the device release number.
		mFirmwareVersion = descriptor.bcdDevice() & 0xFFFF;
		mProductIndex = descriptor.iProduct();

		// Masked so the comparison is unsigned; for example 0x0210 or 0x0300 is above 0x0200 and
		// not an FX2.
		if ((descriptor.bcdUSB() & 0xFFFF) <= 0x0200) {
			mDeviceType = USBDeviceType.FX2;
		}
		else if (descriptor.bDeviceClass() == (byte) 0xEF) {
			mDeviceType = USBDeviceType.CX3_MIPI;
		}
		else {
			mDeviceType = USBDeviceType.FX3_RED;
		}

		// Bus number, then the port numbers from the root hub down, e.g. "1-2.3".
		final ByteBuffer ports = BufferUtils.allocateByteBuffer(7);
		// 7 is the deepest USB hub chain. A negative result skips the loop and leaves only the
		// bus, as "1-".
		final int portCount = LibUsb.getPortNumbers(device, ports);
		final StringJoiner portPath = new StringJoiner(".", LibUsb.getBusNumber(device) + "-", "");
		for (int i = 0; i < portCount; i++) {
			// Masked so that port numbers above 127 are not printed negative.
			portPath.add(Integer.toString(ports.get(i) & 0xFF));
		}
		mPortPath = portPath.toString();
	}

	public short getVendorId() {
		return mVendorId;
	}

	public short getProductId() {
		return mProductId;
	}

	public int getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public USBDeviceType getDeviceType() {
		return mDeviceType;
	}

	public String getPortPath() {
		return mPortPath;
	}

	/**
	 * The product string descriptor, read once; a device that is not open is opened briefly for
	 * it. Empty when the device has none or cannot be opened.
	 */
	public String getProduct() {
		// Not locked: two threads may both read the string, which only repeats the work.
		if (mProduct == null) {
			String product = "";

			// Index 0 means the device has no product string.
			if (mProductIndex != 0) {
				DeviceHandle handle = mHandle;
				final boolean openHere = (handle == null);

				if (openHere) {
					handle = new DeviceHandle();
					if (LibUsb.open(mDevice, handle) < 0) {
						// Not cached, so a later call tries again.
						return product;
					}
				}

				try {
					// Uses the open handle when there is one; only a handle opened here is closed
					// below.
					product = LibUsb.getStringDescriptor(handle, mProductIndex);
				}
				catch (final LibUsbException e) {
					// No readable product string.
				}
				finally {
					if (openHere) {
						LibUsb.close(handle);
					}
				}
			}

			// Cached even when empty after a failed read.
			mProduct = product;
		}

		return mProduct;
	}

	public void open() throws IOException {
		final DeviceHandle handle = new DeviceHandle();
		check(LibUsb.open(mDevice, handle), "open device");

		// Claims interface 0. On failure the fresh handle is closed before check throws, and
		// mHandle keeps its previous value.
		final int result = LibUsb.claimInterface(handle, 0);
		if (result < 0) {
			LibUsb.close(handle);
			check(result, "claim interface");
		}

		// Published only once fully open, so isOpen and handle() never see a half-open device.
		mHandle = handle;
	}

	public void close() {
		final DeviceHandle handle = mHandle;
		if (handle == null) {
			return;
		}

		// The result is not checked: the handle is closed and cleared either way.
		LibUsb.releaseInterface(handle, 0);
		LibUsb.close(handle);
		mHandle = null;
	}

	public boolean isOpen() {
		return mHandle != null;
	}

	/**
	 * Sends a vendor request to the device, carrying the remaining bytes of data (none when data is
	 * null). The buffer's position is not changed.
	 */
	public void sendVendorRequestOut(final byte request, final short value, final short index, final ByteBuffer data)
		throws IOException {
		// usb4java transfers need direct buffers; a heap buffer is copied below.
		final ByteBuffer buf;
		if (data == null) {
			buf = BufferUtils.allocateByteBuffer(0);
		}
		else if (data.isDirect()) {
			// The slice shares memory and covers data's position to its limit from index 0,
			// leaving data's position unchanged.
			buf = data.slice();
		}
		else {
			// duplicate keeps put from moving data's position; rewind sets the copy back to index
			// 0 for the transfer.
			buf = BufferUtils.allocateByteBuffer(data.remaining()).put(data.duplicate()).rewind();
		}

		final int sent = LibUsb.controlTransfer(handle(), REQUEST_OUT, request, value, index, buf, TRANSFER_TIMEOUT);
		check(sent, String.format("vendor request 0x%02X OUT", request));

		// The capacity equals the bytes meant to go (0 for null), so a short transfer is an error.
		if (sent != buf.capacity()) {
			throw new IOException(String.format("Vendor request 0x%02X OUT sent %d of %d bytes.", request, sent,
				buf.capacity()));
		}
	}

	/**
	 * Sends a vendor request that reads up to length bytes from the device. The result has position
	 * 0 and its limit at the number of bytes received.
	 */
	public ByteBuffer sendVendorRequestIn(final byte request, final short value, final short index, final int length)
		throws IOException {
		final ByteBuffer buf = BufferUtils.allocateByteBuffer(length);

		final int received = LibUsb.controlTransfer(handle(), REQUEST_IN, request, value, index, buf,
			TRANSFER_TIMEOUT);
		check(received, String.format("vendor request 0x%02X IN", request));

		// Fewer than length bytes is not an error here; the limit shows how many came.
		buf.limit(received);
		return buf;
	}

	/**
	 * Reads one transfer from an interrupt (interrupt = true) or bulk IN endpoint. Returns null when
	 * nothing arrived within the timeout.
	 */
	public ByteBuffer receive(final byte endpoint, final int length, final long timeoutMillis,
		final boolean interrupt) throws IOException {
		final ByteBuffer buf = BufferUtils.allocateByteBuffer(length);
		final IntBuffer transferred = BufferUtils.allocateIntBuffer();

		final int result = interrupt
			? LibUsb.interruptTransfer(handle(), endpoint, buf, transferred, timeoutMillis)
			: LibUsb.bulkTransfer(handle(), endpoint, buf, transferred, timeoutMillis);
		// A timeout is not an error; any bytes that arrived before it are dropped.
		if (result == LibUsb.ERROR_TIMEOUT) {
			return null;
		}
		check(result, String.format("read endpoint 0x%02X", endpoint));

		// transferred holds the count actually read.
		buf.limit(transferred.get(0));
		return buf;
	}

	/**
	 * Resets the device's USB port. A device that re-enumerates after the reset is found again by
	 * its port path.
	 */
	public void reset() throws IOException {
		final int result = LibUsb.resetDevice(handle());

		// NOT_FOUND is accepted: libusb reports it when the device re-enumerated or disconnected
		// during the reset.
		if (result != LibUsb.ERROR_NOT_FOUND) {
			check(result, "reset device");
		}
	}

	private DeviceHandle handle() throws IOException {
		// Read once, so a concurrent close cannot turn it null between the check and the return.
		final DeviceHandle handle = mHandle;
		if (handle == null) {
			throw new IOException("Device is not open.");
		}

		return handle;
	}

	private static void check(final int result, final String what) throws IOException {
		// Non-negative results are byte counts or success and pass.
		if (result < 0) {
			throw new IOException(String.format("Unable to %s: %s", what, LibUsb.strError(result)));
		}
	}

	@Override
	public String toString() {
		// May open the device briefly, for example when the device list or an error message shows
		// it.
		final String product = getProduct();

		// %04X prints a negative short as its 16-bit value: PID (short) 0x841A shows as 841A.
		return String.format("%s [VID: 0x%04X, PID: 0x%04X, Firmware: %d, Port: %s]",
			product.isEmpty() ? "(no product name)" : product, mVendorId, mProductId, mFirmwareVersion, mPortPath);
	}
}
