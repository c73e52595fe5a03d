/*
 * Checks the signing of vendor control requests sent to the Glarus. With a private key, each sign
 * call must leave a 64-byte 0xC4 request as the last one the device received, and its data must
 * verify as ECDSA over the SHA3-256 of an eight-byte header followed by the OUT data. With only a
 * bundled signatures file, just the requests that file lists can be signed, and the rest send
 * nothing. Each test opens device GLARUS on a fresh bus and reads what it received through
 * StandInBus.
 */
package com.evtator.flashy.devices;

import static org.junit.jupiter.api.Assertions.*;

import com.evtator.flashy.TestSupport;
import com.evtator.flashy.UsbDevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.usb4java.SimulatedDevice.Request;
import org.usb4java.StandInBus;

class AuthenticatedFlashTest {
	/**
	 * JUnit gives each test a fresh temporary directory for its key files.
	 */
	@TempDir
	Path dir;

	/** The last request the Glarus received: checks it is a 64-byte 0xC4 and returns its signature. */
	private static byte[] lastSignature() {
		// A sign call must leave its signature as the most recent request; 64 bytes fits r and s,
		// 32 bytes each, in P1363 form on a 256-bit curve.
		final Request r = StandInBus.device(TestSupport.GLARUS).requests().getLast();
		assertEquals(0xC4, r.request());
		assertEquals(64, r.data().length);
		return r.data();
	}

	private static boolean verifies(final KeyPair keys, final byte[] signature, final byte[] header, final byte[] data)
		throws Exception {
		// The digest covers the header and then the data, in that order; NONEwithECDSA signs the
		// 32-byte digest as given, without hashing it again.
		final MessageDigest sha3 = MessageDigest.getInstance("SHA3-256");
		sha3.update(header);
		sha3.update(data);
		final Signature verifier = Signature.getInstance("NONEwithECDSAinP1363Format");
		verifier.initVerify(keys.getPublic());
		verifier.update(sha3.digest());
		return verifier.verify(signature);
	}

	@Test
	void keySignsOutAndInRequestsVerifiably() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		final KeyPair keys = generator.generateKeyPair();
		// The key is written in its PKCS#8 DER encoding.
		final File key = Files.write(dir.resolve("key.der"), keys.getPrivate().getEncoded()).toFile();
		final UsbDevice usb = TestSupport.openDevice(TestSupport.GLARUS);
		// The key is used even when a signatures file is given too.
		final AuthenticatedFlash auth = new AuthenticatedFlash(key, "/files/flash_config_read.sign");

		final byte[] data = { 9, 8, 7, 6, 5 };
		final ByteBuffer buf = ByteBuffer.wrap(data);
		auth.signVendorRequestOut(usb, (byte) 0xBB, (short) 0x0102, (short) 0x0304, buf);
		// The header is the request, a direction byte of 0 for OUT, then the value, index and data
		// length, each as two little-endian bytes: 0x0102 becomes 2, 1 and length 5 becomes 5, 0.
		assertTrue(verifies(keys, lastSignature(), new byte[] { (byte) 0xBB, 0, 2, 1, 4, 3, 5, 0 }, data));
		// Signing reads the data without moving the buffer's position, so all 5 bytes are still
		// there to send.
		assertEquals(5, buf.remaining());

		// A null buffer signs as length 0 with no data; value 0x8001 shows its high byte landing
		// second.
		auth.signVendorRequestOut(usb, (byte) 0xBC, (short) 0x8001, (short) 0, null);
		assertTrue(verifies(keys, lastSignature(), new byte[] { (byte) 0xBC, 0, 1, (byte) 0x80, 0, 0, 0, 0 },
			new byte[0]));

		// IN requests carry direction byte 0x80 and the requested length, so 0x1234 becomes 0x34,
		// 0x12; they sign no data because none is sent.
		auth.signVendorRequestIn(usb, (byte) 0xBB, (short) 7, (short) 0x8000, 0x1234);
		assertTrue(verifies(keys, lastSignature(), new byte[] { (byte) 0xBB, (byte) 0x80, 7, 0, 0, (byte) 0x80, 0x34,
			0x12 }, new byte[0]));
	}

	@Test
	void bundledSignaturesCoverOnlyTheirRequests() throws Exception {
		final UsbDevice usb = TestSupport.openDevice(TestSupport.GLARUS);
		// Without a key, only the precomputed signatures in the bundled resource are available.
		final AuthenticatedFlash read = new AuthenticatedFlash(null, "/files/flash_config_read.sign");

		read.signVendorRequestOut(usb, (byte) 0xB9, (short) 0, (short) 0, null);
		// Called for its checks that a 64-byte 0xC4 signature was sent.
		lastSignature();
		read.signVendorRequestIn(usb, (byte) 0xBB, (short) 7, (short) 0x8000, 4096);
		lastSignature();
		// The request count is taken here to prove that the refused calls below send nothing.
		final int sent = StandInBus.device(TestSupport.GLARUS).requests().size();

		// Changing only the value to 1, or the IN length to 4095, gives a header that the file has
		// no signature for.
		assertThrows(SignatureException.class,
			() -> read.signVendorRequestOut(usb, (byte) 0xB9, (short) 1, (short) 0, null));
		assertThrows(SignatureException.class,
			() -> read.signVendorRequestIn(usb, (byte) 0xBB, (short) 7, (short) 0x8000, 4095));
		assertEquals(sent, StandInBus.device(TestSupport.GLARUS).requests().size());

		// Passing neither a key nor a signatures file is refused; a one-byte key file and a
		// missing resource both fail as IOException.
		assertThrows(IllegalArgumentException.class, () -> new AuthenticatedFlash(null, null));
		final File pem = Files.write(dir.resolve("key.pem"), new byte[] { 1 }).toFile();
		assertThrows(IOException.class, () -> new AuthenticatedFlash(pem, null));
		assertThrows(IOException.class, () -> new AuthenticatedFlash(null, "/files/missing.sign"));
	}
}
