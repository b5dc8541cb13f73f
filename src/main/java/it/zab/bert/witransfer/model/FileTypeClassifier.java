/*
 * Classifies files by extension through a map that the constructor fills once with lowercase keys
 * for images, videos and apk. Each is-method gets the extension from FileUtils, looks it up, and
 * tests for one type. An extension missing from the map, or mapped to a different type, gives
 * false. FileItem pairs a File with its type, its icon and two selection flags.
 */
package it.zab.bert.witransfer.model;

import android.graphics.drawable.Drawable;

import it.zab.bert.witransfer.util.FileUtils;

import java.io.File;
import java.util.HashMap;

public class FileTypeClassifier {	
	public enum FileType {
		immagine, video, apk, altro
	}
	
	public static class FileItem {
		public File file;
		public FileType type;
		public boolean selected = false;
		public Drawable icon = null;
		public boolean checked;

		public FileItem(File f, FileType t, Drawable d) {
			file = f;
			type = t;
			icon = d;
			checked = false;
		}
	};
	
	/**
	 * The lookup is an exact, case-sensitive HashMap match on the extension string returned by the
	 * helper.
	 */
	HashMap<String, FileType> extensionTypes = new HashMap<String, FileType>();
	
	public FileTypeClassifier() {
		extensionTypes.put("jpg", FileType.immagine);
		extensionTypes.put("jpeg", FileType.immagine);
		extensionTypes.put("png", FileType.immagine);
		extensionTypes.put("gif", FileType.immagine);
		extensionTypes.put("bmp", FileType.immagine);
		
		extensionTypes.put("m4v", FileType.video);
		extensionTypes.put("mp4", FileType.video);
		
		extensionTypes.put("apk", FileType.apk);
	}
	
	/**
	 * Example: an extension of "png" maps to immagine, so this returns true; "mp4" maps to video,
	 * so this returns false.
	 */
	public boolean isImage(File file) {
		String extension = FileUtils.getExtension(file);
		FileType type = extensionTypes.get(extension);
		if ( type != null )
		{
			if ( type == FileType.immagine )
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isVideo(File file) {
		String extension = FileUtils.getExtension(file);
		FileType type = extensionTypes.get(extension);
		if ( type != null )
		{
			if ( type == FileType.video )
			{
				return true;
			}
		}

		return false;
	}
	
	public boolean isApk(File file) {
		String extension = FileUtils.getExtension(file);
		FileType type = extensionTypes.get(extension);
		if ( type != null )
		{
			if ( type == FileType.apk )
			{
				return true;
			}
		}
		
		return false;
	}
}
