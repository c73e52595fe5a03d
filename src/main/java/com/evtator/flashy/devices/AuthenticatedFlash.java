package com.evtator.flashy.devices;

import com.evtator.flashy.UsbDevice;
import com.evtator.flashy.utils.Operations;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.usb4java.BufferUtils;

/**
 * Authorizes one vendor request on the device by sending a 64-byte ECDSA signature of its SHA3-256
 * digest. The signature is made with an EC private key or, without one, looked up in a precomputed
 * signature file. When both sources are given, the private key is used.
 */
public class AuthenticatedFlash {
    public static final String SIGNATURE_EXTENSION = ".sign";
    public static final String PRIVATE_KEY_EXTENSION = ".der";

    private static final byte VR_SPI_PUBKEY_AUTH = (byte) 0xc4;

    private PrivateKey privateKey;
    private Map<ByteBuffer, ByteBuffer> signatures;

    /**
     * Reads private key or map of message hashes and signatures (or both) from files.
     *
     * @param privateKeyFile The file with the private key.
     * @param signaturesResource The path of the signatures.
     * @throws NoSuchAlgorithmException If a needed cryptography algorithm is not found.
     * @throws InvalidKeySpecException If there is a problem with the private key file.
     * @throws IOException If there is a problem reading files.
     */
    public AuthenticatedFlash(final File privateKeyFile, final String signaturesResource)
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // Both sources null makes any later signing impossible, so construction fails early.
        // Callers that pass a null key and no signature file get IllegalArgumentException here.
        if (privateKeyFile == null && signaturesResource == null) {
            throw new IllegalArgumentException("No private key or signatures file provided.");
        }

        if (privateKeyFile != null) {
            privateKey = readPrivateKey(privateKeyFile);
        }

