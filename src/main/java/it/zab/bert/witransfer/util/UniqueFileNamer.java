/*
 * Maps a relative path to a File under basePath that does not exist yet, renaming only the first
 * path segment. When a collision forces a new name, the choice is remembered for that first
 * segment, so later paths under the same top folder follow the renamed folder. The map lives as
 * long as the instance, so its renames apply to every later call.
 */
package it.zab.bert.witransfer.util;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 
 * Questa classe fornisce un metodo
 * per costruire un nome nuovo a partire da uno
 * che risulta già usato nella cartella-base indicata
 * 
 * Il costruttore riceve la base path
 * 
 * poi tiene memoria
 * che nome era nella src dei file/directory
 * e il nome che alla fine si è ottenuto partire da lì
 * 
 */
public class UniqueFileNamer {

	
	/**
	 * Splits a path into its first segment, with a leading separator, and the rest:
	 * "/photos/sub/a.jpg" gives "/photos" and "/sub/a.jpg"; an empty path or "/" leaves "/" and
	 * "".
	 */
	private class PathParts {
		private String fullPath;
		private String firstSegment = File.separator;
		private String remainder = "";
		private StringTokenizer tokenizer;
		
		public PathParts (String path)
		{
			fullPath = path;
			tokenizer = new StringTokenizer(path, File.separator);
			if (tokenizer.countTokens() > 0)
			{
				firstSegment = File.separator + tokenizer.nextElement();
				StringBuilder sb = new StringBuilder ();
				while (tokenizer.hasMoreElements())
				{
					sb.append(File.separator + tokenizer.nextElement());
				}
				remainder = sb.toString();
			}
		}

		@Override
		public String toString() {
			return fullPath;
		}
		
		
	}
	
	private String basePath;
	/**
	 * Keyed by the original first segment and valued by the renamed one, for example "/photos" to
	 * "/photos 2".
	 */
	private HashMap<String, String> nameOverrides = new HashMap<String, String> ();
	
	public UniqueFileNamer(String basePath) {
		this.basePath = basePath;
	}
	
	/**
	 * 
	 * @param path Il path relativo rispetto a basePath
	 * @return Il file completo con nome modificato (o non)
	 * 
	 */
	public File uniqueFile (String path) {
        // estraggo il path del primo elemento e quello che resta
		PathParts parts = new PathParts(path);
		
		// nuovo path con il nome stabilito
		String newName;
		
        // cerco nelle override
        String newPathOverride = nameOverrides.get(parts.firstSegment);
        
        // se c'è lo uso
        if (newPathOverride != null)
        	newName = newPathOverride;
        else
        	newName = parts.firstSegment;
        
		// Only the full target file is checked, so a folder is renamed only once a file inside it
		// already exists; files placed before that stay under the original folder name.
		File targetFile = new File(basePath + newName + parts.remainder);
        
		// se questo file esiste già sul device
		if (targetFile.exists()) {
			
    		// Take base "/sdcard/in" with an existing "/sdcard/in/photos/a.jpg": "/photos" becomes
    		// "/photos 2", then "/photos 3" if that file also exists, until a free path is found,
    		// and that name is stored. A later path whose override also collides increments from
    		// the override, not the original.
    		do {
    			// incremento e creo il nuovo path
    			newName = FileUtils.incrementNumberedName(newName);
    			targetFile = new File(basePath + newName + parts.remainder);
    		} while(targetFile.exists());
    		
    		// memorizza il nuovo nome per il primo elemento
    		nameOverrides.put(parts.firstSegment, newName);
    	}
        
       return targetFile;     
	}
	
}
