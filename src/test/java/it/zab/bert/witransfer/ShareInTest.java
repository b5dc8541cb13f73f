/*
 * Drives ActivityElencoDestinatari under Robolectric, with share intents from other apps and with
 * the app's own intent, then checks what reaches ServizioInvio, the toasts and dialogs the screen
 * shows, and the licence preference. Each test gets a fresh temporary storage folder and a
 * SystemHost over it. setUp must run before any screen opens, so that storage, permission and
 * binder are already in place, and tearDown stops every broadcast the test turned on. Tests that
 * need a recipient put the device on a loopback WiFi, open the screen, agree to the licence and
 * wait until another phone from SystemHost shows up in the list.
 */
package it.zab.bert.witransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.ListView;

import it.zab.bert.witransfer.servizi.ServizioInvio;
import it.zab.bertolamidev.witransfer_free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static it.zab.bert.witransfer.FileJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing into the app from other apps, and the licence on the recipients list. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private SystemHost host;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("storage");
		host = new SystemHost(storage);
	}

	@After
	public void tearDown() {
		// The visible phones keep announcing every second on their own, so they are stopped here
		// to keep them from outliving the test.
		host.stopBroadcasts();
	}

	/** The media store's part: a query of a row's URI gives the DATA column that the test put. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Static, so rows put by earlier calls are still there for the provider instance set up by
		 * later calls; the key is the full row URI.
		 */
		static final Map<Uri, String> paths = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// The row holds one value, so it fits a query that asks only for the DATA column. An
			// unknown URI gives an empty cursor, and a null path gives a row whose value is null.
			if (paths.containsKey(uri)) cursor.addRow(new Object[] { paths.get(uri) });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static Uri mediaStoreRow(File file) {
		Robolectric.setupContentProvider(MediaStore.class, "media");
		// The number comes after the rows already in the map: an empty map gives .../media/1 and
		// the next call .../media/2, so each call gives a distinct URI.
		Uri uri = Uri.parse("content://media/external/images/media/" + (MediaStore.paths.size() + 1));
		MediaStore.paths.put(uri, file == null ? null : file.getPath());
		return uri;
	}

	private ActivityElencoDestinatari open(Intent intent) {
		return Robolectric.buildActivity(ActivityElencoDestinatari.class, intent).setup().get();
	}

	private Intent share(String action, String type) {
		// setClass sends the share straight to this screen instead of through a chooser.
		return new Intent(action).setType(type).setClass(host.app, ActivityElencoDestinatari.class);
	}

	/** Agrees to the licence, waits for a visible phone in the list, taps it and returns what ServizioInvio was given. */
	private Intent sendToVisiblePhone(ActivityElencoDestinatari screen) throws Exception {
		// The licence is the latest dialog once the screen opens, and agreeing to it is what
		// starts the search.
		press(AlertDialog.BUTTON_POSITIVE);
		// The other phone needs its own file screen, opened on the same storage folder, before it
		// can be made visible.
		ActivityFileManagerInvio itsScreen = Robolectric.buildActivity(ActivityFileManagerInvio.class,
			new Intent().putExtra("percorso", storage.getPath())).setup().get();
		host.visiblePhone(itsScreen);
		ListView list = screen.findViewById(R.id.listViewRiceventi);
		// waitFor idles the looper and delivers started intents, so the search replies reach the
		// list; a count of exactly one is the single visible phone.
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		// Every started service is searched because binds and the search command are listed too;
		// the first intent for ServizioInvio is the transfer.
		for (Intent started : shadowOf(host.app).getAllStartedServices()) {
			if (started.getComponent().getClassName().equals(ServizioInvio.class.getName())) return started;
		}
		throw new AssertionError("nothing sent");
	}

	@Test
	public void sharedFileOpensTheRecipientsListAndATapSendsIt() throws Exception {
		host.wifi("127.0.0.2");
		File file = new File(storage, "nota.txt");
		file.createNewFile();
		ActivityElencoDestinatari screen = open(share(Intent.ACTION_SEND, "text/plain")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		Intent send = sendToVisiblePhone(screen);
		assertEquals(Arrays.asList(file.getPath()), send.getStringArrayListExtra("da_inviare"));
		// percorsiAttuali holds each file's parent folder, which here is the storage folder.
		assertEquals(Arrays.asList(storage.getPath()), send.getStringArrayListExtra("percorsiAttuali"));
		assertEquals("127.0.0.1", send.getStringExtra("ip"));
		assertEquals(screen.getString(R.string.app_name), send.getStringExtra("nomeDest"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void severalSharedFilesAreAllSent() throws Exception {
		host.wifi("127.0.0.2");
		File one = new File(storage, "uno.txt");
		File two = new File(storage, "documenti/due.txt");
		one.createNewFile();
		two.getParentFile().mkdirs();
		two.createNewFile();
		// A URI that is no file ends the list.
		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two),
			Uri.parse("content://media/external/file/1")));
		Intent send = sendToVisiblePhone(open(share(Intent.ACTION_SEND_MULTIPLE, "text/plain")
			.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)));
		assertEquals(Arrays.asList(one.getPath(), two.getPath()), send.getStringArrayListExtra("da_inviare"));
		// Parents follow the files in the same order: uno.txt sits in storage, and due.txt in
		// storage/documenti.
		assertEquals(Arrays.asList(storage.getPath(), two.getParent()), send.getStringArrayListExtra("percorsiAttuali"));
	}

	@Test
	public void sharedMediaStoreUriIsResolvedThroughItsDataColumn() throws Exception {
		host.wifi("127.0.0.2");
		File photo = new File(storage, "foto.jpg");
		photo.createNewFile();
		// The URI goes through the MediaStore provider above, whose DATA column holds the path of
		// foto.jpg.
		Uri media = mediaStoreRow(photo);
		Intent send = sendToVisiblePhone(open(share(Intent.ACTION_SEND, "image/jpeg").putExtra(Intent.EXTRA_STREAM, media)));
		assertEquals(Arrays.asList(photo.getPath()), send.getStringArrayListExtra("da_inviare"));
	}

	@Test
	public void mediaStoreRowWithNoPathShowsTheToastAndClosesTheScreen() throws Exception {
		File photo = new File(storage, "foto.jpg");
		photo.createNewFile();
		// A row whose DATA value is null, so the URI resolves to no path.
		Uri noPath = mediaStoreRow(null);
		ActivityElencoDestinatari single = open(share(Intent.ACTION_SEND, "image/jpeg").putExtra(Intent.EXTRA_STREAM, noPath));
		// The toast shows and the screen finishes as soon as it opens, with no WiFi set up.
		assertEquals("No data available !", ShadowToast.getTextOfLatestToast());
		assertTrue(single.isFinishing());

		// The reset makes the next assertion see the toast of the second screen, not the one left
		// by the first.
		ShadowToast.reset();
		// One good row and one null row: a single unresolved URI is enough to close the whole
		// screen.
		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(mediaStoreRow(photo), noPath));
		ActivityElencoDestinatari several = open(share(Intent.ACTION_SEND_MULTIPLE, "image/jpeg")
			.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals("No data available !", ShadowToast.getTextOfLatestToast());
		assertTrue(several.isFinishing());
	}

	@Test
	public void sharedTextWithNoStreamIsOnlyShown() throws Exception {
		ActivityElencoDestinatari screen = open(share(Intent.ACTION_SEND, "text/plain")
			.putExtra(Intent.EXTRA_TEXT, "solo testo"));
		// Off line, the no-network alert comes up too.
		AlertDialog text = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// No ProgressDialog means shared text never starts the search.
			assertFalse(dialog instanceof ProgressDialog);
			if ("solo testo".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) text = (AlertDialog) dialog;
		}
		text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the button posted before finishing is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// The licence was never agreed to, so nothing was stored under eula_1.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("eula_1"));
	}

	@Test
	public void licenceShowsOnceAndAgreeingStartsTheSearch() throws Exception {
		// The app's own intent carries da_inviare directly, with no stream to resolve.
		Intent internal = new Intent(host.app, ActivityElencoDestinatari.class)
			.putExtra("da_inviare", new ArrayList<>(Arrays.asList(storage.getPath())));
		ActivityElencoDestinatari screen = open(internal);
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		// The licence title is the app name followed by " v 1.0".
		assertEquals(screen.getString(R.string.app_name) + " v 1.0", shadowOf(licence).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("eula_1", false));
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search instanceof ProgressDialog && search.isShowing());
		Intent command = shadowOf(host.app).getNextStartedService();
		// The search is asked of a service with command 2 in the servizio extra.
		assertEquals(2, command.getIntExtra("servizio", -1));

		// Once alerts are reset, any licence shown by the second opening would be a new dialog;
		// with eula_1 already stored, the screen goes straight to the search dialog.
		ShadowAlertDialog.reset();
		open(internal);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNotEquals(licence, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void disagreeingEndsTheApp() throws Exception {
		ActivityElencoDestinatari screen = open(new Intent(host.app, ActivityElencoDestinatari.class)
			.putExtra("da_inviare", new ArrayList<>(Arrays.asList(storage.getPath()))));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		// Refusing kills the process, which ShadowProcess records instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("eula_1"));
	}
}
