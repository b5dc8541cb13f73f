/*
 * Plays StreamSender against StreamReceiver through byte arrays. The bytes a sender writes are fed
 * to a receiver in the same order, so every read must match the write at the same position. It
 * also drives CountingSemaphore from helper threads, using a thread's state to tell when it is
 * blocked in acquire.
 */
package it.zab.bert.witransfer;

import it.zab.bert.witransfer.io.StreamReceiver;
import it.zab.bert.witransfer.io.StreamSender;
import it.zab.bert.witransfer.util.CountingSemaphore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The wire format of a transfer and the semaphore that pauses it. */
public class StreamRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static StreamReceiver receiver(ByteArrayOutputStream sent) {
		return new StreamReceiver(new ByteArrayInputStream(sent.toByteArray()));
	}

	@Test
	public void numbersAndStringsAreLittleEndianAndReadBackAsWritten() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		StreamSender out = new StreamSender(sent);
		out.writeInt(1);
		// Little-endian means the lowest byte comes first: 1 is written as 1, 0, 0, 0.
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent.toByteArray());
		out.writeInt(-2);
		out.writeInt(0x12345678);
		out.writeLong(-1L);
		out.writeLong(0x0102030405060708L);
		out.writeLong(5000000000L);
		// The accented letters check that characters beyond ASCII survive the round trip.
		out.sendString("perché è così");
		out.writeByte(200);

		StreamReceiver in = receiver(sent);
		assertEquals(1, in.readInt());
		assertEquals(-2, in.readInt());
		assertEquals(0x12345678, in.readInt());
		assertEquals(-1L, in.readLong());
		assertEquals(0x0102030405060708L, in.readLong());
		assertEquals(5000000000L, in.readLong());
		assertEquals("perché è così", in.readString());
		// 200 comes back as 200, not -56, so readByte gives the unsigned value.
		assertEquals(200, in.readByte());
	}

	@Test
	public void aStringCutShortOrWithANegativeLengthIsAnError() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new StreamSender(sent).sendString("troncata");
		// Dropping the last two bytes leaves the length prefix counting more bytes than follow.
		byte[] cut = Arrays.copyOf(sent.toByteArray(), sent.size() - 2);
		try {
			new StreamReceiver(new ByteArrayInputStream(cut)).readString();
			fail();
		} catch (EOFException expected) {
		}
		try {
			// An empty stream holds no length at all; any IOException passes, EOFException
			// included.
			new StreamReceiver(new ByteArrayInputStream(new byte[0])).readString();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void filesGoWithTheirLengthAndALostConnectionKeepsWhatCame() throws Exception {
		byte[] content = new byte[150000];
		// The values i * 7, cut to a byte, vary along the file, so a block that landed in the
		// wrong place would not match.
		for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
		File source = tmp.newFile("sorgente.bin");
		Files.write(source.toPath(), content);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new StreamSender(sent).sendFile(source);
		// The content is preceded by 8 bytes, a long holding its length of 150000.
		assertEquals(8 + content.length, sent.size());

		File dest = tmp.newFile("ricevuto.bin");
		receiver(sent).receiveFile(dest);
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));

		// Keeps the 8-byte header and 70000 of the 150000 content bytes.
		byte[] cut = Arrays.copyOf(sent.toByteArray(), 8 + 70000);
		File partial = tmp.newFile("parziale.bin");
		try {
			new StreamReceiver(new ByteArrayInputStream(cut)).receiveFile(partial);
			fail();
		} catch (SocketException expected) {
		}
		// The bytes that came before the stream ended stay in the file.
		assertEquals(70000, partial.length());
	}

	/** A thread that acquires, then runs after; returned once it waits or has ended. */
	private static Thread acquiring(CountingSemaphore semaphore, Runnable after) throws Exception {
		Thread thread = new Thread(() -> {
			semaphore.acquire();
			after.run();
		});
		// A daemon thread still blocked at the end does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 5000;
		while (thread.isAlive() && thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(10);
		return thread;
	}

	@Test
	public void semaphoreKeepsAReleaseForALaterAcquireAndWakesAWaiter() throws Exception {
		CountingSemaphore semaphore = new CountingSemaphore(0);
		semaphore.release();
		// A release made before any acquire is kept, so this acquire returns at once.
		semaphore.acquire();

		Thread waiter = acquiring(semaphore, () -> { });
		assertTrue(waiter.isAlive());
		// The first release wakes the waiter, and the second must be kept for the next thread.
		semaphore.release();
		semaphore.release();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		Thread next = acquiring(semaphore, () -> { });
		next.join(5000);
		assertFalse("the second release was lost", next.isAlive());

		AtomicBoolean keptInterrupt = new AtomicBoolean();
		Thread interrupted = acquiring(semaphore, () -> keptInterrupt.set(Thread.currentThread().isInterrupted()));
		interrupted.interrupt();
		interrupted.join(500);
		// The interrupt does not end acquire, so the thread is still waiting after 500 ms.
		assertTrue("an interrupt is no permit", interrupted.isAlive());
		semaphore.release();
		interrupted.join(5000);
		// After the release, the thread's interrupt flag was still set when after ran.
		assertTrue(keptInterrupt.get());
	}
}
