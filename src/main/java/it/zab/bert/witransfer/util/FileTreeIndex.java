/*
 * Builds, at construction, a flat pre-order list of every file and directory under the given
 * sources, each paired with its path relative to the matching root, and sums a size estimate over
 * them. Sources and roots are read as parallel lists. The getters expose the results, and the
 * entries list is returned as is, not copied.
 */
package it.zab.bert.witransfer.util;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * Elenco ricorsivo dei file da trasferire,
 * con i rispettivi path relativi e la dimensione totale stimata
 * 
 */
public class FileTreeIndex {

	/**
	 * One indexed item: the File and its path relative to its root, with a leading separator.
	 */
	public static class FileEntry
	{
		public File file;
		public String relativePath;
	}
	
	private long totalSize = 0;
	/**
	 * Counts directories too, including each source itself.
	 */
	private long fileCount = 0;
	private ArrayList<FileEntry> entries = new ArrayList<FileTreeIndex.FileEntry> ();
	

	/**
	 * 
	 * @param sources Le radici di ogni source path (array di stringhe)
	 * @param rootPaths Le radici dei path di appartenenza
	 * 
	 */
	public FileTreeIndex (ArrayList<String> sources, ArrayList<String> rootPaths)
	{
		// sources.get(i) is paired with rootPaths.get(i); a rootPaths shorter than sources throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < sources.size(); i++)
		{
			File source = new File(sources.get(i));
			collect(source, rootPaths.get(i));
		}
	}
	
	/**
	 * 
	 * Trova il path relativo rapportato a base
	 * 
	 * Es. path = /a/b/c/d e base = /a/b il path relativo è la differenza
	 * cioè /c/d
	 * 
	 * @param path  Il path complessivo
	 * @param base La base relativamente ad essa
	 * 
	 * @return La differenza, con il separatore iniziale (senza ripetere
	 * la base)
	 * 
	 */
	public static String relativePath (String path, String base)
	{
		// Splitting on the separator drops empty segments, so "/a//b" and "a/b/" yield the same
		// tokens.
		StringTokenizer pathTokens = new StringTokenizer(path, File.separator);
		StringTokenizer baseTokens = new StringTokenizer(base, File.separator);
		StringBuilder relativePath = new StringBuilder ();
		
		// salto via i token di base trovati nel path
		while (pathTokens.hasMoreElements())
		{
			// Only the number of base segments matters: that many leading segments of path are
			// skipped without comparing names. Path /a/b/c/d with base /a/b or /x/y gives /c/d,
			// and a path no longer than base gives "".
			if (!baseTokens.hasMoreElements())
			{
				// separatore
				relativePath.append(File.separator);
				// token del path se finiti quelli di base 
				relativePath.append(pathTokens.nextElement());
			}
			else
			{
				pathTokens.nextElement();
				baseTokens.nextElement();
			}
		}
		
		
		return relativePath.toString();
	}
	
	private void collect (File source, String rootPath)
	{
		FileEntry fe = new FileEntry();
		fe.file = source;

		// A source equal to its root gets "" here.
		fe.relativePath = relativePath(source.toString(), rootPath);
		fileCount++;
		
		entries.add(fe);
		
		// Each entry adds its length, the character count of its relative path and a fixed 5: a
		// 1000-byte file at /c/d adds 1000 + 4 + 5 = 1009.
		totalSize += source.length();
		totalSize += fe.relativePath.length();
		totalSize += 5;

		// Chiamata ricorsiva
		if (source.isDirectory())
		{
			// A directory is added before its children; listFiles returns null for an unreadable
			// directory, which stays an entry but is not descended into.
			File[] files = source.listFiles();
			if (files != null)
				for (File f: files) {
					collect(f, rootPath);
				}
		}
	}

	public long getFileCount() {
		return fileCount;
	}

	public long getTotalSize() {
		return totalSize;
	}
	
	public ArrayList<FileEntry> getEntries () {
		return entries;
	}

	
	
}
