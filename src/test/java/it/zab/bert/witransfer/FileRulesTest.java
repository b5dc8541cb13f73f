/*
 * Exercises the plain-Java file helpers with no Android runtime: item sorting, numbered and unique
 * names, extensions, storage-root matching, copy plans, tree indexes and the stream copier. Every
 * test builds real files under a fresh temporary root through the file helper. The assertions pin
 * exact strings and lists, so any change in naming or ordering shows up here.
 */
package it.zab.bert.witransfer;

import it.zab.bert.witransfer.model.FileSorter;
import it.zab.bert.witransfer.model.FileTypeClassifier.FileItem;
import it.zab.bert.witransfer.util.FileTreeIndex;
import it.zab.bert.witransfer.util.FileUtils;
import it.zab.bert.witransfer.util.UniqueFileNamer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the file jobs: order, names, copy plans, indexes and copying. */
public class FileRulesTest {
	/**
	 * JUnit makes a new temporary root before each test and deletes it afterwards, so no test sees
	 * another's files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a zero-filled file of the given size under the temporary root, making missing parent
	 * folders first.
	 */
	private File file(String path, int size) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	@Test
	public void sorterPutsFoldersFirstAndOrdersEachGroup() throws Exception {
		ArrayList<FileItem> items = new ArrayList<>();
		// The last entry is a path that is never created, so the sort sees an item that is neither
		// an existing file nor a folder.
		for (File f : new File[] { file("b.txt", 1), tmp.newFolder("z"), file("a.txt", 1), tmp.newFolder("c"),
				new File(tmp.getRoot(), "sparito") }) {
			items.add(new FileItem(f, null, null));
		}
		FileSorter.sort(items, (x, y) -> x.file.getName().compareTo(y.file.getName()));
		List<String> names = new ArrayList<>();
		for (FileItem item : items) names.add(item.file.getName());
		// The comparator orders by name only, yet folders come first, so it is applied inside each
		// group; the missing "sparito" is expected among the folders.
		assertEquals(Arrays.asList("c", "sparito", "z", "a.txt", "b.txt"), names);
	}

	@Test
	public void numberedNamesAndExtensions() {
		// A name without a number gets " 2", and a trailing " n" becomes n+1, e.g. "pippo 9.txt"
		// gives "pippo 10.txt", always before the extension.
		assertEquals("pippo 2.txt", FileUtils.incrementNumberedName("pippo.txt"));
		assertEquals("pippo 2.txt", FileUtils.incrementNumberedName("pippo 1.txt"));
		assertEquals("pippo 10.txt", FileUtils.incrementNumberedName("pippo 9.txt"));
		assertEquals("pippo 2", FileUtils.incrementNumberedName("pippo"));
		assertEquals("pippo 2", FileUtils.incrementNumberedName("pippo 1"));
		assertEquals("a b 2.txt", FileUtils.incrementNumberedName("a b.txt"));
		// Spaces in earlier path elements are left alone: only the last element's base name is
		// numbered.
		assertEquals("/sd/Mie foto/a 2.jpg", FileUtils.incrementNumberedName("/sd/Mie foto/a.jpg"));
		// Extensions come back lower case, and only the part after the last dot counts, so
		// "a.tar.gz" yields "gz".
		assertEquals("jpg", FileUtils.getExtension(new File("/sd/FOTO.JPG")));
		assertEquals("gz", FileUtils.getExtension(new File("/sd/a.tar.gz")));
		// A dot in a folder name makes no extension; a last element without a dot yields null.
		assertNull(FileUtils.getExtension(new File("/sd/com.example/leggimi")));
		assertEquals("foto", FileUtils.stripExtension("foto.jpg"));
		// A leading dot alone is not an extension, so a hidden name comes back unchanged.
		assertEquals(".profile", FileUtils.stripExtension(".profile"));
	}

	@Test
	public void uniqueNamesNumberTheFirstElementAndKeepItForItsChildren() throws Exception {
		File base = tmp.newFolder("ricevuti");
		new File(base, "foto").mkdir();
		new File(base, "a.txt").createNewFile();
		new File(base, "a 2.txt").createNewFile();
		UniqueFileNamer namer = new UniqueFileNamer(base.getPath());
		assertEquals(new File(base, "foto 2"), namer.uniqueFile("/foto"));
		// Once "/foto" became "foto 2", its children go under the renamed folder instead of being
		// numbered themselves.
		assertEquals(new File(base, "foto 2/mare.jpg"), namer.uniqueFile("/foto/mare.jpg"));
		// Numbering skips taken names: "a.txt" and "a 2.txt" both exist, so the result is "a
		// 3.txt".
		assertEquals(new File(base, "a 3.txt"), namer.uniqueFile("/a.txt"));
		assertEquals(new File(base, "nuovo.txt"), namer.uniqueFile("/nuovo.txt"));
	}

