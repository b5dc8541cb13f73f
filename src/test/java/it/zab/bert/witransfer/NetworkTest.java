/*
 * Drives the whole send and receive flow under Robolectric with real loopback sockets; the app
 * plays one or both phones, and some tests play the other phone by hand with StreamSender and
 * StreamReceiver. Starting the broadcast service with "servizio" 0 announces the display name over
 * UDP and opens the TCP server, and 1 turns both off. An incoming offer raises a question activity
 * whose answer goes back to the sender as a string such as "conferma" or "rifiuta", and outcomes
 * are read from notification texts. Tests poll with host.waitFor because the services work on
 * their own threads.
 */
package it.zab.bert.witransfer;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.zab.bert.witransfer.home.ActivityFileManagerInvioHome;
import it.zab.bert.witransfer.io.StreamReceiver;
import it.zab.bert.witransfer.io.StreamSender;
import it.zab.bert.witransfer.servizi.ActivityMessaggioRicezione;
import it.zab.bert.witransfer.servizi.ActivityStopTransfer;
import it.zab.bert.witransfer.servizi.ServizioBroadcast;
import it.zab.bert.witransfer.servizi.ServizioInvio;
import it.zab.bert.witransfer.servizi.ServizioRicezione;
import it.zab.bertolamidev.witransfer_free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static it.zab.bert.witransfer.FileJobsTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Visibility, send, receive, stop and leaving while visible: both phones are this machine, on 127.0.0.0/8. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private File received;
	private SystemHost host;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Every file a test writes and every received file lives under this temporary folder.
		storage = tmp.newFolder("storage");
		host = new SystemHost(storage);
		host.wifi("127.0.0.2");
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		received = new File(storage, "ricevuti");
		// The receive folder and display name are stored before any screen starts; commit writes
		// synchronously, so services read them at once.
		prefs.edit().putString("PERCORSO_SALVATAGGIO", received.getPath()).putString("NOME_VISUALIZZATO", "Anna").commit();
		host.bindable(ServizioRicezione.class);
	}

	@After
	public void tearDown() throws Exception {
		host.stopBroadcasts();
		// The receiving flag is static and shared by every test, so each test waits for it to
		// clear before the next one starts.
		host.waitFor(() -> !ActivityFileManagerInvio.receiving);
	}

	private int port(String key) {
		// Ports are stored as strings; a missing key makes parseInt throw NumberFormatException,
		// so the app must have written its defaults first.
		return Integer.parseInt(prefs.getString(key, null));
	}

	private File file(String path, byte[] content) throws Exception {
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable: the same size always gives the same
		// bytes.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private ActivityController<ActivityFileManagerInvioHome> home() {
		return Robolectric.buildActivity(ActivityFileManagerInvioHome.class).setup();
	}

	private ServizioBroadcast visiblePhone() {
		// Builds the file screen on the storage folder and hands it to host.visiblePhone, whose
		// result is the broadcast service.
		return host.visiblePhone(Robolectric.buildActivity(ActivityFileManagerInvio.class,
			new Intent().putExtra("percorso", storage.getPath())).setup().get());
	}

	private boolean notified(String text) {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// The whole text must match exactly; a notification without text reads as "null" and
			// never matches.
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
		}
		return false;
	}

	/** Sends as the recipients list does once a recipient is tapped. */
	private void send(String recipient, File... files) {
		ArrayList<String> paths = new ArrayList<>();
		ArrayList<String> folders = new ArrayList<>();
		for (File f : files) {
			paths.add(f.getPath());
			// Each file's parent is sent as its current folder, so names arrive relative to it,
			// e.g. storage/grande.bin is announced as "/grande.bin".
			folders.add(f.getParent());
		}
		host.app.startService(new Intent(host.app, ServizioInvio.class).putExtra("da_inviare", paths)
			.putExtra("percorsiAttuali", folders).putExtra("ip", "127.0.0.1").putExtra("nomeDest", recipient));
	}

	/** Waits for the question that an incoming transfer opens, and shows it. */
	private ActivityMessaggioRicezione question() throws Exception {
		final Intent[] found = new Intent[1];
		host.waitFor(() -> {
			Intent next;
			// Drains every queued started activity; others are discarded and the last question
			// found wins.
			while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
				if (next.getComponent().getClassName().equals(ActivityMessaggioRicezione.class.getName())) found[0] = next;
			}
			return found[0] != null;
		});
		// Robolectric only records startActivity, so the found intent is built into a real
		// activity here.
		return Robolectric.buildActivity(ActivityMessaggioRicezione.class, found[0]).setup().get();
	}

	/** The other phone sending by hand: its name and total size, then it waits for the answer. */
	private Socket peerOffers(long size) throws Exception {
		Socket socket = new Socket("127.0.0.1", port("TCP_KEY_PORT"));
		StreamSender out = new StreamSender(socket.getOutputStream());
		// An offer starts with the sender's name and the total size as a long; the socket stays
		// open for the caller to read the answer and close.
		out.sendString("Luca");
		out.writeLong(size);
		return socket;
	}

	private static String datagram(DatagramSocket socket) throws Exception {
		// Packets longer than 1024 bytes would be cut; only the received length is decoded.
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	private boolean tcpOpen() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port("TCP_KEY_PORT"))) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	private static int visibleIcon(ActivityFileManagerInvio screen) {
		// Reads back the resource the visibility menu icon was built from, which is how the tests
		// tell on from off.
		return shadowOf(screen.visibleMenuItem.getIcon()).getCreatedFromResId();
	}

	@Test
	public void becomingVisibleAnnouncesEverySecondAndOpensTheServerUntilTurnedOff() throws Exception {
		ActivityFileManagerInvio screen = home().get();
		try (DatagramSocket listener = new DatagramSocket(port("UDP_KEY_PORT"))) {
			listener.setSoTimeout(3000);
			// host.deliver lets the queued service start actually run.
			host.app.startService(new Intent(host.app, ServizioBroadcast.class).putExtra("servizio", 0));
			host.deliver();
			long first = System.currentTimeMillis();
			// Each announcement is one datagram whose text ends with the display name set in
			// setUp.
			assertEquals("yAnna", datagram(listener));
			assertEquals("yAnna", datagram(listener));
			// Two announcements at least 900 ms apart show a pause of about a second between them,
			// which needs RealSleep's real sleep.
			assertTrue(System.currentTimeMillis() - first >= 900);
			assertTrue(tcpOpen());
			host.waitFor(() -> visibleIcon(screen) == R.mipmap.ic_ricevi_checked);

			// Turning visibility off must both close the server and stop the announcements.
			host.app.startService(new Intent(host.app, ServizioBroadcast.class).putExtra("servizio", 1));
			host.waitFor(() -> visibleIcon(screen) == R.mipmap.ic_ricevi);
			assertFalse(tcpOpen());
			assertSilent(listener);
		}
	}

	@Test
	public void visibilityEndsWhenItsTimeRunsOut() throws Exception {
		ActivityFileManagerInvio screen = home().get();
		try (DatagramSocket listener = new DatagramSocket(port("UDP_KEY_PORT"))) {
			listener.setSoTimeout(3000);
			host.app.startService(new Intent(host.app, ServizioBroadcast.class).putExtra("servizio", 0));
			host.deliver();
			assertEquals("yAnna", datagram(listener));
			// The TIMER minutes have gone by but for the last second.
			Field timeLeft = ServizioBroadcast.class.getDeclaredField("timeLeft");
			timeLeft.setAccessible(true);
			// The field is looked up by name at run time, so renaming it in ServizioBroadcast
			// breaks this test with NoSuchFieldException.
			timeLeft.setInt(host.service(ServizioBroadcast.class), 1);
			// Once the count runs out, both the icon and the server must be off.
			host.waitFor(() -> visibleIcon(screen) == R.mipmap.ic_ricevi && !tcpOpen());
			assertSilent(listener);
		}
	}

	/** At most a packet already on its way arrives once the broadcast has stopped. */
	private static void assertSilent(DatagramSocket listener) throws Exception {
		// 1.5 s of quiet counts as silence; the timeout exception ends the loop normally.
		listener.setSoTimeout(1500);
		int late = 0;
		try {
			while (true) {
				datagram(listener);
				// The first late packet is allowed, a second one fails.
				assertTrue("still announcing", ++late < 2);
			}
		} catch (SocketTimeoutException silent) {
		}
	}

	@Test
	public void searchDropsThePacketsOfItsOwnAddress() throws Exception {
		// The app's own address now equals the source of the packets sent below.
		host.wifi("127.0.0.1");
		ActivityElencoDestinatari search = Robolectric.buildActivity(ActivityElencoDestinatari.class,
			new Intent(host.app, ActivityElencoDestinatari.class)
				.putExtra("da_inviare", new ArrayList<>(Arrays.asList(storage.getPath())))).setup().get();
		press(AlertDialog.BUTTON_POSITIVE);
		host.deliver();
		try (DatagramSocket own = new DatagramSocket()) {
			byte[] announcement = "yAnna".getBytes("UTF-8");
			// Ten announcements over about a second give the search ample chances to list itself
			// wrongly.
			for (int i = 0; i < 10; i++) {
				own.send(new DatagramPacket(announcement, announcement.length,
					InetAddress.getByName("127.0.0.1"), port("UDP_KEY_PORT")));
				Thread.sleep(100);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// An adapter that is still null means no recipient was ever listed.
		assertEquals(null, ((ListView) search.findViewById(R.id.listViewRiceventi)).getAdapter());
	}

	@Test
	public void visibleWithoutAWifiAddressShowsTheNoNetworkDialog() throws Exception {
		ActivityFileManagerInvio screen = home().get();
		shadowOf(screen).clickMenuItem(R.id.action_visibile);
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(screen.getString(R.string.connessione_alla_rete_assente),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The static flag must stay false, or tearDown would wait on a visibility that never
		// started.
		assertFalse(ActivityFileManagerInvio.receiving);
	}

	@Test
	public void searchListsTheVisiblePhoneAndATapSendsItTheFiles() throws Exception {
		File text = file("a.txt", "ciao".getBytes("UTF-8"));
		// 200000 random bytes inside a subfolder check that both a folder tree and binary content
		// survive.
		File inside = file("cartella/dentro.bin", random(200000));
		ActivityElencoDestinatari search = Robolectric.buildActivity(ActivityElencoDestinatari.class,
			new Intent(host.app, ActivityElencoDestinatari.class)
				.putExtra("da_inviare", new ArrayList<>(Arrays.asList(text.getPath(), inside.getParent())))
				.putExtra("percorsiAttuali", new ArrayList<>(Arrays.asList(storage.getPath(), storage.getPath()))))
			.setup().get();
		press(AlertDialog.BUTTON_POSITIVE);
		visiblePhone();
		ListView list = search.findViewById(R.id.listViewRiceventi);
		// Exactly one recipient must appear: the app answering at 127.0.0.1.
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Anna", ((TextView) row.findViewById(R.id.textViewNome2)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.textViewDescrizione)).getText().toString());

		// Tapping the row starts the send; the same app then raises the reception question for
		// itself.
		list.performItemClick(row, 0, 0);
		answer(question(), AlertDialog.BUTTON_POSITIVE);
		// Both ends run in this one app, so the send and the reception each post their own
		// completion notification.
		host.waitFor(() -> notified("Invio a Anna completato") && notified("Ricezione da Anna completata"));
		assertEquals("ciao", new String(Files.readAllBytes(new File(received, "a.txt").toPath()), "UTF-8"));
		assertArrayEquals(Files.readAllBytes(inside.toPath()),
			Files.readAllBytes(new File(received, "cartella/dentro.bin").toPath()));
	}

	private void answer(ActivityMessaggioRicezione question, int button) {
		press(button);
		// Any answer must close the question activity.
		assertTrue(question.isFinishing());
	}

	@Test
	public void acceptedFilesLandInTheReceiveFolderUnderUniqueNames() throws Exception {
		File text = file("a.txt", "primo".getBytes("UTF-8"));
		// Going up twice makes the sent folder "cartella", which holds the subfolder "sotto".
		File folder = file("cartella/sotto/b.txt", "b".getBytes("UTF-8")).getParentFile().getParentFile();
		visiblePhone();
		send("Anna", text, folder);
		ActivityMessaggioRicezione question = question();
		// The sender's name heads the title; both ends share the one display name, Anna.
		assertEquals("Anna\n" + question.getString(R.string.vuole_inviare_i_file),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(question, AlertDialog.BUTTON_POSITIVE);
		host.waitFor(() -> notified("Ricezione da Anna completata"));
		assertEquals("b", new String(Files.readAllBytes(new File(received, "cartella/sotto/b.txt").toPath()), "UTF-8"));

		// New content in the source lets the second copy be told apart from the first.
		file("a.txt", "secondo".getBytes("UTF-8"));
		send("Anna", text, folder);
		answer(question(), AlertDialog.BUTTON_POSITIVE);
		// The second transfer finds "a.txt" and "cartella" taken, so they arrive as "a 2.txt" and
		// "cartella 2", and the first copies keep their content.
		host.waitFor(() -> new File(received, "cartella 2/sotto/b.txt").exists() && notified("Invio a Anna completato"));
		assertEquals("primo", new String(Files.readAllBytes(new File(received, "a.txt").toPath()), "UTF-8"));
		assertEquals("secondo", new String(Files.readAllBytes(new File(received, "a 2.txt").toPath()), "UTF-8"));
	}

	@Test
	public void refusingEndsTheSendAsInterrupted() throws Exception {
		visiblePhone();
		send("Anna", file("a.txt", "a".getBytes("UTF-8")));
		// A refusal ends the sender's side as interrupted, and nothing is written.
		answer(question(), AlertDialog.BUTTON_NEGATIVE);
		host.waitFor(() -> notified("Invio a Anna interrotto"));
		assertFalse(new File(received, "a.txt").exists());

		// Back on the question refuses too.
		try (Socket peer = peerOffers(10)) {
			// A read timeout makes a missing answer fail the test instead of hanging it.
			peer.setSoTimeout(10000);
			ActivityMessaggioRicezione question = question();
			// Cancelling the dialog stands for Back; idle runs the callbacks it posted.
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(question.isFinishing());
			assertEquals("rifiuta", new StreamReceiver(peer.getInputStream()).readString());
		}
	}

	@Test
	public void aReplyOtherThanConfermaEndsTheSendAsInterrupted() throws Exception {
		// Holding the TCP port lets the test stand in for the receiving phone; visibility is off
		// here, so the port is free.
		try (ServerSocket otherPhone = new ServerSocket(port("TCP_KEY_PORT"))) {
			send("Luca", file("a.txt", "a".getBytes("UTF-8")));
			host.deliver();
			try (Socket peer = otherPhone.accept()) {
				StreamReceiver in = new StreamReceiver(peer.getInputStream());
				// The offer head, name then size, is consumed before replying.
				in.readString();
				in.readLong();
				// Any reply other than "conferma" is taken as a refusal.
				new StreamSender(peer.getOutputStream()).sendString("forse");
				host.waitFor(() -> notified("Invio a Luca interrotto"));
			}
		}
	}

	@Test
	public void aTakenTcpPortKeepsTheServerClosedUntilAStartFindsItFree() throws Exception {
		home();
		Intent visible = new Intent(host.app, ServizioBroadcast.class).putExtra("servizio", 0);
		// Start and stop both run while the test holds the port; leaving the try block frees it.
		try (ServerSocket taken = new ServerSocket(port("TCP_KEY_PORT"))) {
			host.app.startService(visible);
			host.app.startService(new Intent(host.app, ServizioBroadcast.class).putExtra("servizio", 1));
			host.deliver();
		}
		// A start after the port is freed must open the server despite the earlier failed attempt.
		host.app.startService(visible);
		host.deliver();
		assertTrue(tcpOpen());
	}

	@Test
	public void aStickyRestartWithNoIntentStartsNothing() {
		// The system passes a null intent when it restarts a sticky service; each service must
		// return START_STICKY and start nothing.
		assertEquals(Service.START_STICKY, host.service(ServizioBroadcast.class).onStartCommand(null, 0, 1));
		assertEquals(Service.START_STICKY, host.service(ServizioInvio.class).onStartCommand(null, 0, 1));
	}

	@Test
	public void aTransferLargerThanTheFreeSpaceIsRefused() throws Exception {
		visiblePhone();
		// Half of Long.MAX_VALUE is far beyond any real free space.
		try (Socket peer = peerOffers(Long.MAX_VALUE / 2)) {
			ActivityMessaggioRicezione question = question();
			assertEquals(question.getString(R.string.spazio_insufficiente),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			// Even the positive button refuses when space is short; the peer reads "rifiuta".
			answer(question, AlertDialog.BUTTON_POSITIVE);
			assertEquals("rifiuta", new StreamReceiver(peer.getInputStream()).readString());
		}
	}

	@Test
	public void aNameOutsideTheReceiveFolderIsRefused() throws Exception {
		visiblePhone();
		try (Socket peer = peerOffers(10)) {
			answer(question(), AlertDialog.BUTTON_POSITIVE);
			assertEquals("conferma", new StreamReceiver(peer.getInputStream()).readString());
			StreamSender out = new StreamSender(peer.getOutputStream());
			// Hand-built body: file count 1, the name, a byte 1, the length 1 and one data byte,
			// the order the sender uses in the pause test.
			out.writeLong(1);
			// The name climbs out of the receive folder, whose parent is storage, so an accepted
			// name would land at storage/fuori.txt.
			out.sendString("/../fuori.txt");
			out.writeByte(1);
			out.writeLong(1);
			out.writeByte('x');
			host.waitFor(() -> notified("Ricezione da Luca interrotta"));
		}
		assertFalse(new File(storage, "fuori.txt").exists());
	}

	/** Opens the stop question from the ongoing notification of a transfer, as a tap on it does. */
	private ActivityStopTransfer stopQuestion(Class<? extends android.app.Service> service) throws Exception {
		// The transfer service posts a foreground notification once it runs, and its content
		// intent opens the stop question.
		host.waitFor(() -> shadowOf(host.service(service)).getLastForegroundNotification() != null);
		Intent open = shadowOf(shadowOf(host.service(service)).getLastForegroundNotification().contentIntent).getSavedIntent();
		ActivityStopTransfer question = Robolectric.buildActivity(ActivityStopTransfer.class, open).setup().get();
		host.deliver();
		return question;
	}

	@Test
	public void stopQuestionPausesASendAndContinueResumesIt() throws Exception {
		// 32 MiB leaves plenty still to send when the question pauses the sender.
		byte[] content = random(32 * 1024 * 1024);
		File big = file("grande.bin", content);
		try (ServerSocket otherPhone = new ServerSocket(port("TCP_KEY_PORT"))) {
			send("Luca", big);
			host.deliver();
			Socket peer = otherPhone.accept();
			StreamReceiver in = new StreamReceiver(peer.getInputStream());
			assertEquals("Anna", in.readString());
			in.readLong();
			new StreamSender(peer.getOutputStream()).sendString("conferma");
			assertEquals(1, in.readLong());
			assertEquals("/grande.bin", in.readString());
			assertEquals(1, in.readByte());
			// Per file: the name relative to its folder, a byte 1, then the length, before the raw
			// bytes.
			assertEquals(content.length, in.readLong());
			InputStream data = peer.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			while (got.size() < 1024 * 1024) got.write(buffer, 0, data.read(buffer));

			ActivityStopTransfer question = stopQuestion(ServizioInvio.class);
			// With the question open, reading until 700 ms pass without data shows that the sender
			// has paused.
			peer.setSoTimeout(700);
			try {
				for (int n; (n = data.read(buffer)) > 0; ) got.write(buffer, 0, n);
			} catch (SocketTimeoutException paused) {
			}
			// The pause must come before the data ends, or nothing was paused.
			assertTrue(got.size() < content.length);
			// The negative button means go on, so new data must arrive in the loop below.
			press(AlertDialog.BUTTON_NEGATIVE);
			assertTrue(question.isFinishing());
			host.deliver();
			peer.setSoTimeout(10000);
			while (got.size() < 4 * 1024 * 1024) got.write(buffer, 0, data.read(buffer));

			// Back on the question goes on too.
			question = stopQuestion(ServizioInvio.class);
			// Back on the question must resume the send as well.
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(question.isFinishing());
			host.deliver();
			while (got.size() < content.length) got.write(buffer, 0, data.read(buffer));
			// The bytes must match the source exactly, so the pauses neither lost nor repeated
			// any.
			assertArrayEquals(content, got.toByteArray());
			host.waitFor(() -> notified("Invio a Luca completato"));
			peer.close();
		}
	}

	@Test
	public void interruptingAReceptionDeletesItsPartialFile() throws Exception {
		int size = 1000000;
		// The reception service is bound with the total size as the long extra dimTot.
		host.bindable(ServizioRicezione.class, new Intent(host.app, ServizioRicezione.class).putExtra("dimTot", (long) size));
		visiblePhone();
		try (Socket peer = peerOffers(size)) {
			answer(question(), AlertDialog.BUTTON_POSITIVE);
			assertEquals("conferma", new StreamReceiver(peer.getInputStream()).readString());
			StreamSender out = new StreamSender(peer.getOutputStream());
			out.writeLong(1);
			out.sendString("/grande.bin");
			out.writeByte(1);
			out.writeLong(size);
			// Only 200000 of the 1000000 announced bytes are sent, so the file on disk is partial.
			peer.getOutputStream().write(new byte[200000]);
			ActivityStopTransfer question = stopQuestion(ServizioRicezione.class);
			File partial = new File(received, "grande.bin");
			assertTrue(partial.exists());
			// The positive button here confirms stopping the reception.
			press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(question.isFinishing());
			host.deliver();
			// Data keeps coming after the stop; the reception must still end as interrupted and
			// delete the partial file.
			peer.getOutputStream().write(new byte[100000]);
			host.waitFor(() -> notified("Ricezione da Luca interrotta") && !partial.exists());
		}
	}

	@Test
	public void leavingWhileVisibleKeepsTheBroadcastInTheForeground() throws Exception {
		ActivityController<ActivityFileManagerInvioHome> home = home();
		host.app.startService(new Intent(host.app, ServizioBroadcast.class).putExtra("servizio", 0));
		// Visibility must really be on before the screen is left.
		host.waitFor(() -> ActivityFileManagerInvio.receiving);
		home.pause().stop().destroy();
		ServizioBroadcast service = host.service(ServizioBroadcast.class);
		// Visibility outlives the screen as a foreground service with this notification id.
		assertEquals(55, shadowOf(service).getLastForegroundNotificationId());
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		// Tapping that notification leads back to the home screen.
		assertEquals(ActivityFileManagerInvioHome.class.getName(), reopen.getComponent().getClassName());
		assertTrue(tcpOpen());
	}

	@Test
	public void leavingWhileNotVisibleStopsTheBroadcast() throws Exception {
		ActivityController<ActivityFileManagerInvioHome> home = home();
		// Clears earlier service starts so the next queued one is the stop command sent on
		// leaving.
		shadowOf(host.app).clearStartedServices();
		home.pause().stop().destroy();
		// Leaving with visibility off sends servizio 1 and then stops the service.
		assertEquals(1, shadowOf(host.app).getNextStartedService().getIntExtra("servizio", -1));
		assertEquals(ServizioBroadcast.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// No foreground notification id was ever recorded for the service.
		assertEquals(0, shadowOf(host.service(ServizioBroadcast.class)).getLastForegroundNotificationId());
	}
}
