/*
 * Robolectric tests of the folder browser. Each test makes a fresh temporary storage folder and
 * hands it to a SystemHost. It then starts the launcher screen, or a folder screen through an
 * intent carrying the extra percorso, and checks the rows, the path bar, the menu actions and the
 * thumbnails. Rows are read by asking the list adapter for a new view at each position, so the
 * checks see what the adapter would draw. Settings written to the default SharedPreferences take
 * effect on the next screen started.
 */
package it.zab.bert.witransfer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.zab.bert.witransfer.home.ActivityFileManagerInvioHome;
import it.zab.bert.witransfer.model.FileTypeClassifier.FileItem;
import it.zab.bertolamidev.witransfer_free.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and browse: the launcher screen and the folder screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private SystemHost host;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("storage");
		// The host is built over the storage folder, which the launcher screen then shows as its
		// root. Its app context and waitFor condition polling are used throughout.
		host = new SystemHost(storage);
	}

	/** The text that each row of a list shows in its view with the given id. */
	static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the recycled view makes the adapter inflate and bind a new row every
			// time, so no row's text can leak into another.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	static List<String> names(ActivityFileManagerInvio screen) {
		return texts(screen.findViewById(R.id.listViewInvio), R.id.tvNomeElemento);
	}

	private ActivityFileManagerInvio startHome() {
		// setup runs the whole create, start, resume and visible sequence, so the list is filled
		// before it is read.
		return Robolectric.buildActivity(ActivityFileManagerInvioHome.class).setup().get();
	}

	@Test
	public void launcherListsFoldersFirstAndATapOpensTheFolder() throws Exception {
		new File(storage, "b.txt").createNewFile();
		new File(storage, "Zeta").mkdir();
		new File(storage, "A.pdf").createNewFile();
		new File(storage, "alfa").mkdir();
		ActivityFileManagerInvio home = startHome();

		// Folders come before files, and each group is sorted ignoring case: alfa before Zeta, and
		// A.pdf before b.txt.
		assertEquals(Arrays.asList("alfa", "Zeta", "A.pdf", "b.txt"), names(home));
		ListView list = home.findViewById(R.id.listViewInvio);
		// Row 2 is A.pdf, the first file after the two folders. It must show a description and the
		// PDF icon.
		View row = list.getAdapter().getView(2, null, list);
		assertFalse(((TextView) row.findViewById(R.id.tvDescrizioneElemento)).getText().toString().isEmpty());
		assertTrue(shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageViewIcona)).getDrawable())
			.getCreatedFromResId() == R.mipmap.ic_pdf);

		// Row 1 is the folder Zeta. Tapping a folder starts a new folder screen with the folder's
		// absolute path as percorso, and does not reload the current one.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityFileManagerInvio.class.getName(), next.getComponent().getClassName());
		assertEquals(new File(storage, "Zeta").getAbsolutePath(), next.getStringExtra("percorso"));
		ActivityFileManagerInvio folder = Robolectric.buildActivity(ActivityFileManagerInvio.class, next).setup().get();
		assertEquals(new File(storage, "Zeta").getAbsolutePath(), folder.getCurrentPath());
	}

	@Test
	public void pathBarHasOneButtonPerElementAndATapOpensThatFolder() throws Exception {
		File deep = new File(storage, "uno/due");
		deep.mkdirs();
		Intent intent = new Intent(host.app, ActivityFileManagerInvio.class).putExtra("percorso", deep.getAbsolutePath());
		ActivityFileManagerInvio screen = Robolectric.buildActivity(ActivityFileManagerInvio.class, intent).setup().get();
		LinearLayout bar = screen.findViewById(R.id.linearLayoutPath);
		// Dropping the leading slash keeps split from giving an empty first element. For
		// /x/storage/uno/due this gives 4 parts, and the bar holds 5 buttons: "/" followed by one
		// per part.
		String[] parts = deep.getAbsolutePath().substring(1).split("/");
		assertEquals(parts.length + 1, bar.getChildCount());
		assertEquals("/", ((Button) bar.getChildAt(0)).getText().toString());
		assertEquals("due", ((Button) bar.getChildAt(parts.length)).getText().toString());

		// The button before the last is uno. Clicking it starts a screen on that folder.
		bar.getChildAt(parts.length - 1).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(new File(storage, "uno").getAbsolutePath(), next.getStringExtra("percorso"));
		// The current folder's own button opens nothing.
		bar.getChildAt(parts.length).performClick();
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void homeAndReceivedActionsOpenTheRootAndTheReceiveFolder() throws Exception {
		File received = new File(storage, "ricevuti");
		received.mkdir();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
			.putString("PERCORSO_SALVATAGGIO", received.getAbsolutePath()).commit();
		ActivityFileManagerInvio home = startHome();

		// The home action goes back to the launcher screen, passing the storage root as
		// percorso_attuale. The receive action opens the folder saved under PERCORSO_SALVATAGGIO.
		shadowOf(home).clickMenuItem(R.id.action_inizio);
		Intent root = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityFileManagerInvioHome.class.getName(), root.getComponent().getClassName());
		assertEquals(storage.getAbsolutePath(), root.getStringExtra("percorso_attuale"));
		assertEquals(storage.getAbsolutePath(),
			Robolectric.buildActivity(ActivityFileManagerInvioHome.class, root).setup().get().getCurrentPath());

		shadowOf(home).clickMenuItem(R.id.action_vai_a_ricevuti);
		assertEquals(received.getAbsolutePath(), shadowOf(home).getNextStartedActivity().getStringExtra("percorso"));
	}

	@Test
	public void hiddenFilesShowOnlyWithTheSetting() throws Exception {
		new File(storage, ".nascosto").createNewFile();
		new File(storage, "visibile.txt").createNewFile();
		// A name starting with a dot stays hidden until FILE_NASCOSTI is true.
		assertEquals(Arrays.asList("visibile.txt"), names(startHome()));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("FILE_NASCOSTI", true).commit();
		assertEquals(Arrays.asList(".nascosto", "visibile.txt"), names(startHome()));
	}

	private static boolean hasThumbnail(ListView list, int row) {
		// A drawable not created from a resource reports -1, which marks a decoded thumbnail
		// rather than a stock icon.
		return shadowOf(((FileItem) list.getAdapter().getItem(row)).icon).getCreatedFromResId() == -1;
	}

	@Test
	public void imageRowsGetAThumbnailWhilePreviewsAreOn() throws Exception {
		// Both image files hold real PNG data, so a thumbnail can be decoded even from the one
		// named .jpg.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		for (String name : new String[] { "foto.jpg", "schermo.png" }) {
			try (FileOutputStream out = new FileOutputStream(new File(storage, name))) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		for (String name : new String[] { "uno", "due", "tre" }) new File(storage, name).mkdir();
		for (String name : new String[] { "b.txt", "c.pdf", "d.zip" }) new File(storage, name).createNewFile();
		// a.jpg is a pipe: the loader that onCreate starts waits on it while onResume rebuilds the list.
		final File pipe = new File(storage, "a.jpg");
		// mkfifo makes a named pipe, so this test needs a system that provides that command.
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		ActivityController<ActivityFileManagerInvioHome> controller =
			Robolectric.buildActivity(ActivityFileManagerInvioHome.class).create();
		// Opening a pipe for writing blocks until a reader opens it. This task therefore ends only
		// once the loader started by onCreate is reading a.jpg.
		FutureTask<FileOutputStream> reached = new FutureTask<>(() -> new FileOutputStream(pipe));
		new Thread(reached).start();
		FileOutputStream writer = reached.get(20, TimeUnit.SECONDS);
		// With a.jpg gone, the list rebuilt on resume holds due, tre, uno, b.txt, c.pdf, d.zip,
		// foto.jpg and schermo.png, so the two images are rows 6 and 7.
		pipe.delete();
		controller.start().postCreate(null).resume().visible();
		// Closing the writer gives the blocked loader end of file. It finishes only after onResume
		// has rebuilt the list, and thumbnails must still arrive on the new rows.
		writer.close();
		final ListView list = controller.get().findViewById(R.id.listViewInvio);
		host.waitFor(() -> hasThumbnail(list, 6) && hasThumbnail(list, 7));

		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("CARICA_ANTEPRIME", false).commit();
		ActivityFileManagerInvio other = startHome();
		// Gives any loader time to run, so a generic icon at row 6 shows that no thumbnail was
		// loaded, not that one was merely late.
		Thread.sleep(300);
		ListView otherList = other.findViewById(R.id.listViewInvio);
		assertEquals(R.mipmap.ic_immagine,
			shadowOf(((FileItem) otherList.getAdapter().getItem(6)).icon).getCreatedFromResId());
	}
}