        if (signaturesResource != null) {
            signatures = readSignatures(signaturesResource);
        }
    }

    private static PrivateKey readPrivateKey(final File privateKeyFile)
        throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Only the name is checked. The bytes must be a PKCS#8 DER-encoded EC key, otherwise
        // InvalidKeySpecException is thrown.
        if (!privateKeyFile.toString().endsWith(PRIVATE_KEY_EXTENSION)) {
            throw new IOException("Invalid private key file extension.");
        }

        byte[] pkcs8PrivateKey = Files.readAllBytes(privateKeyFile.toPath());
        KeyFactory kf = KeyFactory.getInstance("EC");

        return kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8PrivateKey));
    }

    private static Map<ByteBuffer, ByteBuffer> readSignatures(final String signaturesResource) throws IOException {
        if (!signaturesResource.endsWith(SIGNATURE_EXTENSION)) {
            throw new IOException("Invalid signatures file extension.");
        }

        HashMap<ByteBuffer, ByteBuffer> signatures = new HashMap<>();

        ByteBuffer signaturesBuf = Operations.directByteBufferFromResourcePath(signaturesResource);

        // Lines end at CR or LF, and a CR LF pair leaves an empty line that is skipped by
        // advancing prev. A line is only parsed when a terminator follows it, so the file's last
        // line needs a trailing newline.
        int prev = 0;
        for (int curr = 0; curr < signaturesBuf.limit(); curr++) {
            if (signaturesBuf.get(curr) == '\r' || signaturesBuf.get(curr) == '\n') {
                if (curr == prev) {
                    prev++;
                } else {
                    ByteBuffer lineBuf = BufferUtils.slice(signaturesBuf, prev, curr - prev);
                    prev = curr + 1;

                    int comma;
                    for (comma = 0; comma < lineBuf.limit(); comma++) {
                        if (lineBuf.get(comma) == ',') {
                            break;
                        }
                    }
                    // Each line is "hash,signature" in hex. The 64 hex chars give the 32-byte
                    // SHA3-256 digest and the 128 hex chars give the 64-byte r||s signature. These
                    // asserts run only with -ea.
                    ByteBuffer hashBuf = BufferUtils.slice(lineBuf, 0, comma);
                    ByteBuffer signBuf = BufferUtils.slice(lineBuf, comma + 1, lineBuf.limit() - comma - 1);

                    assert (hashBuf.limit() == 64);
                    assert (signBuf.limit() == 128);

                    ByteBuffer hashBytes = hexByteBufToByteBuf(hashBuf);
                    ByteBuffer signBytes = hexByteBufToByteBuf(signBuf);

                    assert (hashBytes.limit() == 32);
                    assert (signBytes.limit() == 64);

                    // Map keys are heap buffers with position 0. ByteBuffer equality and hashing
                    // compare the remaining bytes, so ByteBuffer.wrap of a computed digest finds
                    // the entry.
                    signatures.put(hashBytes, signBytes);
                }
            }
        }

        return signatures;
    }

    /**
     * Two hex chars become one byte, high nibble first, so "3f" gives 0x3f. Absolute puts leave
     * position at 0 and limit at len / 2. The result is heap-backed, which is why array() works on
     * looked-up signatures.
     */
    private static ByteBuffer hexByteBufToByteBuf(final ByteBuffer s) {
        int len = s.limit();
        ByteBuffer data = ByteBuffer.allocate(len / 2);
        for (int i = 0; i < len; i += 2) {
            data.put(i / 2, (byte) ((Character.digit(s.get(i), 16) << 4) + Character.digit(s.get(i + 1), 16)));
        }
        return data;
    }

    /**
     * Sends the signature of a vendor request OUT to the device.
     *
     * @param usbDevice The USB device instance.
     * @param request The vendor request.
     * @param value The vendor request value.
     * @param index The vendor request index.
     * @param buf The data buffer or null when there are no data to send.
     * @throws SignatureException If signature was not found in map or was invalid.
     * @throws NoSuchAlgorithmException If needed cryptography algorithm is not found.
     * @throws IOException If message cannot be sent.
     * @throws InvalidKeyException If signature could not be created.
     */
    public void signVendorRequestOut(
            final UsbDevice usbDevice,
            final byte request,
            final short value,
            final short index,
            final ByteBuffer buf)
            throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // VR-SPI-Pub-Key construct: calculate SHA-3-256 digest for request+value+index+length+data, sign with key, send
        // signature along original request.

        // Initial signing and protocol setup.
        // Calculate message digest.
        MessageDigest digest = MessageDigest.getInstance("SHA3-256");

        // The digest input is request, direction (0x00 OUT, 0x80 IN), value, index and length,
        // each 16-bit field little-endian, then the data. For example, value 0x8000 hashes as 0x00
        // 0x80. The byte order and widths must not change, or digests no longer match the keys in
        // the .sign files.
        digest.update(request);

        // dir == OUT
        digest.update((byte) 0x00);

        // Value in little-endian bytearray.
        digest.update((byte) (value & 0xFF));
        digest.update((byte) ((value >> 8) & 0xFF));

        // Index in little-endian bytearray.
        digest.update((byte) (index & 0xFF));
        digest.update((byte) ((index >> 8) & 0xFF));

        // With no data, the length hashes as two zero bytes and no payload is added.
        if (buf == null || buf.capacity() == 0) {
            digest.update((byte) 0x00);
            digest.update((byte) 0x00);
        }
        else {
            // Capacity is hashed as the length, so the buffer must be full: position 0 and limit
            // equal to capacity. Only the low 16 bits of the length enter the digest.
            assert (buf.capacity() == buf.limit());
            assert (buf.position() == 0);

            // Length in little-endian bytearray.
            digest.update((byte) (buf.capacity() & 0xFF));
            digest.update((byte) ((buf.capacity() >> 8) & 0xFF));

            // Content directly into digest computer.
            digest.update(buf);

            // Rewind original buffer to prepare it for transfer.
            buf.rewind();
        }

        byte[] messageDigest = digest.digest();

        byte[] messageSignature;

        // Then we go back and forth depending on if we have a private key or a message signature map.
        if (privateKey != null) {
            // NONEwithECDSA signs the SHA3 digest as given, without hashing it again. The P1363
            // format yields fixed-width r||s, which is 64 bytes for a 256-bit curve key.
            Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");

            // Sign the message digest with our key.
            signature.initSign(privateKey);
            signature.update(messageDigest);

            messageSignature = signature.sign();
        }
        else if (signatures != null) {
            // Get signature from map.
            ByteBuffer signature = signatures.get(ByteBuffer.wrap(messageDigest));

            if (signature == null) {
                throw new SignatureException("Signature not found.");
            }

            messageSignature = signature.array();
        }
        else {
            throw new SignatureException("Access disallowed.");
        }

        // Fixed 64 byte length signature buffer (32 bytes for r, 32 bytes for s).
        ByteBuffer messageBuffer = BufferUtils.allocateByteBuffer(64);
        // A signature longer than 64 bytes throws BufferOverflowException here, and a shorter one
        // leaves trailing zeros. The rewind returns position to 0 so the full 64 bytes are
        // transferred.
        messageBuffer.put(messageSignature);
        messageBuffer.rewind();

        // Request 0xc4 with value and index 0 carries the signature. Callers send it immediately
        // before the request it covers.
        usbDevice.sendVendorRequestOut(VR_SPI_PUBKEY_AUTH, (short) 0, (short) 0, messageBuffer);
    }

    /**
     * Sends the signature of a vendor request IN to the device.
     *
     * @param usbDevice The USB device instance.
     * @param request The vendor request.
     * @param value The vendor request value.
     * @param index The vendor request index.
     * @param dataLength The data length.
     * @throws SignatureException If signature was not found in map or was invalid.
     * @throws NoSuchAlgorithmException If needed cryptography algorithm is not found.
     * @throws IOException If message cannot be sent.
     * @throws InvalidKeyException If signature could not be created.
     */
    public void signVendorRequestIn(
        final UsbDevice usbDevice,
        final byte request,
        final short value,
        final short index,
        final int dataLength)
            throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // VR-SPI-Pub-Key construct: calculate SHA-3-256 digest for request+value+index+length, sign with key, send
        // signature along original request.

        // Initial signing and protocol setup.
        // Calculate message digest.
        MessageDigest digest = MessageDigest.getInstance("SHA3-256");

        // This is the same layout as the OUT case, but with direction 0x80 and the requested
        // length in place of a data buffer. No payload is hashed.
        digest.update(request);

        // dir == IN.
        digest.update((byte) 0x80);

        // Value in little-endian bytearray.
        digest.update((byte) (value & 0xFF));
        digest.update((byte) ((value >> 8) & 0xFF));

        // Index in little-endian bytearray.
        digest.update((byte) (index & 0xFF));
        digest.update((byte) ((index >> 8) & 0xFF));

        // Length in little-endian bytearray.
        digest.update((byte) (dataLength & 0xFF));
        // Only the low 16 bits of dataLength are hashed. For example, 4096 gives 0x00 0x10.
        digest.update((byte) ((dataLength >> 8) & 0xFF));

        byte[] messageDigest = digest.digest();

        byte[] messageSignature;

        // Then we go back and forth depending on if we have a private key or a message signature map.
        if (privateKey != null) {
            Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");

            // Sign the message digest with our key.
            signature.initSign(privateKey);
            signature.update(messageDigest);

            messageSignature = signature.sign();
        }
        else if (signatures != null) {
            // Get signature from map.
            ByteBuffer signature = signatures.get(ByteBuffer.wrap(messageDigest));

            if (signature == null) {
                throw new SignatureException("Signature not found.");
            }

            messageSignature = signature.array();
        }
        else {
            throw new SignatureException("Access disallowed.");
        }

        // Fixed 64 byte length signature buffer (32 bytes for r, 32 bytes for s).
        ByteBuffer messageBuffer = BufferUtils.allocateByteBuffer(64);
        messageBuffer.put(messageSignature);
        messageBuffer.rewind();

        usbDevice.sendVendorRequestOut(VR_SPI_PUBKEY_AUTH, (short) 0, (short) 0, messageBuffer);
    }

    public interface DeviceWithAuthFlash {
        /**
         * Stores the private key of the device.
         *
         * @param privateKey The private key file.
         */
        void setPrivateKey(File privateKey);
    }
}
