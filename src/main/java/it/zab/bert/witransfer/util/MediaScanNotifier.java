/*
 * Collects received files and, on flush, sends one ACTION_MEDIA_SCANNER_SCAN_FILE broadcast per
 * file with its file Uri. It then clears the list and runs the optional callback. addFile and
 * addPath ignore null and return the notifier, so calls can be chained.
 */
package it.zab.bert.witransfer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class MediaScanNotifier {

	private ArrayList<File> pendingFiles;
	private Context context;
	private Runnable callback;
	
	public MediaScanNotifier(Context context) {
		pendingFiles = new ArrayList<File> ();
		this.context = context;
	}
	
	/**
	 * The callback runs even when nothing was pending, and a file added twice is broadcast twice.
	 */
	public MediaScanNotifier flush ()
	{
		for (File f : pendingFiles)
		{
			// notifica al sistema media la scansione del file ricevuto
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    Uri contentUri = Uri.fromFile(f);
		    mediaScanIntent.setData(contentUri);
		    this.context.sendBroadcast(mediaScanIntent);			
		}
		
		// svuota la lista
		pendingFiles.clear();
		
		// chiama il callback
		if (callback != null)
			callback.run();
		
		return this;
	}
	
	public MediaScanNotifier addFile (File f)
	{
		if (f != null)
			pendingFiles.add(f);
		return this;
	}
	
	public MediaScanNotifier addPath (String path)
	{
		if (path != null)
			pendingFiles.add(new File(path));
		return this;
	}
	
	public void setCallback (Runnable c)
	{
		callback = c;
	}
	
}