	@Test
	public void aStorageRootMatchesOnlyWholePathElements() {
		FileUtils.PathPrefixMatcher roots = new FileUtils.PathPrefixMatcher(new String[] { "/", "/mnt/sd", "/storage/emulated/0" });
		assertTrue(roots.sameRoot("/storage/emulated/0/a", "/storage/emulated/0/b/c"));
		// "/mnt/sdcard" does not contain the whole element "/mnt/sd", so both paths fall back to
		// "/" and share a root.
		assertTrue(roots.sameRoot("/mnt/sdcard/a", "/data/b"));
		assertFalse(roots.sameRoot("/mnt/sdcard/a", "/mnt/sd/b"));
		// "/storage" matches only "/", while the other path matches the deeper emulated root, so
		// the roots differ.
		assertFalse(roots.sameRoot("/storage", "/storage/emulated/0/a"));
	}

	@Test
	public void copyPlanListsParentsBeforeChildrenUnderTheDestination() throws Exception {
		file("src/cartella/sotto/uno.txt", 3);
		File plain = file("src/a.txt", 2);
		File folder = new File(tmp.getRoot(), "src/cartella");
		ArrayList<String> sources = new ArrayList<>(Arrays.asList(folder.getPath(), plain.getPath()));
		ArrayList<String> destinations = new ArrayList<>(Arrays.asList("/dest/cartella 2", "/dest/a.txt"));
		List<String> pairs = new ArrayList<>();
		for (FileCopyPlan.FilePair pair : new FileCopyPlan(sources, destinations).getPairs()) {
			pairs.add(pair.source.getName() + ">" + pair.destination.getPath());
		}
		// A folder expands with each parent listed before what it holds, rebuilt under the
		// folder's chosen destination; sources and destinations pair by index.
		assertEquals(Arrays.asList("cartella>/dest/cartella 2", "sotto>/dest/cartella 2/sotto",
			"uno.txt>/dest/cartella 2/sotto/uno.txt", "a.txt>/dest/a.txt"), pairs);
		assertEquals("/b/c.txt", FileCopyPlan.relativePath("/sd/a/b/c.txt", "/sd/a"));
		// Stripping a base equal to the whole path leaves an empty string, not a slash.
		assertEquals("", FileCopyPlan.relativePath("/sd/a", "/sd/a"));
	}

	@Test
	public void treeIndexGivesPathsRelativeToTheirFolderAndTheTotal() throws Exception {
		File one = file("cartella/uno.txt", 10);
		File two = file("due.txt", 4);
		File folder = one.getParentFile();
		String root = tmp.getRoot().getPath();
		FileTreeIndex index = new FileTreeIndex(new ArrayList<>(Arrays.asList(folder.getPath(), two.getPath())),
			new ArrayList<>(Arrays.asList(root, root)));
		List<String> paths = new ArrayList<>();
		for (FileTreeIndex.FileEntry entry : index.getEntries()) paths.add(entry.relativePath);
		// A folder yields its own entry and then its contents, and the count includes the folder.
		assertEquals(Arrays.asList("/cartella", "/cartella/uno.txt", "/due.txt"), paths);
		assertEquals(3, index.getFileCount());
		// The expected total adds the folder's length, the file bytes 10 and 4, each relative
		// path's length and a fixed 5 per entry, 15 for three.
		long expected = folder.length() + 10 + 4 + "/cartella".length() + "/cartella/uno.txt".length()
			+ "/due.txt".length() + 3 * 5;
		assertEquals(expected, index.getTotalSize());
		assertEquals("/c/d", FileTreeIndex.relativePath("/a/b/c/d", "/a/b"));
	}

	@Test
	public void copierCopiesRefusesOrOverwritesAndReportsProgress() throws Exception {
		File source = file("grande.bin", 100000);
		// Appending three bytes makes the source 100003 bytes, the size the refused copy is later
		// checked against.
		Files.write(source.toPath(), new byte[] { 1, 2, 3 }, java.nio.file.StandardOpenOption.APPEND);
		File dest = new File(tmp.getRoot(), "copia.bin");
		final List<Long> progress = new ArrayList<>();
		FileUtils.FileCopier copier = new FileUtils.FileCopier();
		copier.setListener(new FileUtils.CopyListener() {
			public void onProgress(long copied) {
				progress.add(copied);
			}
		});
		assertTrue(copier.copy(source, dest, false));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(dest.toPath()));
		assertTrue(progress.size() > 50);

		File small = file("piccolo.bin", 5);
		// With overwrite off, an existing destination makes copy return false and leaves it
		// untouched.
		assertFalse(copier.copy(small, dest, false));
		assertEquals(100003, dest.length());
		assertTrue(copier.copy(small, dest, true));
		assertEquals(5, dest.length());

		// The stop holds for later calls: the next copy must leave no target file behind.
		copier.stop();
		File stopped = new File(tmp.getRoot(), "fermato.bin");
		copier.copy(source, stopped, false);
		assertFalse(stopped.exists());
	}
}
