/*
 * Receives incoming transfers over sockets handed in through addSocket. A client binds to get this
 * instance, which reads the save folder and the "dimTot" size in onBind. The client then calls
 * startReception to confirm and read a transfer on a new thread, or rejectReception to answer
 * "rifiuta". The instance fields socketIndex, senderName, savePath and totalSize pass each request
 * to its ReceptionTask. The task registers itself in the static receptions map, so start intents
 * with "op" 0, 1 or 2 and an "id" can pause, resume or cancel it, and it ends with a completed or
 * interrupted notification.
 */
package it.zab.bert.witransfer.servizi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import it.zab.bert.witransfer.ActivityPreferenze;
import it.zab.bert.witransfer.io.StreamReceiver;
import it.zab.bert.witransfer.io.StreamSender;
import it.zab.bert.witransfer.util.MediaScanNotifier;
import it.zab.bert.witransfer.util.UniqueFileNamer;
import it.zab.bert.witransfer.home.ActivityFileManagerInvioHome;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServizioRicezione extends Service {
    // lista dei socket con cui è istanziato
    private static ArrayList<Socket> sockets = new ArrayList<Socket>();
    /**
     * Count of ReceptionTask threads inside run(); when it reaches 0 the foreground state is
     * dropped.
     */
    private static volatile int activeReceptions = 0;
    /**
     * Starts at 1 and grows by 2, giving ids 3, 5, 7 and so on. Each id keys receptions,
     * identifies the notification and serves as the PendingIntent request code.
     */
    private static volatile int notificationCounter = 1;
    /**
     * Maps an id to its running task, filled once the file count has been read. The pause, resume
     * and cancel entry points look tasks up here.
     */
    private static ConcurrentHashMap<Integer, ReceptionTask> receptions = new ConcurrentHashMap<Integer, ReceptionTask>();
    /**
     * Returned by onBind so a bound client can call this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Byte total from the "dimTot" extra in onBind, -1 when absent; it is the progress target.
     */
    private long totalSize;
    /**
     * Folder from the "PERCORSO_SALVATAGGIO" preference or the app's default, set in onBind.
     * startReception builds a File from it, so binding must come first.
     */
    private String savePath;
    /**
     * Set by startReception just before its task starts; the task copies it at the start of run().
     */
    private String senderName;
    /**
     * Set by startReception; run() reads it from the service when fetching the socket.
     */
    private int socketIndex;


    /*
    * This ReceptionTask inner class manages reception operations on another thread
    **/
    class ReceptionTask implements Runnable {
        /**
         * Taken from the service's senderName when run() starts, so later startReception calls
         * leave this task's texts unchanged.
         */
        private String senderName;
        /**
         * Set at registration. Until then it is 0, which the notifications and the removal from
         * receptions use if an error comes first.
         */
        private int notificationId;
        /**
         * Assigned before the task enters receptions, so pause, resume and cancel find it set.
         */
        private StreamReceiver reader;
        /**
         * Cleared by cancel(); the receive loop stops before the next entry.
         */
        private boolean running = true;
        /**
         * Starts true and is cleared by cancel() or any caught I/O error; the finally block
         * chooses the notification from it.
         */
        private boolean completed = true;
        private boolean alertsEnabled;


        // Server USAGE

        /**
         * void pause(): mette in pausa la ricezione
         * void resume(): riprende la ricezione
         * void cancel(): cancella la ricezione
         */
        public synchronized void pause() {
            // The synchronized methods lock the task, so pause, resume and cancel never overlap
            // one another.
            reader.pause();
        }

        public synchronized void resume() {
            reader.resume();
        }

        /**
         * Marks the task stopped and failed, stops the reader and posts the interrupted
         * notification at once. run()'s finally block later posts again under the same id,
         * replacing it.
         */
        public synchronized void cancel() {
            running = false;
            completed = false;
            reader.cancel();
            showInterruptedNotification();
        }

        /**
         * Posts the success notification. Tapping it launches ActivityFileManagerInvioHome with
         * the MAIN action and the extra "percorso" set to "salvataggio". With alerts on, a normal
         * ringer adds sound and a vibrate ringer adds vibration.
         */
        private void showCompletedNotification() {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ServizioRicezione.this, getString(R.string.id_canale_notifiche))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ricezione_da) + ' ' + senderName + ' ' +
                    getString(R.string.completata));
            // building pending intent
            Intent targetIntent = new Intent("android.intent.action.MAIN");
            targetIntent.setClass(getApplicationContext(), ActivityFileManagerInvioHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServizioRicezione.this);
            stackBuilder.addParentStack(ActivityFileManagerInvioHome.class);
            targetIntent.putExtra("percorso", "salvataggio");
            stackBuilder.addNextIntent(targetIntent);
            // The request code is the current value of notificationCounter, not this task's own
            // id.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(ServizioRicezione.this, notificationCounter,
                    targetIntent, 0);
            builder.setContentIntent(resultPendingIntent);
            // setting flags
            Notification notification = builder.build();
            // |= keeps the builder's flags and adds removal on tap.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (alertsEnabled) {
                int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                    notification.defaults = Notification.DEFAULT_SOUND;
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            notificationManager.notify(notificationId, notification);
        }

        /**
         * Same layout as the completed notification but with the interrupted text; reached from
         * cancel() and from the finally block.
         */
        private void showInterruptedNotification() {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ServizioRicezione.this, getString(R.string.id_canale_notifiche))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ricezione_da) + ' ' + senderName + ' ' +
                    getString(R.string.interrotta));
            // building pending intent
            Intent targetIntent = new Intent("android.intent.action.MAIN");
            targetIntent.setClass(getApplicationContext(), ActivityFileManagerInvioHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServizioRicezione.this);
            stackBuilder.addParentStack(ActivityFileManagerInvioHome.class);
            targetIntent.putExtra("percorso", "salvataggio");
            stackBuilder.addNextIntent(targetIntent);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(ServizioRicezione.this, notificationCounter,
                    targetIntent, 0);
            builder.setContentIntent(resultPendingIntent);
            // setting flags
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (alertsEnabled) {
                int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                    notification.defaults = Notification.DEFAULT_SOUND;
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            notificationManager.notify(notificationId, notification);
        }

        @Override
        public void run() {
            activeReceptions++;
            this.senderName = ServizioRicezione.this.senderName;
            try {
                // Uses whatever socketIndex holds when run() reaches this line.
                Socket socket = sockets.get(socketIndex);
                // invio al server la conferma dell'inizio della ricezione
                StreamSender writer = new StreamSender(socket.getOutputStream());
                // Answers the sender's name and size with "conferma", which lets the sender go on
                // with the file count and the entries.
                writer.sendString("conferma");
                reader = new StreamReceiver(socket.getInputStream());

                // File count sent by the peer. Each entry that follows is a path string and a type
                // byte, plus the data when the type is 1.
                long numFile = reader.readLong();

                // creating another notifier with new ID
                notificationCounter = (notificationCounter + 2) % Integer.MAX_VALUE;
                // Registered only after the count arrives, so a failure before this point leaves
                // the task out of receptions.
                receptions.put(notificationCounter, this);
                ServiceNotifier notifier = new ServiceNotifier(ServizioRicezione.this, notificationCounter,
                        getString(R.string.ricezione_dati_da) + ' ' + senderName);
                // make sure notificationId is correct!
                notificationId = notificationCounter;
                // Progress runs against totalSize from onBind.
                reader.setProgressListener(notifier, totalSize);
                // Each incoming name goes through UniqueFileNamer for savePath before it is used.
                UniqueFileNamer fnamer = new UniqueFileNamer(savePath);
                MediaScanNotifier mscan = new MediaScanNotifier(ServizioRicezione.this);

                File file;
                String fileName;
                int tipoFile;
                // Ends after numFile entries or once cancel clears running. A count of 0 skips the
                // loop and still counts as completed.
                for (int i = 0; i < numFile && running; i++) {
                    fileName = reader.readString();
                    file = fnamer.uniqueFile(fileName);
                    // Rejects a name whose canonical path lies outside savePath; the IOException
                    // ends the task as interrupted.
                    if (!isInsideFolder(new File(savePath), file))
                        throw new IOException("Invalid file name: " + fileName);
                    // Any type byte other than 1 is treated as a directory, which is created if it
                    // does not exist.
                    tipoFile = reader.readByte();
                    if (tipoFile == 1) {
                        reader.receiveFile(file);
                    } else {
                        if (!file.exists())
                            file.mkdirs();
                    }
                    // Directories are passed to the media scan too, not only received files.
                    mscan.addFile(file);
                }
                // Reached only when the loop ends without an exception, so files from a failed
                // transfer are never flushed.
                mscan.flush();
                // After a cancel, running is false, so completed stays false.
                if (running) completed = true;
            } catch (SocketException e) {
                completed = false;
            } catch (SocketTimeoutException e) {
                stopForeground(true);
                completed = false;
            } catch (IOException e) {
                completed = false;
                e.printStackTrace();
            } finally {
                // The foreground state is dropped only when the last task ends, but stopSelf runs
                // on every exit.
                activeReceptions--;
                if (activeReceptions == 0)
                    stopForeground(true);
                // destroy service
                stopSelf();
                // show notification
                alertsEnabled = PreferenceManager.getDefaultSharedPreferences(ServizioRicezione.this)
                        .getBoolean("AVVISI", true);
                // alertsEnabled is refreshed from "AVVISI" first, defaulting to true.
                if (completed)
                    showCompletedNotification();
                else
                    showInterruptedNotification();
            }
            // Runs after the finally block, with the id set at registration or 0 if the task never
            // registered.
            receptions.remove(notificationId); // now notificationId has the correct value
        }
    }

    /**
     * Gives a bound client this service instance.
     */
    public class LocalBinder extends Binder {
        public ServizioRicezione getService() {
            return ServizioRicezione.this;
        }
    }


    // INTERFACCIA PER L'UTENTE

    /**
     * void addSocket(Socket sock): aggiunge un socket alla lista di socket con cui è istanziato
     * int indexOfSocket(Socket sock): ritorna l'indice del socket nella lista di socket
     * void startReception(int socketIndex, String senderName): inizia una ricezione con esso
     */


    public int indexOfSocket(Socket sock) {
        // Returns -1 when the socket was never added.
        return sockets.indexOf(sock);
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling folder that shares the prefix from matching.
        // Base /data/in gives prefix /data/in/, so /data/in/a.txt passes, /data/inbox/a.txt fails,
        // and /data/in/../x becomes /data/x and fails.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    public void pauseReception(int id) {
        ReceptionTask task = receptions.get(id);
        if (task != null)
            task.pause();
    }

    /**
     * Records the socket index and sender name for the new task, creates savePath if it does not
     * exist, and starts one new thread per call.
     */
    public void startReception(int socketIndex, String senderName) {
        this.socketIndex = socketIndex;
        this.senderName = senderName;
        File file = new File(savePath);
        if (!file.exists())
            file.mkdirs(); // creo le cartelle se non esistono
        ReceptionTask receptionTask = new ReceptionTask();
        Thread receptionThread = new Thread(receptionTask);
        receptionThread.start();
    }

    public void resumeReception(int id) {
        ReceptionTask task = receptions.get(id);
        if (task != null)
            task.resume();
    }

    public void addSocket(Socket sock) {
        sockets.add(sock);
    }

    public void cancelReception(int id) {
        ReceptionTask task = receptions.get(id);
        if (task != null)
            task.cancel();
    }

    /**
     * Answers the peer with "rifiuta" instead of "conferma"; no task is created, and an
     * IOException is only printed.
     */
    public void rejectReception(int socketIndex) {
        try {
            Socket socket = sockets.get(socketIndex);
            StreamSender writer = new StreamSender(socket.getOutputStream());
            writer.sendString("rifiuta");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Read on every bind, so a changed save-folder preference applies to the next reception.
        savePath = PreferenceManager.getDefaultSharedPreferences(ServizioRicezione.this)
                .getString("PERCORSO_SALVATAGGIO", ActivityPreferenze.defaultSavePath(ServizioRicezione.this));
        totalSize = intent.getLongExtra("dimTot", -1);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -150 marks a missing extra; a null intent from a sticky restart leaves both values
        // unchanged and does nothing.
        int serverCode = -150;
        int id = -150;
        if (intent != null) {
            serverCode = intent.getIntExtra("op", -150);
            id = intent.getIntExtra("id", -150);
        }
        // Only a non-negative id triggers a control op, and codes other than 0, 1 and 2 are
        // ignored.
        if (id >= 0) { // altrimenti l'operazione non è valida
            switch (serverCode) {
                case 0:
                    pauseReception(id);
                    break;
                case 1:
                    resumeReception(id);
                    break;
                case 2:
                    cancelReception(id);
                    break;
            }
        }
        return START_STICKY;
    }
}
