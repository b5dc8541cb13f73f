/*
 * Shows a transfer's progress as a notification drawn from a custom layout. The constructor builds
 * the notification once and fills in the layout's icon, title and text. Each updateProgress call
 * then changes only the progress bar and reposts under the same id, so the shown entry is replaced
 * rather than duplicated.
 */
package it.zab.bert.witransfer.servizi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import it.zab.bertolamidev.witransfer_free.R;

public class ProgressNotification {

    private Context context;
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews remoteViews;
    private int notificationId;
    private String text;

    public ProgressNotification(Intent intent, Context context, int notificationId, int iconResource, String title, String text){
        this.context = context;
        this.notificationId = notificationId;
        this.text = text;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ongoing keeps the entry from being swiped away while the transfer runs; it is posted on
        // the fixed channel transfer_progress.
        notification = new NotificationCompat.Builder(context, "transfer_progress").setContentTitle(title).setOngoing(true).setSmallIcon(iconResource).build();
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.progress);
        remoteViews.setImageViewResource(R.id.imageViewNotif, iconResource);
        remoteViews.setTextViewText(R.id.textViewTitolo, title);
        remoteViews.setTextViewText(R.id.textViewTesto, text);
        notification.contentView = remoteViews;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Using notificationId as the request code keeps the PendingIntents of concurrent
        // transfers apart, so each tap delivers the intent of its own transfer.
        notification.contentIntent = PendingIntent.getActivity(context, notificationId, intent, 0);
    }

    public void updateProgress(int max, int progress) {
        // False gives a determinate bar: with max 200 and progress 50, the bar shows a quarter
        // full.
        notification.contentView.setProgressBar(R.id.progressBarNotifica, max, progress, false);
        notificationManager.notify(notificationId, notification);
    }
}
