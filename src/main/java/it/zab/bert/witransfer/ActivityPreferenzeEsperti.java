/*
 * Shows the expert settings screen from an XML resource. Each port preference's summary always
 * shows its text: first the stored value, then each accepted edit.
 */
package it.zab.bert.witransfer;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import it.zab.bertolamidev.witransfer_free.R;

/**
 * Impostazioni avanzate: le porte TCP e UDP usate da ServizioBroadcast e ServizioInvio.
 * Il sommario di ogni porta mostra il valore salvato.
 */
public class ActivityPreferenzeEsperti extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferenze_esperti);
		for (String key : new String[] { "TCP_KEY_PORT", "UDP_KEY_PORT" }) {
			// Both keys must exist as EditTextPreference entries in the resource, or the cast or
			// the calls below fail.
			EditTextPreference port = (EditTextPreference) findPreference(key);
			port.setSummary(port.getText());
			port.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary(newValue.toString());
					// Returning true accepts the edit, so the stored value and the summary shown
					// stay in step.
					return true;
				}
			});
		}
	}
}
