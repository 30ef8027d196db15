package fr.dorriria.amomdrive.cloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.h;
import androidx.core.app.m;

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
    private h.d_2 notificationBuilder;
    private SessionPrefs store;
    private String message;

    /**
     * Auto-cancel is always set. Priority, light, sound and the other extras are added only while
     * tracking is off, and they are never reset afterward.
     */
    public void alertIfLocalizationOff() {
        notificationBuilder.a(true);
        if (!LocalizationService.isTracking()) {
            notificationBuilder.b(3);
            notificationBuilder.c(1);
            notificationBuilder.a(Color.BLUE, 300, 100);
            notificationBuilder.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.e(1);
        }
    }

    public h.d_2 getBuilder() {
        return notificationBuilder;
    }

    /**
     * On API 26 and above, the channel is created with its sound muted. Re-creating it with the
     * same id does not change an existing channel's settings.
     */
    public DrivingNotifier(Context c, String contentText) {
        context = c;
        store = new SessionPrefs(context);
        message = contentText;
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("c", "d", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            mNM.createNotificationChannel(channel);
        }
        // This channel id must match the one created above.
        notificationBuilder = new h.d_2(context, "c");
        notificationBuilder.d(R.mipmap.ic_launcher);
        notificationBuilder.b(context.getResources().getString(R.string.app_name));
        notificationBuilder.a(contentText);
        notificationBuilder.a(new h.b_2().a(message));
        // The back stack places MainActivity under Tryptique, so pressing back from the
        // notification lands in MainActivity.
        Intent intent = new Intent(context, Tryptique.class);
        m stackBuilder = m.a(context);
        stackBuilder.a(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.a(intent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent pendingIntent = stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.a(pendingIntent);
    }

    public void postNotification() {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 is shared by postNotification and recordDetection, so each call replaces the
        // previous notification. Status notifications use a separate id.
        mNM.notify(3, notificationBuilder.a());
    }

    /**
     * Any message other than the "detected" text is queued and counted. A single pending message
     * is shown as-is, while several show a count. Nothing is posted while the activity is visible
     * or when the count is zero.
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
            contenu=message;
        }
        else if (nbrNotifEn==0) {
            return;
        }
        else contenu = context.getApplicationContext().getResources().getString(R.string.notifCompte1)+" "+nbrNotifEn+" "+context.getApplicationContext().getResources().getString(R.string.notifCompte2);
        if (!Application.isActivityVisible()) {
            notificationBuilder.a(new androidx.core.app.h.b_2().a(contenu));
            postNotification();
        }
    }

    public void broadcastNotification() {
        // The broadcast is sent only while the activity is visible; otherwise it is dropped rather
        // than queued.
        if (Application.isActivityVisible()) {
            Intent pushNotification = new Intent("GPSLocationUpdates");
            pushNotification.putExtra("Status", "DisplayNotif");
            pushNotification.putExtra("Message", message);
            b.m.a.a_2.a(context).a(pushNotification);
        }
    }

    public void broadcastOpenLocation() {
        if (Application.isActivityVisible()) {
            Intent pushNotification = new Intent("GPSLocationUpdates");
            pushNotification.putExtra("Status", "DisplayOpenLoc");
            pushNotification.putExtra("Message", message);
            b.m.a.a_2.a(context).a(pushNotification);
        }
    }

    public void postStatusNotification() {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A distinct id keeps the status notification separate from the one with id 3.
        mNM.notify(367498098, notificationBuilder.a());
    }

    static public void cancelAllNotifications(Context c) {
        NotificationManager mNM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
    }
}
