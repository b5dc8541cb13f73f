/*
 * Static file helpers for formatting sizes, reading extensions and numbering names to avoid
 * clashes, finding storage roots by parsing the output of the mount command, and measuring free
 * space on a partition. Three nested helpers do the heavier work. FileCopier copies one file in
 * about a hundred chunks with progress callbacks and can be stopped from another thread.
 * PathPrefixMatcher tells whether two paths lie under the same root by picking the deepest
 * matching root for each. FolderSizer totals bytes and counts entries over a list of sources.
 */
package it.zab.bert.witransfer.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

public class FileUtils {
	private static final char separatorChar = java.io.File.separatorChar;
	/**
	 * Binary units: 1 KB is 1024 bytes here and 1 MB is 1048576.
	 */
	private static final double bytesPerKb = Math.pow(2, 10);
	private static final double bytesPerMb = Math.pow(2, 20);
	private static final double bytesPerGb = Math.pow(2, 30);
	private static final double bytesPerTb = Math.pow(2, 40);
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 1.50 prints as 1.5 and 2.00 as 2.
	 */
	private static final DecimalFormat sizeFormat = new DecimalFormat("0.##");
	
	/**
	 * Picks the largest unit not above the value: 1536 gives "1.5 KB" and 1023 gives "1023 byte";
	 * negative values fall in the byte branch.
	 */
	public static String formatSize(double bytes) {
		double displaySize = 0;
		String label = "";

		if (bytes < bytesPerKb) {
			displaySize = bytes;
			label = " byte";
		}
		else if (bytes >= bytesPerKb && bytes < bytesPerMb) {
			displaySize = bytes / bytesPerKb;
			label = " KB";
		}
		else if (bytes >= bytesPerMb && bytes < bytesPerGb) {
			displaySize = bytes / bytesPerMb;
			label = " MB";
		}
		else if (bytes >= bytesPerGb && bytes < bytesPerTb) {
			displaySize = bytes / bytesPerGb;
			label = " GB";
		}
		else if (bytes >= bytesPerTb) {
			displaySize = bytes / bytesPerTb;
			label = " TB";
		}

		return sizeFormat.format(displaySize) + label;
	}
	
