/*
 * Settings screen built from the preferenze XML. It keeps the summaries for the display name, save
 * folder and timer in step with the stored values, and routes clicks to the folder browser, the
 * advanced settings screen, a broadcast service and an about dialog. Summaries are filled in
 * onCreate, and the save-folder summary is refreshed in onResume. While the screen is in front,
 * onSharedPreferenceChanged updates them, because that listener is registered in onResume and
 * removed in onPause. defaultSavePath is also used by the folder browser as the fallback when
 * PERCORSO_SALVATAGGIO is unset.
 */
package it.zab.bert.witransfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import it.zab.bert.witransfer.home.ActivityFileManagerSalvaHome;
import it.zab.bert.witransfer.servizi.ServizioBroadcast;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;

public class ActivityPreferenze extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener {
	

	/**
	 * Kept as a field so onResume can refresh its summary after the folder browser changes the
	 * path.
	 */
	private Preference percorsoSalvatagio;
	private PackageInfo packageInfo;
	
	/**
	 * Returns null, after printing the stack trace, when the package manager does not know this
	 * package name.
	 */
	private PackageInfo getPackageInfoSafely() {
	    PackageInfo i = null;
	    try {
	      i = getPackageManager().getPackageInfo(getPackageName(),
	          PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	      e.printStackTrace();
	    }
	    return i;
	  }
	
	/**
	 * Builds '<external storage root>/<app_name_base> <nome_dir_salvataggio>' from string
	 * resources. Nothing is created on disk here.
	 */
	public static String defaultSavePath(Context instance) {
		String newPDirSalvataggio = File.separator + instance.getString(R.string.app_name_base)+ " " + instance.getString(R.string.nome_dir_salvataggio);
		newPDirSalvataggio = Environment.getExternalStorageDirectory().toString()
				+ newPDirSalvataggio;
		
		return newPDirSalvataggio;
	}
	

     @SuppressWarnings("deprecation")
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         packageInfo = getPackageInfoSafely();

         addPreferencesFromResource(R.xml.preferenze);
         

         SharedPreferences sPref = getPreferenceScreen().getSharedPreferences();
         
         EditTextPreference nomeVisualizzatoP = (EditTextPreference) findPreference("NOME_VISUALIZZATO");
         
         // The summary shows the stored display name, or the app name when none is stored.
         nomeVisualizzatoP.setSummary(sPref.getString("NOME_VISUALIZZATO", getString(R.string.app_name)));
         
         

         
         percorsoSalvatagio = findPreference("PERCORSO_SALVATAGGIO");
         
         percorsoSalvatagio.setSummary(sPref.getString("PERCORSO_SALVATAGGIO", defaultSavePath(ActivityPreferenze.this)));
         
         
         percorsoSalvatagio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				

				// Opens the folder browser at the currently saved folder. The browser writes a new
				// choice straight into the shared preferences, and onResume picks it up on return.
				Intent i = new Intent(ActivityPreferenze.this, ActivityFileManagerSalvaHome.class);
				
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActivityPreferenze.this);
				String percorsoSalvataggio = sharedPref.getString("PERCORSO_SALVATAGGIO", defaultSavePath(ActivityPreferenze.this));
				
				
				i.putExtra("percorso", percorsoSalvataggio);
				
				ActivityPreferenze.this.startActivity(i);
				
				
				
