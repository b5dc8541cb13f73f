/*
 * Home-screen variant of the sending file browser: it picks the folder to open from the launching
 * intent's extras or the saved save-folder preference, and it removes Up navigation. It drives the
 * broadcast service only through startService commands: each onStart sends command 4. On destroy
 * it either keeps the service in the foreground with a notification, while the inherited receiving
 * flag is set, or sends command 1 and then stops the service.
 */
package it.zab.bert.witransfer.home;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import it.zab.bert.witransfer.ActivityFileManagerInvio;
import it.zab.bert.witransfer.ActivityPreferenze;
import it.zab.bert.witransfer.servizi.ServizioBroadcast;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;

public class ActivityFileManagerInvioHome extends ActivityFileManagerInvio {
    Notification notification = null;

    /**
     * Folder to open first, where null means the external storage root; it is set in onCreate from
     * the extras before the superclass runs.
     */
    private String currentPath = null;

    @Override
    public Intent getSupportParentActivityIntent() {
        return null;
    }

    @Override
    protected File getStartDir() {
        if (currentPath == null)
            return Environment.getExternalStorageDirectory();
        else
            return new File(currentPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        String percorso = i.getStringExtra("percorso");
        currentPath = i.getStringExtra("percorso_attuale");

        // Only a "salvataggio" request falls back to the stored save folder, and only when no
        // percorso_attuale was passed. For example, percorso=salvataggio with no current path
        // opens PERCORSO_SALVATAGGIO, or the default save path if that preference is unset.
        if (percorso != null && percorso.compareTo("salvataggio") == 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            if (currentPath == null) currentPath = preferences.getString("PERCORSO_SALVATAGGIO", ActivityPreferenze.defaultSavePath(this));
        }

        // Runs after currentPath is settled, so any getStartDir call made during the superclass
        // setup already sees it.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // While receiving, the service moves to the foreground under notification id 55 so it
        // keeps running after this screen closes; tapping the notification reopens this activity.
        if (receiving) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ricezione_attivata));
            Intent resultIntent = new Intent(this, ActivityFileManagerInvioHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(ActivityFileManagerInvioHome.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            resultIntent,
                            0
                    );
            builder.setContentIntent(resultPendingIntent);
            broadcastService.startForeground(55, builder.build());
        } else {
            // When not receiving, command 1 is sent to the broadcast service and the service is
            // then stopped.
            Intent intent = new Intent(this, ServizioBroadcast.class);
            intent.putExtra("servizio", 1);
            startService(intent);

            // interrompi il servizio di broadcast
            stopService(new Intent(this, ServizioBroadcast.class));
        }

        // forza la pulizia della memoria
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Command 4 is sent on every start, including returns from the background, not only on
        // first creation.
        Intent intent = new Intent(this, ServizioBroadcast.class);
        intent.putExtra("servizio", 4);
        startService(intent);
    }
}
