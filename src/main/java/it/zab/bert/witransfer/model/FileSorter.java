package it.zab.bert.witransfer.model;

import it.zab.bert.witransfer.model.FileTypeClassifier.FileItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Folders always come before files, and each group is ordered by comp.
 */
public class FileSorter {
	/**
	 * Ordina la lista mettendo prima le cartelle e poi i file, ciascun gruppo
	 * ordinato con il comparatore dato tramite Arrays.sort().
	 *
	 * This is a stable sort: it does not reorder equal elements.
	 * @param list
	 * @param comp
	 */
    public static void sort(ArrayList<FileItem> list, Comparator<FileItem> comp)
    {
    	ArrayList<FileItem> files = new ArrayList<FileItem>();
    	ArrayList<FileItem> folders = new ArrayList<FileItem>();
    	
		for ( int j = 0; j < list.size(); j++ )
		{
			// Anything that is not a regular file, including a path that no longer exists, goes
			// into the folders group.
			if ( list.get(j).file.isFile() )
			{
				files.add(list.get(j));
			}
			else
			{
				folders.add(list.get(j));
			}
		}

		FileItem[] foldersArray = new FileItem[folders.size()];			
		for ( int i = 0; i < foldersArray.length; i++ )
		{
			foldersArray[i] = folders.get(i);
		}
		
		Arrays.sort(foldersArray, comp);

		FileItem[] filesArray = new FileItem[files.size()];			
		for ( int i = 0; i < filesArray.length; i++ )
		{
			filesArray[i] = files.get(i);
		}

		Arrays.sort(filesArray, comp);
		
		// concateno le liste
		int f = 0;
		int p = 0;
		// Example: 2 folders and 3 files give folders at indices 0-1 and files at 2-4. The list
		// size equals both arrays combined, so neither index overruns.
		for (int i = 0; i < list.size(); i++) 
		{
			if ( i < foldersArray.length )
			{
				list.set(i, foldersArray[f]);
				f++;
			}
			else
			{
				list.set(i, filesArray[p]);
				p++;
			}
		}
    }
}
