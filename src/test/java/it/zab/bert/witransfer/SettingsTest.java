/*
 * Checks the settings screens, the receive-folder picker, the guide page and the limit message
 * under Robolectric. Activities are built through start, which records each controller so tearDown
 * can pause, stop and destroy them all. Intents the app fires are only recorded, so tests read
 * them back from the shadows and replay them with start to follow one screen to the next. Saved
 * values are checked in the default SharedPreferences, and preference rows are clicked through the
 * list adapter so the same listeners run as for a tap.
 */
package it.zab.bert.witransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.zab.bert.witransfer.home.ActivityFileManagerSalvaHome;
import it.zab.bert.witransfer.servizi.ActivityMessaggioLimite;
import it.zab.bert.witransfer.servizi.ServizioBroadcast;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.zab.bert.witransfer.FileJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the receive-folder picker, the guide and the limit message. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private SystemHost host;
	private SharedPreferences prefs;
	/**
	 * Every controller built through start, destroyed in tearDown so no activity outlives its
	 * test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("storage");
		host = new SystemHost(storage);
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : started) controller.pause().stop().destroy();
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private <T extends Activity> T start(Intent intent) throws Exception {
		// The class comes from the intent's component name; the cast is unchecked, so the caller's
		// type must match, and an intent without a component throws.
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Clicks a preference in the settings list, as a tap on its row does. */
	private static void click(ActivityPreferenze settings, String key) {
		ListView list = settings.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Looks for the adapter row whose Preference has the key; headers and other rows are
		// skipped.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				// Idling runs whatever the click posted, such as a dialog or a started activity.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key missing from the list fails with the key as the message.
		throw new AssertionError(key);
	}

	@Test
	public void settingsSummariesFollowTheStoredValues() throws Exception {
		ActivityFileManagerInvio files = start(ActivityFileManagerInvio.class,
			new Intent(host.app, ActivityFileManagerInvio.class).putExtra("percorso", storage.getPath()));
		// The options menu only records the settings start, so the intent is built into an
		// activity by hand.
		shadowOf(files).clickMenuItem(R.id.action_opzioni);
		ActivityPreferenze settings = start(shadowOf(files).getNextStartedActivity());

		EditTextPreference name = (EditTextPreference) settings.findPreference("NOME_VISUALIZZATO");
		// An unset name shows the app name as its summary.
		assertEquals(settings.getString(R.string.app_name), name.getSummary());
		name.setText("Telefono di Anna");
		assertEquals("Telefono di Anna", name.getSummary());
		assertEquals("Telefono di Anna", prefs.getString("NOME_VISUALIZZATO", null));

		ListPreference timer = (ListPreference) settings.findPreference("TIMER");
		assertEquals("Visibile per minuti: 3", timer.getSummary());
		// setValue does not call the change listener, so the test calls it first, as the dialog
		// would, and the listener must accept the value.
		assertTrue(timer.getOnPreferenceChangeListener().onPreferenceChange(timer, "10"));
		timer.setValue("10");
		assertEquals("Visibile per minuti: 10", timer.getSummary());

		Preference info = settings.findPreference("INFO");
		assertEquals("Versione 1.0", info.getSummary());
		click(settings, "INFO");
		assertEquals("Invio File WiFi V 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void receiveFolderEntryOpensThePickerUnderAnActionBarAndShowsWhatItStored() throws Exception {
		File chosen = new File(storage, "Scelta");
		chosen.mkdir();
		ActivityController<ActivityPreferenze> controller =
			Robolectric.buildActivity(ActivityPreferenze.class).setup();
		started.add(controller);
		ActivityPreferenze settings = controller.get();
		// With nothing stored, the summary shows the default save path computed for this context.
		String defaultPath = ActivityPreferenze.defaultSavePath(settings);
		assertEquals(defaultPath, settings.findPreference("PERCORSO_SALVATAGGIO").getSummary());

		click(settings, "PERCORSO_SALVATAGGIO");
		Intent open = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivityFileManagerSalvaHome.class.getName(), open.getComponent().getClassName());
		assertEquals(defaultPath, open.getStringExtra("percorso"));
		// Settings are paused and stopped while the picker is on top, as on a device.
		controller.pause().stop();
		// The extra is replaced so the picker opens on the chosen folder instead of the default
		// path.
		ActivityFileManagerSalva picker = start(open.putExtra("percorso", chosen.getPath()));
		// Settings keep the app name as their title while the picker shows its own title on a
		// visible action bar.
		assertEquals(settings.getString(R.string.app_name), settings.getActionBar().getTitle());
		assertTrue(picker.getActionBar().isShowing());
		assertEquals(picker.getString(R.string.percorso_di_salvataggio_predefinito), picker.getActionBar().getTitle());
		picker.findViewById(R.id.buttonPerSalvare).performClick();
		// Coming back to settings must refresh the summary to the folder the picker stored.
		controller.restart().resume();
		assertEquals(chosen.getPath(), settings.findPreference("PERCORSO_SALVATAGGIO").getSummary());
	}

	@Test
	public void advancedSettingsHoldThePortsWithTheirValuesAsSummaries() throws Exception {
		ActivityPreferenze settings = start(ActivityPreferenze.class, new Intent());
		click(settings, "AVANZATE");
		ActivityPreferenzeEsperti advanced = start(shadowOf(settings).getNextStartedActivity());
		EditTextPreference tcp = (EditTextPreference) advanced.findPreference("TCP_KEY_PORT");
		EditTextPreference udp = (EditTextPreference) advanced.findPreference("UDP_KEY_PORT");
		// With nothing stored, the summaries show the default port values.
		assertEquals("2181", tcp.getSummary());
		assertEquals("2182", udp.getSummary());
		assertTrue(udp.getOnPreferenceChangeListener().onPreferenceChange(udp, "40000"));
		udp.setText("40000");
		assertEquals("40000", udp.getSummary());
		assertEquals("40000", prefs.getString("UDP_KEY_PORT", null));
	}

	@Test
	public void networkEntriesStopTheBroadcastAndOpenTheSystemSettings() throws Exception {
		ActivityPreferenze settings = start(ActivityPreferenze.class, new Intent());
		for (String[] entry : new String[][] { { "RETI", Settings.ACTION_WIRELESS_SETTINGS },
				{ "WIFI", Settings.ACTION_WIFI_SETTINGS } }) {
			click(settings, entry[0]);
			// Each click queues a stop command (servizio 1) for the broadcast service, stops that
			// service and opens the matching system screen; the shadows return them in that order.
			Intent command = shadowOf(host.app).getNextStartedService();
			assertEquals(ServizioBroadcast.class.getName(), command.getComponent().getClassName());
			assertEquals(1, command.getIntExtra("servizio", -1));
			assertEquals(ServizioBroadcast.class.getName(),
				shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
			assertEquals(entry[1], shadowOf(settings).getNextStartedActivity().getAction());
		}
	}

	private ActivityFileManagerSalva picker(File folder) {
		return start(ActivityFileManagerSalva.class,
			new Intent(host.app, ActivityFileManagerSalva.class).putExtra("percorso", folder.getPath()));
	}

	private static List<String> rows(ActivityFileManagerSalva picker) {
		// Reads each row's folder-name text from the picker list.
		return BrowseTest.texts(picker.findViewById(R.id.listViewSalvataggio), R.id.textViewNomeCartella);
	}

	@Test
	public void pickerListsSubfoldersOpensThemAndSavesTheShownFolder() throws Exception {
		new File(storage, "Zeta").mkdir();
		new File(storage, "alfa/dentro").mkdirs();
		new File(storage, ".nascosta").mkdir();
		new File(storage, "file.txt").createNewFile();
		ActivityFileManagerSalva picker = picker(storage);
		// Only folders without a leading dot are listed, and "alfa" comes before "Zeta", so the
		// order ignores case.
		assertEquals(Arrays.asList("alfa", "Zeta"), rows(picker));
		assertTrue(((TextView) picker.findViewById(R.id.textViewSpazioDisponibile)).getText().toString()
			.startsWith(picker.getString(R.string.spazio_disponibile) + " "));

		ListView list = picker.findViewById(R.id.listViewSalvataggio);
		// Row 0 is "alfa"; opening it starts a new picker on that folder.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(new File(storage, "alfa").getPath(), next.getStringExtra("percorso"));
		ActivityFileManagerSalva alfa = start(next);
		assertEquals(Arrays.asList("dentro"), rows(alfa));

		// Saving stores the shown folder and shows it as the save path.
		alfa.findViewById(R.id.buttonPerSalvare).performClick();
		assertEquals(new File(storage, "alfa").getPath(), prefs.getString("PERCORSO_SALVATAGGIO", null));
		assertEquals(new File(storage, "alfa").getPath(),
			((TextView) alfa.findViewById(R.id.textViewPathSalvataggio)).getText().toString());

		alfa.findViewById(R.id.buttonSalvataggioSu).performClick();
		// Up on the picker opened from the list finishes it; a picker started on its own opens the
		// home instead, as the next test shows.
		assertTrue(alfa.isFinishing());
		// The start button opens the picker home on the first picker's folder.
		picker.findViewById(R.id.buttonSalvataggioInizio).performClick();
		Intent home = shadowOf(picker).getNextStartedActivity();
		assertEquals(ActivityFileManagerSalvaHome.class.getName(), home.getComponent().getClassName());
		assertEquals(storage.getPath(), home.getStringExtra("percorso"));
	}

	@Test
	public void pickerUpFromTheOnlyScreenOpensTheParent() throws Exception {
		File inner = new File(storage, "uno");
		inner.mkdir();
		ActivityFileManagerSalva picker = picker(inner);
		picker.findViewById(R.id.buttonSalvataggioSu).performClick();
		Intent up = shadowOf(picker).getNextStartedActivity();
		assertEquals(ActivityFileManagerSalvaHome.class.getName(), up.getComponent().getClassName());
		assertEquals(storage.getPath(), up.getStringExtra("percorso"));
	}

	private static void longPressItem(ActivityFileManagerSalva picker, int row, int item) {
		ListView list = picker.findViewById(R.id.listViewSalvataggio);
		// Calls the long-click listener directly, then clicks the dialog entry; the tests use
		// entry 0 to rename and entry 1 to delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickerRenamesAFolderAndTheStoredPathFollows() throws Exception {
		File old = new File(storage, "vecchia");
		old.mkdir();
		// The stored save path points at the folder being renamed, so the test can check that it
		// follows the new name.
		prefs.edit().putString("PERCORSO_SALVATAGGIO", old.getPath()).commit();
		ActivityFileManagerSalva picker = picker(storage);
		longPressItem(picker, 0, 0);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("nuova");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(storage, "nuova").isDirectory());
		assertEquals(Arrays.asList("nuova"), rows(picker));
		assertEquals(new File(storage, "nuova").getPath(), prefs.getString("PERCORSO_SALVATAGGIO", null));
	}

	@Test
	public void pickerDeletesOnlyAnEmptyFolder() throws Exception {
		new File(storage, "piena/dentro").mkdirs();
		new File(storage, "vuota").mkdir();
		ActivityFileManagerSalva picker = picker(storage);
		// Row 0 is "piena" because rows are sorted by name; it is not empty, so the delete must
		// fail with a toast.
		longPressItem(picker, 0, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(storage, "piena").exists());
		assertEquals(picker.getString(R.string.impossibile_eliminare), ShadowToast.getTextOfLatestToast());
		// Row 1 is "vuota", which is empty and gets deleted.
		longPressItem(picker, 1, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(storage, "vuota").exists());
		assertEquals(Arrays.asList("piena"), rows(picker));
	}

	/** Finds the menu that the window's action bar shows. */
	private static ActionMenuView actionBarMenu(View view) {
		if (view instanceof ActionMenuView) return (ActionMenuView) view;
		// Searches depth first and returns the first ActionMenuView found, or null if there is
		// none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = actionBarMenu(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Picks "nuova cartella" from the picker's action bar, which answers through the item's own listener. */
	private static void newFolder(ActivityFileManagerSalva picker) {
		actionBarMenu(picker.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.action_nuova_cartella, 0);
	}

	@Test
	public void pickerMenuMakesANewFolderAndIgnoresABlankName() throws Exception {
		ActivityFileManagerSalva picker = picker(storage);
		newFolder(picker);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Nuova");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(storage, "Nuova").isDirectory());
		// After creating the folder, the current path shows the new folder.
		assertEquals(new File(storage, "Nuova").getPath(),
			((TextView) picker.findViewById(R.id.textViewPathAttuale)).getText().toString());
		newFolder(picker);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("  ");
		press(AlertDialog.BUTTON_POSITIVE);
		// A name of only spaces creates nothing, so storage still holds just "Nuova".
		assertEquals(1, storage.list().length);
	}

	@Test
	public void pickerHomeOffersTheStorageRootsWhenThereAreTwo() throws Exception {
		ActivityFileManagerSalvaHome home = start(ActivityFileManagerSalvaHome.class,
			new Intent(host.app, ActivityFileManagerSalvaHome.class).putExtra("percorso", storage.getPath()));
		View browse = home.findViewById(R.id.imageButtonSfogliaSalvataggio);
		assertEquals(View.VISIBLE, browse.getVisibility());
		browse.performClick();
		CharSequence[] roots = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// The two roots are "/" and the storage folder, in that order; picking the first shows "/"
		// as the current path.
		assertEquals(Arrays.asList("/", storage.getPath()), Arrays.asList(roots));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("/", ((TextView) home.findViewById(R.id.textViewPathAttuale)).getText().toString());
	}

	@Test
	public void guideShowsTheAssetPageThatTheStringNames() throws Exception {
		ActivityFileManagerInvio files = start(ActivityFileManagerInvio.class,
			new Intent(host.app, ActivityFileManagerInvio.class).putExtra("percorso", storage.getPath()));
		shadowOf(files).clickMenuItem(R.id.action_guida);
		ActivityGuida guide = start(shadowOf(files).getNextStartedActivity());
		// The guide's WebView is the first child of the content frame.
		WebView page = (WebView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/" + guide.getString(R.string.guida_contenuto), url);
		// Opening the asset shows that the named page exists; a missing file throws IOException.
		host.app.getAssets().open("html/" + guide.getString(R.string.guida_contenuto)).close();
	}

	@Test
	public void limitMessageClosesOrOpensThePaidEditionsPage() throws Exception {
		ActivityMessaggioLimite limit = start(ActivityMessaggioLimite.class, new Intent());
		limit.findViewById(R.id.buttonAcquistaOnline).performClick();
		Intent store = shadowOf(limit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Buying opens the store page of the paid edition as a view intent and leaves the message
		// open; only cancel closes it.
		assertEquals(Uri.parse("market://details?id=com.example.witransfer_pro"), store.getData());
		assertFalse(limit.isFinishing());
		limit.findViewById(R.id.buttonCancelLimite).performClick();
		assertTrue(limit.isFinishing());
	}
}
