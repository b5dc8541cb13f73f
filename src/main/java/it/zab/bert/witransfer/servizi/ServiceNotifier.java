/*
 * Keeps a transfer service in the foreground and reports its progress in one notification. The
 * constructor only picks the icon and title, and nothing is posted before the first updateProgress
 * call. That call starts the service in the foreground and creates a ProgressNotification under
 * the same id. Later updates then replace that first notification with the progress layout, and
 * both share the stop intent that carries the id.
 */
package it.zab.bert.witransfer.servizi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import it.zab.bertolamidev.witransfer_free.R;

public class ServiceNotifier {

            private Notification notification = null;

            private Service service;
            private int iconRes;
            private String title;
            private String subText;
            private int notificationId;
            /**
             * Null until the first updateProgress call; once set, it shows that startForeground
             * has already run, so it runs once per notifier.
             */
            private ProgressNotification progressNotification;

    public ServiceNotifier(Service service, int id, String subtitle) {
                this.service = service;
                subText = " ";
                notificationId = id;
                // Receiving services get the download icon and every other service gets the upload
                // icon. The title is built the same way in both branches: subtitle, a space, then
                // the in_corso string.
                if (service instanceof ServizioRicezione) {
                    iconRes = R.mipmap.ic_download;
                    title = subtitle + " " + service.getString(R.string.in_corso);
                } else {
                    iconRes = R.mipmap.ic_upload;
                    title = subtitle + " " + service.getString(R.string.in_corso);
                }
            }

    public void updateProgress(int max, int progress) {
                if(progressNotification == null) {
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, service.getString(R.string.id_canale_notifiche))
                                    .setSmallIcon(iconRes)
                                    .setContentTitle(title)
                                    .setContentText(subText);
                            /*Servizio in foreground: crea Intent per fermare il trasferimento*/
                            Intent stoptransfer = new Intent(service, ActivityStopTransfer.class);
                            // The extra holds the same id used for startForeground and for the
                            // progress notification.
                            stoptransfer.putExtra("id", notificationId);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
                            stackBuilder.addParentStack(ActivityStopTransfer.class);
                            stackBuilder.addNextIntent(stoptransfer);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(service, notificationId, stoptransfer, 0);
                            notificationBuilder.setContentIntent(resultPendingIntent);
                            // Both this call and ProgressNotification use notificationId, so the
                            // progress notify replaces this plain notification instead of adding a
                            // second one.
                            service.startForeground(notificationId, notificationBuilder.build());
                    progressNotification = new ProgressNotification(stoptransfer, service, notificationId, iconRes, title, subText);}
                // Every call, the first included, reposts the progress bar with the given max and
                // progress.
                progressNotification.updateProgress(max, progress);
    }}