	/**
	 * Takes only the text after the last dot, lowercased with Locale.US: "Photo.JPG" gives "jpg".
	 * A leading dot as in ".nomedia", or no dot at all, gives null; a trailing dot gives "".
	 */
	public static String getExtension(java.io.File f)
	{
		String sp = f.getName();
		int i = sp.lastIndexOf('.');
		if (i > 0)
			return sp.substring(i + 1).toLowerCase(Locale.US);
		else
			return null;
	}
	
	
	/**
	 * 
	 * Incrementa la parte numerica di un nome di file
	 * 
	 * pippo.txt -> pippo 2.txt
	 * pippo 1.txt -> pippo 2.txt
	 * pippo -> pippo 2 
	 * pippo 1 -> pippo 2
	 * 
	 */
	public static String incrementNumberedName (String name)
	{
		// cerco sia il punto che lo spazio
		int el = name.lastIndexOf(".");
		// The number is the text after the last space, ending before the last dot when there is an
		// extension; only a pure digit run there counts as a number.
		int es = name.lastIndexOf(" ");
		String suffix = null;
		String num = null;
		boolean hasNum = false;
		
		int i = 2;
	
		// c'era l'estensione?
		if (el > 0 && el < (name.length() - 1))
		{
			// An extension needs a dot that is neither first nor last, so "a." and ".txt" are
			// treated as having none.
			suffix = name.substring(el + 1);
		}

		i = 2;
		// With an extension, a space after the last dot yields no number, so " 2" goes in front of
		// the extension: "a.b c" becomes "a 2.b c".
		if (es >= 0)
		{
			// estraggono in stringa il numero finale (senza estensione)
			// (n > 0 e < l'indice del punto) (se c'era)
			if (suffix != null)
			{
				if (es < el)
					num = name.substring(es + 1, el);
			}
			else
				num = name.substring(es + 1);

			// "pippo 9" has num "9", so i becomes 10 and the result is "pippo 10"; "my file.txt"
			// has num "file", which is not digits, so the result is "my file 2.txt". A digit run
			// beyond the int range makes parseInt throw NumberFormatException.
			if (num != null && isDigits(num))
			{
				hasNum = true;
				i = Integer.parseInt(num) + 1;
			}
			else
				num = null;
		}
		
		// taglia nel nome 'base' tutto dal numero e dal punto in avanti
		if (hasNum)
			name = name.substring(0, es);
		else
		  if (suffix != null)
			  name = name.substring(0, el);
		
		// riassembla e restituisce il nome cmq
		if (suffix != null)
			return name + " " + i + "." + suffix;
		else
			return name + " " + i;
	}
	
	
	/**
	 * 
	 * Indica se la stringa contiene solo numeri (no segno) 
	 * 
	 * @param text Stringa da esaminare
	 * @return true se non vuota e composta solo da elementi tra '0' e '9' 
	 */
	private static boolean isDigits (String text)
	{
		// Empty text is rejected, so "pippo " with a trailing space is not treated as numbered and
		// becomes "pippo  2".
		if (text.length() <= 0)
			return false;
		for (char c : text.toCharArray())
		{
			int i = (int)(c);
			 // Compares character codes, so only ASCII '0' to '9' pass; signs and other Unicode
			 // digits are rejected.
			 if (i < (int)'0' || i > (int)'9')
				 return false;
		}
		return true;
	}
	
	
	/**
	 * Genera la lista delle possibili radici di storage
	 * 
	 * Effettua il parsing dell'output del comando mount
	 * 
	 */
	public static String[] listStorageRoots () {

		// Without mounted external storage, mount is not run, and the result is just the
		// filesystem root and the external storage directory path.
		boolean hasStorage = true;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			hasStorage = false;

		if (hasStorage) {
			// Coda risultati
			HashSet<String> dirList = new HashSet<String>();
			String cmdText = "";

			try {
				ProcessBuilder cmd;
				final String command = "mount";

				// redirectErrorStream merges stderr into the same stream, so error text from mount
				// is read as well; only lines passing the filter below are kept.
				cmd = new ProcessBuilder().command(command).redirectErrorStream(true);

				Process process = cmd.start();

				// l'uscita si legge prima di attendere la fine, o un'uscita più lunga del buffer
				// del pipe lascia il comando bloccato
				InputStream input = process.getInputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = input.read(buf)) != -1)
					cmdText += new String(buf, 0, n);
				input.close();

				process.waitFor();
			} catch (Exception e) {
				// Any exception from starting, reading or waiting is printed and leaves cmdText
				// with whatever was read so far; an empty text produces only the root entry.
				e.printStackTrace();
			}

