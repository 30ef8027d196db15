/*
 * Builds one notification for a given message and offers several ways to show it. It can post it
 * under fixed ids, queue it as a pending message counted in SessionPrefs, or send a local
 * broadcast to the visible UI. The constructor creates the channel on Android 8 and later and
 * fills the builder with a title, the text and a tap intent. That intent's back stack is built
 * from MainActivity's declared parents, with Tryptique on top. Every other method reuses that
 * builder and message, and callers can adjust the builder through getBuilder or
 * alertIfLocalizationOff before posting.
 */
package fr.dorriria.amomdrive.cloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import fr.dorriria.amomdrive.Application;
import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.Tryptique;

import java.util.ArrayList;

/**
 * Driving notification handling.
 * Creates, updates and raises notifications in the notifications bar.
 */
public class DrivingNotifier {
    private Context context;
    private NotificationCompat.Builder notificationBuilder;
    private SessionPrefs store;
    private String message;

    /**
     * Auto-cancel is always set. Sound, vibration, high priority, a blue light (300 ms on, 100 ms
     * off) and public visibility are added only while LocalizationService reports no tracking.
     * Call it before posting, since the settings only affect later builds.
     */
    public void alertIfLocalizationOff() {
        notificationBuilder.setAutoCancel(true);
        if (!LocalizationService.isTracking()) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setLights(Color.BLUE, 300, 100);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
    }

    public NotificationCompat.Builder getBuilder() {
        return notificationBuilder;
    }

    public DrivingNotifier(Context c, String contentText) {
        context = c;
        store = new SessionPrefs(context);
        message = contentText;
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, and the id "c" must match the one passed to the builder
        // below. Creating a channel whose id already exists is accepted by the system, so this can
        // run on every construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("c", "d", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            mNM.createNotificationChannel(channel);
        }
        notificationBuilder = new NotificationCompat.Builder(context, "c");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        Intent intent = new Intent(context, Tryptique.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Request code 0 with FLAG_UPDATE_CURRENT means each construction updates the same
        // PendingIntent rather than adding another.
        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * Posts under id 3, so a new post replaces the earlier notification with that id instead of
     * stacking beside it.
     */
    public void postNotification() {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(3, notificationBuilder.build());
    }

    /**
     * Any message other than the "detected" string is queued and the count is raised before the
     * text is chosen. One pending message is shown as is, several are summed up as a count, and
     * none means nothing is posted. It posts only while the app is in the background.
     */
    public void recordDetection() {
        int nbrNotifEn = store.getNbrNotifAttente();

        if (!(message.equalsIgnoreCase(context.getResources().getString(R.string.detected)))) {
            nbrNotifEn++;
            ArrayList<String> notifsEn = store.getNotifEnAttente();
            notifsEn.add(message);
            store.setNbrNotifAttente(nbrNotifEn);
            store.setNotifEnAttente(notifsEn);
        }
        String contenu;
        if (nbrNotifEn ==1) {
            // The "detected" text is not queued, so the one pending message is shown instead.
            contenu=message.equalsIgnoreCase(context.getResources().getString(R.string.detected)) ? store.getNotifEnAttente().get(0) : message;
        }
        else if (nbrNotifEn==0) {
            return;
        }
        else contenu = context.getApplicationContext().getResources().getString(R.string.notifCompte1)+" "+nbrNotifEn+" "+context.getApplicationContext().getResources().getString(R.string.notifCompte2);
        if (!Application.isInForeground()) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contenu));
            postNotification();
        }
    }

    /**
     * Sends the message on the local "GPSLocationUpdates" action with status DisplayNotif, and
     * only while the app is in the foreground. Receivers must register for that action within the
     * same process.
     */
    public void broadcastNotification() {
        if (Application.isInForeground()) {
            Intent pushNotification = new Intent("GPSLocationUpdates");
            pushNotification.putExtra("Status", "DisplayNotif");
            pushNotification.putExtra("Message", message);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
        }
    }

    /**
     * Same broadcast as broadcastNotification but with status DisplayOpenLoc, so the receiver can
     * tell the two cases apart.
     */
    public void broadcastOpenLocation() {
        if (Application.isInForeground()) {
            Intent pushNotification = new Intent("GPSLocationUpdates");
            pushNotification.putExtra("Status", "DisplayOpenLoc");
            pushNotification.putExtra("Message", message);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
        }
    }

    /**
     * Uses its own fixed id, so this notification and the one posted under id 3 do not replace
     * each other.
     */
    public void postStatusNotification() {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(367498098, notificationBuilder.build());
    }

    /**
     * Removes every notification this app has posted, including those under both fixed ids.
     */
    static public void cancelAllNotifications(Context c) {
        NotificationManager mNM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
    }
}
