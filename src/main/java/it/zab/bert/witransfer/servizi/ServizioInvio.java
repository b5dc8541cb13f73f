/*
 * Runs outgoing transfers as a started service. Each start intent without a non-negative "op"
 * spawns a thread running a SendTask. Intents with "op" 0, 1 or 2 pause, resume or cancel the task
 * registered under "id". A SendTask connects to the receiver, sends the display name and total
 * byte size, and waits for a reply string. Only on "conferma" does it register itself in the
 * static sends map and stream the index and file contents. The static activeSends count decides
 * when the service stops, and each task ends by posting a completed or interrupted notification.
 */
package it.zab.bert.witransfer.servizi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Gravity;
import android.widget.Toast;

import it.zab.bert.witransfer.ActivityFileManagerInvio;
import it.zab.bert.witransfer.io.StreamReceiver;
import it.zab.bert.witransfer.io.StreamSender;
import it.zab.bert.witransfer.util.FileTreeIndex;
import it.zab.bert.witransfer.home.ActivityFileManagerInvioHome;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServizioInvio extends Service {

    /**
     * Number of SendTask threads currently inside run(); the thread that brings it back to 0 stops
     * the service.
     */
    private static volatile int activeSends = 0;
    /**
     * Last id handed out: it is the key in sends, the notification id and the PendingIntent
     * request code. Starting from 0 it yields 2, 4, 6 and so on.
     */
    private static volatile int requestCounter;
    /**
     * Maps an id to its confirmed task, so pauseTransfer, resumeTransfer and cancelTransfer can
     * reach it from the service thread while run() works on its own thread.
     */
    private static ConcurrentHashMap<Integer, SendTask> sends = new ConcurrentHashMap<Integer, SendTask>();


    /*
    * This SendTask inner class manages sending operations on another thread
    **/
    class SendTask implements Runnable {
        /**
         * Copied from requestCounter at confirmation. It stays 0 when the receiver never answers
         * "conferma", so the final notification and the removal from sends then use id 0.
         */
        int notificationId;
        /**
         * Receiver's display name from the "nomeDest" extra, shown in every notification text.
         */
        String destName;
        /**
         * Start intent; run() reads the "ip", "nomeDest", "da_inviare" and "percorsiAttuali"
         * extras from it.
         */
        Intent intent;
        /**
         * Created once the socket is connected; pause, resume and cancel delegate to it.
         */
        private StreamSender writer;
        /**
         * Cleared by cancel() from another thread and checked by the send loop before each entry,
         * hence volatile.
         */
        private volatile boolean running = true;
        /**
         * Starts false. Only a send that the receiver confirmed and that ran to its end without a
         * cancel sets it true. The finally block shows the completed or interrupted notification
         * based on it.
         */
        private boolean accepted = false;
        /**
         * Read from the "AVVISI" preference only in run()'s finally block. A notification posted
         * earlier by cancel() therefore sees false and adds no sound or vibration.
         */
        private boolean alertsEnabled;

        public SendTask(Intent intent) {
            this.intent = intent;
        }

        /**
         * Posts the success notification under notificationId; tapping it opens
         * ActivityFileManagerInvioHome. With alerts on, a normal ringer adds the default sound and
         * a vibrate ringer the default vibration, while silent mode adds neither.
         */
        private void showCompletedNotification() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ServizioInvio.this, getString(R.string.id_canale_notifiche))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.invio_a) + ' ' + destName + ' ' +
                    getString(R.string.completato));
            // building pending intent
            Intent intent = new Intent(ServizioInvio.this, ActivityFileManagerInvioHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServizioInvio.this);

            stackBuilder.addParentStack(ActivityFileManagerInvioHome.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(ServizioInvio.this, requestCounter,
                    intent, 0);
            builder.setContentIntent(resultPendingIntent);
            // setting flags
            Notification notification = builder.build();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (alertsEnabled) {
                int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                    notification.defaults = Notification.DEFAULT_SOUND;
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
        }

        /**
         * Same as showCompletedNotification but with the interrupted text. It is called from
         * cancel() and from run()'s finally block with the same notificationId, so the later post
         * replaces the earlier one.
         */
        private void showInterruptedNotification() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ServizioInvio.this, getString(R.string.id_canale_notifiche))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.invio_a) + ' ' + destName + ' ' +
                    getString(R.string.interrotto));
            // building pending intent
            Intent intent = new Intent(ServizioInvio.this, ActivityFileManagerInvioHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServizioInvio.this);

            stackBuilder.addParentStack(ActivityFileManagerInvioHome.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(ServizioInvio.this, requestCounter,
                    intent, 0);
            builder.setContentIntent(resultPendingIntent);
            // setting flags
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (alertsEnabled) {
                int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                    notification.defaults = Notification.DEFAULT_SOUND;
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
        }

        /**
         * Reachable only through sends, which holds a task only after writer has been assigned, so
         * writer is set whenever this runs.
         */
        public void pause() {
            writer.pause();
        }

        public void resume() {
            writer.resume();
        }

        /**
         * Clears running so the loop in run() closes the socket at its next entry. It also marks
         * the send as not accepted, so the finally block reports it interrupted too, then stops
         * the writer.
         */
        public void cancel() {
            running = false;
            accepted = false;
            writer.cancel();
            showInterruptedNotification();
        }

        /**
         * Wire order: the display name, the total size as a long, then a reply string is read.
         * After "conferma" come the file count as a long and, for each entry, its relative path
         * plus byte 0 for a directory, or byte 1 followed by the file's data. A reply of
         * "rifiuta", null or anything else ends the task with accepted false.
         */
        @Override
        public void run() {
            activeSends++;
            Socket socket = null;
            String ip = intent.getStringExtra("ip");

            // custom name
            String myName;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServizioInvio.this);
            // Falls back to the app name when no display name has been set.
            myName = prefs.getString("NOME_VISUALIZZATO", getString(R.string.app_name));

            // The port is stored as a string preference, with 2181 used when it is absent. A
            // non-numeric value throws NumberFormatException here, before the try block.
            int tcpPort = Integer.parseInt(prefs.getString("TCP_KEY_PORT", "2181"));

            destName = intent.getStringExtra("nomeDest");

            try {
                socket = new Socket();
                // The selected paths and their current locations are combined into a FileTreeIndex
                // before the connection opens.
                ArrayList<String> fileDaInviare = intent.getStringArrayListExtra("da_inviare");
                ArrayList<String> percorsiAttuali = intent.getStringArrayListExtra("percorsiAttuali");

                // creo l'indice
                FileTreeIndex indice = new FileTreeIndex(fileDaInviare, percorsiAttuali);

                // apro la connessione
                socket.connect(new InetSocketAddress(ip, tcpPort), 120000);
                // The connect above waits up to 120000 ms; when that expires it throws
                // SocketTimeoutException, which leads to the toast below.
                OutputStream os = socket.getOutputStream();
                writer = new StreamSender(os);

                // The receiver gets the sender's name and total byte size before it decides to
                // accept.
                writer.sendString(myName);
                long totalSize = indice.getTotalSize();
                writer.writeLong(totalSize);

                StreamReceiver reader = new StreamReceiver(socket.getInputStream());
                // Blocks until the receiver answers.
                String rispostaAvviaInvio = reader.readString();

                if (rispostaAvviaInvio != null) {
                    if (rispostaAvviaInvio.compareTo("conferma") == 0) {
                        // register the task under a new id
                        requestCounter = (requestCounter + 2) % Integer.MAX_VALUE;
                        // Registration happens only after acceptance, so rejected or failed sends
                        // never appear in sends.
                        sends.put(requestCounter, this);
                        // Copied now because another task may advance requestCounter before this
                        // one finishes.
                        notificationId = requestCounter;

                        // creo il notifier
                        ServiceNotifier notifier =
                                new ServiceNotifier(ServizioInvio.this, requestCounter,
                                        getString(R.string.invio_dati_a) + " " + destName);
                        // Progress is reported against the index's total size.
                        writer.setProgressListener(notifier, totalSize);
                        // codice per l'invio dell'indice
                        writer.writeLong(indice.getFileCount());
                        // codice per l'invio dei dati
                        for (FileTreeIndex.FileEntry e : indice.getEntries()) {
                            // running is checked once per entry, before that entry's path is sent.
                            if (!running) {
                                socket.close();
                                break;
                            }
                            writer.sendString(e.relativePath);
                            // A directory is sent as its path plus byte 0 with no data; the
                            // receiving side creates it.
                            if (e.file.isDirectory()) {
                                writer.writeByte(0);
                            } else {
                                writer.writeByte(1);
                                writer.sendFile(e.file);
                            }
                        }
                        socket.close();
                        os.close();

                        // accepted becomes true only when no cancel has cleared running during the
                        // loop.
                        stopForeground(true);
                        if (running) accepted = true;
                    } else if (rispostaAvviaInvio.compareTo("rifiuta") == 0) {
                        // A refusal is reported with the interrupted notification.
                        accepted = false;
                    }
                }
            } catch (SocketException e) {
                // Connection errors drop the foreground state and mark the send interrupted.
                stopForeground(true);
                accepted = false;
            } catch (SocketTimeoutException e) {
                accepted = false;
                // A Toast must be shown from a thread with a Looper, so it is posted to the main
                // handler rather than shown from this worker thread.
                ActivityFileManagerInvio.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(ServizioInvio.this, getString(R.string.connessione_interrotta),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.NO_GRAVITY, 0, 0);
                        toast.show();
                    }
                });
            } catch (UnknownHostException e) {
                accepted = false;
                e.printStackTrace();
            } catch (IOException e) {
                accepted = false;
                e.printStackTrace();
            } finally {
                // Closes the socket on every path; an IOException from this close is ignored
                // because the outcome is already decided.
                if (socket != null) try {
                    socket.close();
                } catch (IOException e) {
                }
                // A thread that ends while others still run keeps the service alive; only the last
                // one stops it.
                activeSends--;
                if (activeSends == 0) { // se non ci sono altri invii
                    stopForeground(true);
                    stopSelf();
                }
                // show notification
                alertsEnabled = PreferenceManager.getDefaultSharedPreferences(ServizioInvio.this)
                        .getBoolean("AVVISI", true);
                // Completed only for a confirmed send that reached the end without a cancel.
                // alertsEnabled was just read, defaulting to true.
                if (accepted) showCompletedNotification();
                else showInterruptedNotification();
            }
            // remove task from list
            sends.remove(notificationId);
        }
    }

    // USAGE

    /**
     * void pauseTransfer(int id): mette in pausa l'invio con identificativo id
     * void resumeTransfer(int id): riprende l'invio con identificativo id
     * void cancelTransfer(int id): cancella l'invio con identificativo id
     */

    public void pauseTransfer(int id) {
        // Unknown or already finished ids find no task and are ignored; the resume and cancel
        // methods below follow the same rule.
        SendTask task = sends.get(id);
        if (task != null)
            task.pause();
    }

    public void resumeTransfer(int id) {
        SendTask task = sends.get(id);
        if (task != null)
            task.resume();
    }

    public void cancelTransfer(int id) {
        SendTask task = sends.get(id);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Binding is not offered; clients drive this service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which starts nothing.
        if (intent == null)
            return START_STICKY;
        // -150 is the value used for a missing "op" extra; any negative value starts a new send
        // with this intent.
        int code = intent.getIntExtra("op", -150);
        if (code >= 0) {
            // server request code
            int id = intent.getIntExtra("id", -150);
            // Codes other than 0, 1 and 2 fall through and do nothing.
            switch (code) {
                case 0:
                    pauseTransfer(id);
                    break;
                case 1:
                    resumeTransfer(id);
                    break;
                case 2:
                    cancelTransfer(id);
                    break;
            }
        } else {
            // Each send gets its own new thread, so several sends can run at once.
            Thread sendThread = new Thread(new SendTask(intent));
            sendThread.start();
        }
        // START_STICKY asks the system to restart the service after it is killed; that restart
        // delivers a null intent, which is handled above.
        return START_STICKY;
    }
}
