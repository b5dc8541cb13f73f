/*
 * Asks the user whether to accept files offered by a sender, and passes the answer to the
 * receiving service bound in onCreate. The socketPos extra identifies the pending connection and
 * dimTot its total size. That size is checked against the usable space in the save folder; if the
 * files do not fit, only a refusal is offered. Accepting calls startReception, while refusing or
 * cancelling calls rejectReception, and each choice closes the screen; onDestroy unbinds the
 * service. When alerts are on, the ringer mode chooses between a sound and a vibration.
 */
package it.zab.bert.witransfer.servizi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import it.zab.bert.witransfer.ActivityPreferenze;
import it.zab.bert.witransfer.util.FileUtils;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;

public class ActivityMessaggioRicezione extends Activity {
    String senderName;
    /**
     * Set by ReceiverConnection once the bind completes and cleared on disconnect; the dialog
     * buttons call the service through it.
     */
    private ServizioRicezione receiverService;
    private ServiceConnection serviceConnection;
    /**
     * Guards onDestroy so unbindService runs only once for the bind made in onCreate.
     */
    private boolean bound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        this.senderName = i.getStringExtra("nome");
        // Defaults to -1 when the extra is missing; the buttons then skip the service call and
        // only close the screen.
        final int socketPos = i.getIntExtra("socketPos", -1);
        serviceConnection = new ReceiverConnection();
        Intent rIntent = new Intent(this, ServizioRicezione.class);
        bindService(rIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        long dimTot = i.getLongExtra("dimTot", -1);

        String percorso = PreferenceManager.getDefaultSharedPreferences(this).getString("PERCORSO_SALVATAGGIO", ActivityPreferenze.defaultSavePath(this));
        File dirSalvataggio = new File(percorso);
        // Creates the folder if it is missing, so getUsableSpace measures the real save folder.
        if (!dirSalvataggio.exists())
            dirSalvataggio.mkdirs();
        long spazioDisponibile = FileUtils.getUsableSpace(dirSalvataggio);

        // When dimTot is absent (-1) or zero, no dialog, sound or vibration happens.
        if (dimTot > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Refusing tells the sender "rifiuta" and closes.
            final DialogInterface.OnClickListener refuse = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (socketPos >= 0) receiverService.rejectReception(socketPos);
                    finish();
                }
            };
            // A size equal to the free space counts as too large: 400 MB to receive with 400 MB
            // usable shows only the OK button, which refuses.
            if (dimTot >= spazioDisponibile) {
                builder.setTitle(getString(R.string.spazio_insufficiente))
                        .setMessage(getString(R.string.da_ricevere) + " " + FileUtils.formatSize(dimTot) + "\n" +
                                getString(R.string.spazio_disponibile) + " " + FileUtils.formatSize(spazioDisponibile))
                        .setPositiveButton(getString(R.string.ok), refuse);
            } else {
                builder.setTitle(this.senderName + "\n" + getString(R.string.vuole_inviare_i_file))
                        .setMessage(getString(R.string.accettare))
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(getString(R.string.accetta), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (socketPos >= 0)
                                    receiverService.startReception(socketPos, senderName);
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.rifiuta), refuse);
            }
            // Back or a tap outside the question refuses, so the sender is not left waiting.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    refuse.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            builder.show();

            // AVVISI defaults to true when it has never been set.
            boolean avvisi = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("AVVISI", true);
            if (avvisi) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                int profile = audio.getRingerMode();
                if (profile == AudioManager.RINGER_MODE_NORMAL) {
                    // Playback errors are swallowed, so a missing or unplayable tone cannot stop
                    // the question from working.
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (notification != null) {
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (profile == AudioManager.RINGER_MODE_VIBRATE) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE); //vibrazione
                    // The pattern waits 0 ms, vibrates 350, pauses 200, vibrates 200, pauses 200
                    // and vibrates 500; repeat index -1 plays it once. Silent mode gets neither
                    // sound nor vibration.
                    long[] durations = {0, 350, 200, 200, 200, 500};
                    v.vibrate(durations, -1);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    class ReceiverConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder, which holds only when it runs
            // in this process.
            receiverService = ((ServizioRicezione.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            receiverService = null;
        }
    }
}