				// Returning false marks the click as not handled here, so default preference
				// handling still runs.
				return false;
			}
		});
         
         final ListPreference timer = (ListPreference) findPreference("TIMER");
         
         
         String currentTimer = timer.getValue();
         
         
         
         
         // The summary is a fixed label followed by the raw stored value.
         timer.setSummary(getString(R.string.sommario_visibility_time)+" "+currentTimer);
         
         timer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				timer.setSummary(getString(R.string.sommario_visibility_time)+" "+newValue);
				
				// Returning true accepts the new value so it is stored. The summary shows newValue
				// exactly as received.
				return true;
			}
		});
         
         
         Preference avanzate = findPreference("AVANZATE");
         
        
         
         
         
         avanzate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ActivityPreferenze.this, ActivityPreferenzeEsperti.class);
				ActivityPreferenze.this.startActivity(i);
				return false;
			}
		});
         
         Preference reti = findPreference("RETI");
         
         
         
         
         reti.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Sends one start request to ServizioBroadcast carrying servizio=1, then
				// immediately asks the service to stop. The WIFI entry below does the same.
				Intent i = new Intent(ActivityPreferenze.this, ServizioBroadcast.class);
				i.putExtra("servizio", 1);
				
				startService(i);
				stopService(new Intent(ActivityPreferenze.this, ServizioBroadcast.class));
				return false;
			}
		});
         
         Preference wifi = findPreference("WIFI");
         
         wifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent i = new Intent(ActivityPreferenze.this, ServizioBroadcast.class);
				i.putExtra("servizio", 1);
				
				startService(i);
				stopService(new Intent(ActivityPreferenze.this, ServizioBroadcast.class));
				return false;
			}
		});
         
          Preference infoP = findPreference("INFO");
         
          infoP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              
             @Override
             public boolean onPreferenceClick(Preference arg0) {
                 // The dialog is built on each click from the packageInfo read in onCreate.
                 AboutDialogFactory.createAboutDialog(ActivityPreferenze.this, packageInfo).show();
                 return false;
             }
         });
          
          infoP.setTitle(getString(R.string.app_name));
          // The version summary comes from the same packageInfo.
          infoP.setSummary(getString(R.string.version)+" "+packageInfo.versionName);
    }
	
	/**
	 * Builds the about dialog: a TextView whose web and mail spans are made into links by Linkify,
	 * placed in a cancelable dialog titled with the app name and version.
	 */
	public static class AboutDialogFactory {
		public  static AlertDialog createAboutDialog(Context context, PackageInfo packageInfo)
		{
			TextView sText = new TextView(context);
			
			
			SpannableString site = new SpannableString("\n\nwww.devsite.example\n\n");
			SpannableString mail = new SpannableString("\n\ninfo@devsite.example\n\n");


			Linkify.addLinks(site, Linkify.WEB_URLS);
			Linkify.addLinks(mail, Linkify.EMAIL_ADDRESSES);
			
			// On API level 10 (GINGERBREAD_MR1) and below, the text colour is set to white; newer
			// levels keep the default colour.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				sText.setTextColor(Color.WHITE);
			}
			
			sText.append(context.getString(R.string.more_information_at));
			
			sText.append(site);
			sText.append(context.getString(R.string.for_clarification));
			sText.append(mail);
			
			// Without this movement method the linkified spans would show but not respond to taps.
			sText.setMovementMethod(LinkMovementMethod.getInstance());
			sText.append(context.getString(R.string.aggiornamenti));
			

			sText.setPadding(10, 10, 10, 10);
			return new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.app_name)+" V "+packageInfo.versionName)
					.setCancelable(true).setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("Ok", null).setView(sText).create();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
           super.onPause();

           // Unregistered here, so changes made while another screen is in front do not reach this
           // listener. onResume makes up for this by rereading the save folder.
           getPreferenceScreen().getSharedPreferences()
                  .unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
           super.onResume();

           getPreferenceScreen().getSharedPreferences()
                  .registerOnSharedPreferenceChangeListener(this);
           
           if (percorsoSalvatagio != null) {
        	   
           // Refreshes the save-folder summary, which the folder browser may have changed while
           // this screen was paused.
           percorsoSalvatagio.setSummary(getPreferenceScreen().getSharedPreferences().getString("PERCORSO_SALVATAGGIO", defaultSavePath(ActivityPreferenze.this)));
           }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
           String key) {

           // findPreference returns null for keys not on this screen, and instanceof fails on
           // null, so such keys are ignored. A ListPreference such as TIMER matches neither branch
           // and keeps the summary set by its own change listener.
           Preference preference = findPreference(key);

           if (preference instanceof EditTextPreference) {
                  EditTextPreference etp = (EditTextPreference) preference;
                  // Text preferences show their new text as the summary.
                  preference.setSummary(etp.getText());
           } else if (preference instanceof PreferenceScreen) {
        	   
        	  
        	   // A PreferenceScreen entry reads its value as a string, with the default save path
        	   // as fallback.
        	   preference.setSummary(sharedPreferences.getString(key, defaultSavePath(ActivityPreferenze.this)));

           }
    }
	
	

}