			// A line is kept when it lacks "asec" and, ignoring case, contains "vold", then one of
			// the listed file system types, then "rw" later on. Every space-separated token
			// starting with "/" and not containing "vold" becomes a root, so the mount point is
			// kept and the device path dropped.
			for (String line : cmdText.split("\n")) {
				// considera solo le righe "vold" con file system scrivibili
				if (!line.toLowerCase(Locale.US).contains("asec")) {
					if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
						String[] tokens = line.split(" ");
						for (String token : tokens) {
							// Check if path begins with a / and is not a device
							// path like "/dev/block/vold/*"
							if (token.startsWith("/") && !token.toLowerCase(Locale.US).contains("vold"))
								dirList.add(token);
						}
					}
				}
			}

			// The HashSet removes duplicate mount points but has no defined order, so the roots
			// after index 0 come out in no fixed order.
			Object[] items = dirList.toArray();
			String[] roots = new String[items.length + 1];
			// Index 0 is always the filesystem root.
			roots[0] = new String(File.separator);
			for (int i = (items.length - 1), j = 1; i >= 0; i--, j++)
				roots[j] = (String) items[i];

			return roots;
		} else {
			String dir1 = File.separator;
			String dir2 = Environment.getExternalStorageDirectory().getAbsolutePath();

			String[] roots = { dir1, dir2 };

			return roots;
		}
	}
	
	/**
	 * 
	 * Ritorna la dimensione in bytes dello spazio utilizzabile sulla partizione del
	 * file passato
	 * 
	 * @param dir Il file indicante la directory di cui conoscere l'informazione
	 * 
	 * @return i bytes disponibili
	 * 
	 */
	@SuppressLint("NewApi")
	public static long getUsableSpace (File dir)
	{
		// From API level 9 the File method is used; older levels fall back to StatFs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return dir.getUsableSpace();
		} else {
			StatFs stat = new StatFs(dir.getPath());
			// Both factors are widened to long before multiplying, so large partitions do not
			// overflow int: 1000000 blocks of 4096 bytes make 4096000000, above Integer.MAX_VALUE.
			@SuppressWarnings("deprecation")
			long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
			return bytesAvailable;
		}
	}
	
	/**
	 * Same dot rule as the extension check: "a.txt" gives "a", while ".nomedia", "a." and "noext"
	 * come back unchanged.
	 */
	public static String stripExtension(String s) {
		String base = null;
		int i = s.length();
		int j = s.lastIndexOf('.');
		
		if (j > 0 && j < (i - 1)) {
			base = s.substring(0, j);
		} else {
			base = s;
		}
		return base;
	}
	
	public static class FileCopier {
		/**
		 * Set false by stop() from another thread and never set back. After one stop, every later
		 * copy on this instance that gets past the first checks returns false and deletes its
		 * destination.
		 */
		private volatile boolean running = true;
		/**
		 * Grows by chunkSize for each chunk that does not finish the file and keeps growing across
		 * copies on the same instance; this is the value passed to onProgress.
		 */
		private long copiedBytes = 0;
		private CopyListener listener;
		
		public void stop ()
		{
			running = false;
		}
		
		public void setListener (CopyListener l)
		{
			listener = l;
		}
		
		
		/**
		 * 
		 * Copia src in dst a blocchi (circa 1/100 del file), notificando l'avanzamento
		 * 
		 * @param src Il file sorgente
		 * @param dst Il file destinazione
		 * @param overwrite Se sovrascrivere una destinazione esistente
		 * @return true se la copia è stata eseguita
		 */
		public boolean copy(File src, File dst, boolean overwrite) 
		{ 

		    // A missing source, or an existing destination without overwrite, returns false before
		    // anything is touched.
		    if (!src.exists() || (dst.exists() && !overwrite))
		    {
		        return false;
		    }

		    try 
		    {
		        if (!dst.exists())
		            dst.createNewFile();

		        FileInputStream inStream  = null;
		        FileOutputStream outStream = null;

		        try 
		        {
		            inStream  = new FileInputStream(src);
		            outStream = new FileOutputStream(dst);

		            // do copy
		            FileChannel inChannel  = inStream.getChannel();
		            FileChannel outChannel = outStream.getChannel();

		            // total file size
		            long fileSize 		=	inChannel.size();
		            
		            // chunkSize
		            long chunkSize 		= 	fileSize;
		            // Files over 100 bytes are split into 1/100 chunks, so 1000 bytes give chunks
		            // of 10 and about 100 passes; smaller files, including empty ones, go in a
		            // single transferFrom.
		            if (fileSize > 100)
		            {
		            	chunkSize = fileSize / 100;
		            }
		            
		            // iterate chunks
		            long totalCopied 	= 	0;
		            while (running) 
		            {
		                // transferFrom writes at position totalCopied in dst and reads from the
		                // source channel's current position, which each call advances, so both
		                // sides move together.
		                totalCopied += outChannel.transferFrom(inChannel, totalCopied, chunkSize);
		                
		                // The final chunk ends the loop before the listener call, so onProgress is
		                // not fired for it; an empty file breaks here on the first pass with 0
		                // copied.
		                if (totalCopied >= fileSize)
		                	break;
		                
		                copiedBytes += chunkSize;
		                
		                // fire listener
		                if (listener != null)
		                	listener.onProgress(copiedBytes);
		            }
		        } 
		        finally 
		        {
		            if (inStream != null)  inStream.close();
		            if (outStream != null) outStream.close();
		        }

		        // Both streams are already closed by the finally block when the partial
		        // destination is deleted.
		        if (!running && dst.exists()) // se c'era ed è stato interrotto
		        	dst.delete();
		        
		        // una copia interrotta non è stata eseguita
		        return running;

		    } 
		    catch (IOException e) 
		    {
		        // An I/O failure returns false and leaves whatever was written in dst.
		        return false;
		    }
		    
		} 
	}
	
	/**
	 * Verifica se due path appartengono alla stessa radice tra quelle indicate
	 *
	 */
	public static class PathPrefixMatcher {
		
		/**
		 * Lista dei path utilizzabili per matching 
		 */
		String[] sortedPaths;
	
		
		/**
		 * The prefix must match character by character and end on a path boundary: "/mnt/sd"
		 * matches "/mnt/sd/x" and "/mnt/sd" itself but not "/mnt/sdcard". A prefix ending in the
		 * separator, such as "/", matches any path under it, and an empty prefix matches
		 * everything.
		 */
		private boolean isPrefixMatch(String prefix, String s) {
			char[] ap = prefix.toCharArray();
			char[] al = s.toCharArray();
			
			// la radice deve stare tutta nel path e finire dove finisce un suo elemento
			if (ap.length > al.length || (al.length > ap.length && ap.length > 0
					&& ap[ap.length - 1] != File.separatorChar && al[ap.length] != File.separatorChar))
				return false;
			
			int n = ap.length;
			
			for (int i = 0; i < n; i++)
			{
				if (ap[i] != al[i])
					return false;
			}
			
			return true;
		}
		
		public PathPrefixMatcher (String[] paths)
		{
			// The array is sorted in place, so the caller's array is reordered too.
			this.sortedPaths = paths;
			
			
			// Ordina i path per profondità decrescente:
			// prima quelli più "profondi" (più segmenti)
			Arrays.sort (sortedPaths, new Comparator() {
				private int compareDepth(String a, String b) {
					StringTokenizer ta = new StringTokenizer(a, File.separator);
					StringTokenizer tb = new StringTokenizer(b, File.separator);
					
					// Deeper paths sort first, and "/" has no segments so it sorts last;
					// Arrays.sort on objects is stable, so paths of equal depth keep their given
					// order.
					return (tb.countTokens() - ta.countTokens());
				}

				@Override
				public int compare(Object a, Object b) {
					return compareDepth((String)a, (String)b);
				}
			});
			
		}
		
		/**
		 * Cerca se uno dei path disponibili è prefisso
		 *  di entrambi i path passati
		 *  es. passati '/xx/yy' e '/xx/uu/zz'
		 * corrisponde se c'è un path "prefisso"
		 * tra quelli disponibili così composto '/xx'
		 * 
		 * @param pathA Il primo path
		 * @param pathB Il secondo path
		 * @return true se i due path hanno la stessa radice
		 * 
		 */
		public boolean sameRoot (String pathA, String pathB)
		{
			
			// Roots are ordered deepest first, so each path takes the most specific root that
			// contains it. With roots "/" and "/mnt/sdcard", the paths "/mnt/sdcard/a" and
			// "/data/b" get different roots and the result is false. Two paths under "/data" both
			// get "/", so the result is true. A path that no root matches gives false.
			String rootA = null;
			String rootB = null;
			
			for (String item : sortedPaths )
			{
				if (rootA == null)
					if (isPrefixMatch(item, pathA))
						rootA = item;
				
				if (rootB == null)
					if (isPrefixMatch(item, pathB))
						rootB = item;
			}
			
			return (rootA != null && rootB != null && rootA.equals(rootB));
		}
	}
	
	/**
	 * 
	 * Ritorna la lunghezza complessiva dello spazio su file consumato da una lista
	 * di directory
	 * 
	 * 
	 */
	public static class FolderSizer {
		
		private long totalBytes = 0;
		private int fileCount = 0;
		private int dirCount = 0;
		
		/**
		 * Directories are counted and descended into; anything else, including a missing path,
		 * counts as a file of File.length() bytes, which is 0 when the path does not exist.
		 */
		private void accumulate (File dir)
		{
			if (dir.isDirectory())
			{
				dirCount++;
				File[] files = dir.listFiles();
				if (files != null)
					for (File file: files)
					{
						accumulate (file);
					}
			}
			else {
				totalBytes += dir.length();
				fileCount++;
			}
		}
		
		public long getTotalBytes() {
			return totalBytes;
		}

		
		/**
		 * The counters are reset at each call, so totals cover only the latest sources; unreadable
		 * directories are counted but add no bytes.
		 */
		public void measure (ArrayList<String> sources)
		{
			totalBytes = 0;
			dirCount = 0;
			fileCount = 0;
			for (String s : sources)
			{
				File source = new File(s);
				accumulate(source);
			}
		}
	}
	
	/**
	 * Receives FileCopier's running copiedBytes after each chunk that does not finish the file.
	 */
	public static abstract class CopyListener {
		public abstract void onProgress(long copiedBytes);
	};
	
	
}
