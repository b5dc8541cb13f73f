/*
 * Walks a directory tree depth-first and hands every entry below the given directory to a
 * FileVisitor, children before the directory that holds them. The starting directory itself is
 * never visited. A DirectoryListener, when set, is told each time a nested directory's contents
 * are done.
 */
package it.zab.bert.witransfer.util;

import java.io.File;
import java.io.FileFilter;

public class FileWalker {

	private DirectoryListener dl;
	private FileVisitor visitor;
	private boolean running = true;
	
	public interface FileVisitor {
		public void visit (File file);
	}
	
	public interface DirectoryListener {
		public void onDirectoryWalked ();
	}
	

	public void setVisitor (FileVisitor visitor) {
		this.visitor = visitor;
	}

	private void walkRecursive (File dir)
	{
		if (dir.isDirectory())
		{
			// Below the top level, entries whose name contains "DS_Store" are skipped; the
			// top-level listing in walk applies no filter.
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !(pathname.getName().contains("DS_Store"));
				}
			});
			// in caso sia una dir protetta arriva a null
			if (files != null) {
				// Loop di iterazione sulle sottocartelle;
				for (File sub : files) {
					if (running)
						walkRecursive (sub);
					else
						return;
				}
				
				// notifica che la directory corrente è stata percorsa
				if (dl != null)
					dl.onDirectoryWalked();
			}
		}
		
		// Runs for files and directories alike, after any children, so a directory is visited
		// after everything inside it.
		if (visitor != null)
			visitor.visit(dir);
		
	}
	

	public boolean walk (File dir)
	{
		running = true;
		// Returns false for null, a missing path, a plain file or an unreadable directory, and
		// true once the whole tree has been walked.
		if ((dir != null) && dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			// in caso sia una dir protetta arriva a null: non c'è niente da percorrere
			if (files == null)
				return false;
			for (File sub : files) {

				if (running)
					walkRecursive(sub);
				else
					return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	
	
	
}
