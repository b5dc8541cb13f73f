/*
 * Robolectric tests of the file jobs on a folder screen: viewing, selecting, making folders,
 * renaming, deleting, copying, cutting, pasting, sharing and setting the receive folder, plus the
 * WiFi chooser. Screens are opened by intent on a temporary storage folder. Selection mode is
 * driven through the list's listeners and its private actionMode field, and dialogs are answered
 * through Robolectric's shadows. Work that runs in the background is awaited through host.waitFor.
 * Copy and cut put their paths in the static ClipboardState.paths, which a later screen reads when
 * it pastes, so that field is cleared around every test.
 */
package it.zab.bert.witransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import static it.zab.bert.witransfer.BrowseTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file jobs on the folder screens, and the network chooser. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private SystemHost host;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("storage");
		host = new SystemHost(storage);
		// ClipboardState.paths is static and outlives each screen. Clearing it keeps a copy from
		// one test from making paste visible in another.
		ActivityFileManagerInvio.ClipboardState.paths = null;
	}

	@After
	public void tearDown() {
		ActivityFileManagerInvio.ClipboardState.paths = null;
	}

	private File file(String path, String text) throws Exception {
		File f = new File(storage, path);
		// Creates any missing parent folders, so a path such as cartella/sotto/uno.txt builds the
		// whole tree.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private ActivityFileManagerInvio open(File dir) {
		Intent intent = new Intent(host.app, ActivityFileManagerInvio.class).putExtra("percorso", dir.getAbsolutePath());
		return Robolectric.buildActivity(ActivityFileManagerInvio.class, intent).setup().get();
	}

	private static int position(ActivityFileManagerInvio screen, String name) {
		// Positions follow the names the adapter shows, folders first; a name that is not shown
		// gives -1.
		return names(screen).indexOf(name);
	}

	private static void longPress(ActivityFileManagerInvio screen, String name) {
		ListView list = screen.findViewById(R.id.listViewInvio);
		int position = position(screen, name);
		// Calls the long-click listener directly, with the position also passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	private static void tap(ActivityFileManagerInvio screen, String name) {
		ListView list = screen.findViewById(R.id.listViewInvio);
		shadowOf(list).performItemClick(position(screen, name));
	}

	private static ActionMode mode(ActivityFileManagerInvio screen) throws Exception {
		// Read by reflection because the field is private. It is null whenever no selection mode
		// is active.
		Field field = ActivityFileManagerInvio.class.getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(screen);
	}

	private static void modeAction(ActivityFileManagerInvio screen, int id) throws Exception {
		mode(screen).getMenu().performIdentifierAction(id, 0);
	}

	/** Presses a button of the latest alert dialog; the dialog hands the press on through the main looper. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tappingAFileViewsItThroughTheFileProvider() throws Exception {
		file("a.txt", "ciao");
		file("b.sconosciuto", "?");
		// Registering txt gives a.txt a MIME type. b.sconosciuto has no mapping, so no viewer is
		// started and a toast is shown instead.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		ActivityFileManagerInvio screen = open(storage);

		tap(screen, "a.txt");
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("it.example.witransfer_free", uri.getAuthority());
		// The file is shared through a content URI from the file provider, not a file URI, and the
		// storage root appears under the path segment memoria.
		assertEquals("/memoria/a.txt", uri.getPath());

		tap(screen, "b.sconosciuto");
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.nessuna_applicazione_associata), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressStartsSelectionModeWithCountsAndSize() throws Exception {
		file("cartella/uno.txt", "1234567890");
		file("cartella/due.txt", "12345");
		file("foto.jpg", "12345");
		ActivityFileManagerInvio screen = open(storage);

		longPress(screen, "cartella");
		final ActionMode mode = mode(screen);
		host.waitFor(() -> mode.getSubtitle() != null && mode.getSubtitle().toString().trim().length() > 0);
		// The folder counts as 1 folder, and its two files count as files: 10 + 5 = 15 bytes.
		assertEquals("2 file - 1 cartelle", mode.getTitle().toString());
		assertEquals("15 byte", mode.getSubtitle().toString());
		assertTrue(mode.getMenu().findItem(R.id.action_rinomina).isVisible());
		assertTrue(mode.getMenu().findItem(R.id.action_salva_qui).isVisible());

		tap(screen, "foto.jpg");
		// Adding foto.jpg brings the count to 3 files and the size to 15 + 5 = 20 bytes. Rename
		// and save here are offered only for a single selection.
		host.waitFor(() -> mode.getTitle().toString().startsWith("3 file"));
		assertEquals("20 byte", mode.getSubtitle().toString());
		assertFalse(mode.getMenu().findItem(R.id.action_rinomina).isVisible());
		assertFalse(mode.getMenu().findItem(R.id.action_salva_qui).isVisible());

		// Tapping a selected row removes it, leaving only foto.jpg. Rename comes back, but save
		// here needs a folder.
		tap(screen, "cartella");
		assertTrue(mode.getMenu().findItem(R.id.action_rinomina).isVisible());
		assertFalse("a file is no receive folder", mode.getMenu().findItem(R.id.action_salva_qui).isVisible());
	}

	@Test
	public void selectAllSelectsEveryRowThenClearsThemAndEndsTheMode() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		ActivityFileManagerInvio screen = open(storage);
		longPress(screen, "a.txt");
		FileSelectAdapter adapter = (FileSelectAdapter) ((ListView) screen.findViewById(R.id.listViewInvio)).getAdapter();

		// The first select-all selects every row; the second clears them and ends the mode.
		modeAction(screen, R.id.action_tutto);
		assertTrue(adapter.allSelected());
		modeAction(screen, R.id.action_tutto);
		assertFalse(adapter.hasSelection());
		assertNull(mode(screen));

		// The folder manca does not exist, so its list is empty and select-all starts no mode.
		ActivityFileManagerInvio unlisted = open(new File(storage, "manca"));
		shadowOf(unlisted).clickMenuItem(R.id.action_tutto);
		assertNull(mode(unlisted));
	}

	@Test
	public void tappingTheLastSelectedRowEndsTheMode() throws Exception {
		file("a.txt", "a");
		ActivityFileManagerInvio screen = open(storage);
		longPress(screen, "a.txt");
		// While the mode is active a tap toggles the row instead of opening the file. Deselecting
		// the last row ends the mode.
		tap(screen, "a.txt");
		assertNull(mode(screen));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void newFolderIsMadeInTheShownFolderAndABlankNameIsIgnored() throws Exception {
		ActivityFileManagerInvio screen = open(storage);
		shadowOf(screen).clickMenuItem(R.id.action_nuova_cartella);
		type("Nuova");
		assertTrue(new File(storage, "Nuova").isDirectory());
		assertEquals(Arrays.asList("Nuova"), names(screen));

		shadowOf(screen).clickMenuItem(R.id.action_nuova_cartella);
		// A name of only spaces creates nothing, so storage still holds just Nuova.
		type("   ");
		assertEquals(1, storage.list().length);

		shadowOf(screen).clickMenuItem(R.id.action_nuova_cartella);
		// The name is taken, so creating the folder fails and the failure is reported with a
		// toast.
		type("Nuova");
		assertEquals(screen.getString(R.string.impossibile_creare_la_cartella), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameKeepsTheExtensionAndRefusesAnExistingName() throws Exception {
		file("foto.jpg", "f");
		file("mare.jpg", "m");
		file("com.example/LEGGIMI", "l");
		ActivityFileManagerInvio screen = open(storage);

		longPress(screen, "foto.jpg");
		modeAction(screen, R.id.action_rinomina);
		// The typed name gets the old extension, giving mare.jpg. That file exists, so foto.jpg is
		// left as it is and an alert explains why.
		type("mare");
		assertTrue(new File(storage, "foto.jpg").exists());
		assertEquals("File mare.jpg " + screen.getString(R.string.esistente_impossibile_rinominare),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		longPress(screen, "foto.jpg");
		modeAction(screen, R.id.action_rinomina);
		type("onda");
		assertEquals("f", read(new File(storage, "onda.jpg")));
		// After the rename the list is rebuilt: the folder first, then the two files in order.
		assertEquals(Arrays.asList("com.example", "mare.jpg", "onda.jpg"), names(screen));

		// A file with no extension gets none, even in a folder whose name holds a dot.
		ActivityFileManagerInvio folder = open(new File(storage, "com.example"));
		longPress(folder, "LEGGIMI");
		modeAction(folder, R.id.action_rinomina);
		type("ISTRUZIONI");
		assertEquals(Arrays.asList("ISTRUZIONI"), names(folder));
	}

	@Test
	public void deleteAsksThenDeletesRecursivelyAndRefreshes() throws Exception {
		file("cartella/sotto/uno.txt", "1");
		file("a.txt", "a");
		file("resta.txt", "r");
		ActivityFileManagerInvio screen = open(storage);

		longPress(screen, "cartella");
		tap(screen, "a.txt");
		modeAction(screen, R.id.action_elimina);
		// The screen is held in portrait while the delete runs, and is released again once it
		// ends.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		press(AlertDialog.BUTTON_POSITIVE);
		host.waitFor(() -> names(screen).size() == 1
			&& screen.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Deletes the whole subtree of cartella, then the list shows only the file that was not
		// selected.
		assertEquals(Arrays.asList("resta.txt"), Arrays.asList(storage.list()));
	}

	@Test
	public void deleteWithNothingSelectedShowsAMessage() throws Exception {
		file("a.txt", "a");
		ActivityFileManagerInvio screen = open(storage);
		shadowOf(screen).clickMenuItem(R.id.action_elimina);
		assertEquals(screen.getString(R.string.nessun_file_selezionato),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(new File(storage, "a.txt").exists());
	}

	/** Deletes a.txt and b.txt, asks to stop before the task runs, and answers the question once its worker waits. */
	private void answerTheStopQuestionOfADelete(boolean back, int filesLeft) throws Exception {
		// Expects a.txt and b.txt to be the only files, so filesLeft is 2 when nothing was deleted
		// and 0 when the delete finished.
		file("a.txt", "a");
		file("b.txt", "b");
		LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
		// Tasks are queued here instead of run, so the test chooses when and on which thread the
		// delete's background work starts.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		try {
			ActivityFileManagerInvio screen = open(storage);
			longPress(screen, "a.txt");
			tap(screen, "b.txt");
			modeAction(screen, R.id.action_elimina);
			press(AlertDialog.BUTTON_POSITIVE);
			// The progress dialog's button asks whether to stop; the task then waits.
			android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowAlertDialog.getLatestDialog();
			progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
			// Runs the queued background work on a thread of its own, so the main thread stays
			// free to answer the question.
			Thread worker = new Thread(work.take());
			worker.start();
			// WAITING means the worker is blocked on the stop question before deleting anything.
			host.waitFor(() -> worker.getState() == Thread.State.WAITING);
			// Cancelling, as with the back key, lets the delete go on. The positive button stops
			// it before any file is removed.
			if (back) question.cancel();
			else question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.waitFor(() -> !worker.isAlive());
			assertEquals(filesLeft, storage.list().length);
		} finally {
			// Restores the normal executor even when an assertion fails, so later tests run their
			// tasks as usual.
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void stoppingADeleteWhileItWaitsEndsIt() throws Exception {
		answerTheStopQuestionOfADelete(false, 2);
	}

	@Test
	public void backOnTheStopQuestionGoesOnWithTheDelete() throws Exception {
		answerTheStopQuestionOfADelete(true, 0);
	}

	@Test
	public void copyThenPasteInAnotherFolderKeepsTheSources() throws Exception {
		file("cartella/uno.txt", "1");
		file("a.txt", "a");
		File dest = new File(storage, "dest");
		dest.mkdir();
		ActivityFileManagerInvio screen = open(storage);
		// With an empty clipboard the paste action is hidden.
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.action_incolla).isVisible());
		longPress(screen, "cartella");
		tap(screen, "a.txt");
		modeAction(screen, R.id.action_copia);

		ActivityFileManagerInvio target = open(dest);
		// The copy from the other screen is held in the static clipboard, so this new screen
		// offers paste.
		assertTrue(shadowOf(target).getOptionsMenu().findItem(R.id.action_incolla).isVisible());
		shadowOf(target).clickMenuItem(R.id.action_incolla);
		host.waitFor(FileJobsTest::pasteEnded);
		assertEquals("1", read(new File(dest, "cartella/uno.txt")));
		assertEquals("a", read(new File(dest, "a.txt")));
		assertTrue(new File(storage, "a.txt").exists());
		assertTrue(new File(storage, "cartella/uno.txt").exists());
	}

	@Test
	public void cutThenPasteMovesTheSources() throws Exception {
		file("cartella/uno.txt", "1");
		file("a.txt", "a");
		File dest = new File(storage, "dest");
		dest.mkdir();
		ActivityFileManagerInvio screen = open(storage);
		longPress(screen, "cartella");
		tap(screen, "a.txt");
		modeAction(screen, R.id.action_taglia);

		ActivityFileManagerInvio target = open(dest);
		shadowOf(target).clickMenuItem(R.id.action_incolla);
		host.waitFor(FileJobsTest::pasteEnded);
		assertEquals("1", read(new File(dest, "cartella/uno.txt")));
		assertEquals("a", read(new File(dest, "a.txt")));
		// A cut removes each source after the paste, so only dest is left in storage.
		assertEquals(Arrays.asList("dest"), Arrays.asList(storage.list()));
	}

	/** Pastes a copy of src/a.txt, b.txt and c.txt into dest, which holds the same names, answering with the given button. */
	private File pasteOverExisting(int button, boolean applyToAll, boolean cut) throws Exception {
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			file("src/" + name, "nuovo " + name);
			file("dest/" + name, "vecchio " + name);
		}
		ActivityFileManagerInvio screen = open(new File(storage, "src"));
		longPress(screen, "a.txt");
		tap(screen, "b.txt");
		tap(screen, "c.txt");
		modeAction(screen, cut ? R.id.action_taglia : R.id.action_copia);
		File dest = new File(storage, "dest");
		ActivityFileManagerInvio target = open(dest);
		shadowOf(target).clickMenuItem(R.id.action_incolla);
		// With apply to all ticked, one answer settles all three clashes; otherwise there is one
		// question for each file.
		int answers = applyToAll ? 1 : 3;
		for (int i = 0; i < answers; i++) answerConflict(button, applyToAll);
		host.waitFor(FileJobsTest::pasteEnded);
		return dest;
	}

	/** Waits for the paste's conflict question and answers it with the given button. */
	private void answerConflict(int button, boolean applyToAll) throws Exception {
		host.waitFor(() -> showing(button));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The box must be ticked before the button is pressed, since the press reads it.
		if (applyToAll) ((CheckBox) dialog.findViewById(R.id.checkBoxIncollaApplicaTutto)).setChecked(true);
		dialog.findViewById(button).performClick();
	}

	private static boolean showing(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Looking for the button's id picks out the conflict question among the other dialogs,
		// such as the progress dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(button) != null;
	}

	/** The paste's progress dialog has been shown and closed, which it is once every file is done. */
	private static boolean pasteEnded() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The first shown dialog holding the stop button is the paste's progress dialog. The
			// paste is over once that dialog has closed.
			if (dialog.findViewById(R.id.buttonInterrompiIncolla) != null) return !dialog.isShowing();
		}
		return false;
	}

	@Test
	public void pasteConflictAddGivesNumberedNames() throws Exception {
		File dest = pasteOverExisting(R.id.buttonIncollaAggiungi, false, false);
		assertEquals("vecchio a.txt", read(new File(dest, "a.txt")));
		// Add keeps the old file and numbers the new name before its extension, so a.txt becomes a
		// 2.txt.
		assertEquals("nuovo a.txt", read(new File(dest, "a 2.txt")));
		assertEquals("nuovo c.txt", read(new File(dest, "c 2.txt")));
	}

	@Test
	public void pasteAddOnAFolderNumbersItAndLeavesAFreeNameAsItIs() throws Exception {
		file("src/progetto/uno.txt", "1");
		file("src/solo.txt", "s");
		file("dest/progetto/vecchio.txt", "v");
		ActivityFileManagerInvio screen = open(new File(storage, "src"));
		longPress(screen, "progetto");
		tap(screen, "solo.txt");
		modeAction(screen, R.id.action_copia);
		File dest = new File(storage, "dest");
		shadowOf(open(dest)).clickMenuItem(R.id.action_incolla);
		answerConflict(R.id.buttonIncollaAggiungi, false);
		host.waitFor(FileJobsTest::pasteEnded);
		// A folder that clashes is numbered as a whole, giving progetto 2. solo.txt does not
		// clash, so it keeps its name and no question is asked for it.
		assertEquals("1", read(new File(dest, "progetto 2/uno.txt")));
		assertEquals("s", read(new File(dest, "solo.txt")));
	}

	@Test
	public void pasteConflictReplaceAppliedToAllOverwrites() throws Exception {
		File dest = pasteOverExisting(R.id.buttonIncollaSostituisci, true, false);
		// Replace overwrites in place, so dest still holds three files, now with the new text.
		assertEquals(3, dest.list().length);
		assertEquals("nuovo a.txt", read(new File(dest, "a.txt")));
		assertEquals("nuovo c.txt", read(new File(dest, "c.txt")));
	}

	@Test
	public void pasteConflictCancelLeavesBoth() throws Exception {
		// Cancel skips each clashing file, so both the old copy in dest and the source stay
		// unchanged.
		File dest = pasteOverExisting(R.id.buttonIncollaAnnulla, true, false);
		assertEquals(3, dest.list().length);
		assertEquals("vecchio a.txt", read(new File(dest, "a.txt")));
		assertEquals("nuovo a.txt", read(new File(storage, "src/a.txt")));
	}

	@Test
	public void cutConflictAsksTooAndCancelLeavesBoth() throws Exception {
		// A cut asks the same question, and a cancelled file is neither moved nor deleted at its
		// source.
		File dest = pasteOverExisting(R.id.buttonIncollaAnnulla, true, true);
		assertEquals("vecchio b.txt", read(new File(dest, "b.txt")));
		assertEquals("nuovo b.txt", read(new File(storage, "src/b.txt")));
	}

	@Test
	public void cutToAnotherStorageKeepsAFileThatItDidNotCopy() throws Exception {
		// A folder outside the phone's storage: the move copies, then deletes what it copied.
		File card = tmp.newFolder("scheda");
		File kept = file("cartella/a.txt", "nuovo a");
		File other = file("cartella/b.txt", "b");
		File old = new File(card, "cartella/a.txt");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "vecchio a".getBytes("UTF-8"));
		ActivityFileManagerInvio screen = open(storage);
		longPress(screen, "cartella");
		modeAction(screen, R.id.action_taglia);
		shadowOf(open(card)).clickMenuItem(R.id.action_incolla);
		// Only a.txt clashes, so this single answer refuses it and b.txt is moved without a
		// question.
		answerConflict(R.id.buttonIncollaAnnulla, true);
		host.waitFor(FileJobsTest::pasteEnded);
		assertEquals("nuovo a", read(kept));
		assertEquals("vecchio a", read(old));
		// b.txt must exist in exactly one of the two places: moved to the card, or kept at the
		// source. It must never exist in both or in neither.
		assertTrue(other.exists() != new File(card, "cartella/b.txt").exists());
	}

	@Test
	public void shareSendsOneFileOrEveryFileInsideAndAnEmptyFolderToasts() throws Exception {
		file("a.txt", "a");
		file("cartella/uno.txt", "1");
		file("cartella/sotto/due.txt", "2");
		new File(storage, "vuota").mkdir();
		ActivityFileManagerInvio screen = open(storage);

		longPress(screen, "a.txt");
		modeAction(screen, R.id.action_condividi);
		// One file is wrapped in a chooser around a single ACTION_SEND, carrying a file URI.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(storage, "a.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(screen, "cartella");
		modeAction(screen, R.id.action_condividi);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent multiple = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
		ArrayList<Uri> uris = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// A folder is shared recursively: uno.txt and sotto/due.txt are the 2 files found.
		assertEquals(2, uris.size());
		assertTrue(uris.contains(Uri.fromFile(new File(storage, "cartella/sotto/due.txt"))));

		longPress(screen, "vuota");
		modeAction(screen, R.id.action_condividi);
		// An empty folder has nothing to send, so no activity is started and a toast says so.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.la_cartella_e_vuota), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveHereStoresTheFolderAsReceiveFolder() throws Exception {
		File folder = new File(storage, "Ricevi");
		folder.mkdir();
		ActivityFileManagerInvio screen = open(storage);
		longPress(screen, "Ricevi");
		modeAction(screen, R.id.action_salva_qui);
		// Saving only happens after the confirmation dialog's positive button is pressed.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(folder.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(host.app)
			.getString("PERCORSO_SALVATAGGIO", null));
		assertEquals("Ricevi " + screen.getString(R.string.impostata_ricezione), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wifiChooserOpensTheWifiOrTheNetworkSettings() throws Exception {
		ActivityFileManagerInvio screen = open(storage);
		shadowOf(screen).clickMenuItem(R.id.action_wifi);
		// The chooser's first item opens the WiFi settings and the second opens the wireless
		// settings.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		shadowOf(screen).clickMenuItem(R.id.action_wifi);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}
}
