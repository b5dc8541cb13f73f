/*
 * Shows a full-screen WebView that loads an HTML page from the app's assets, with the file name
 * taken from a string resource.
 */
package it.zab.bert.witransfer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import it.zab.bertolamidev.witransfer_free.R;

public class ActivityGuida extends Activity {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		 WebView webview = new WebView(this);
		 setContentView(webview);
		

		 webview.loadUrl("file:///android_asset/html/"+getString(R.string.guida_contenuto));
		
	
	}

}
