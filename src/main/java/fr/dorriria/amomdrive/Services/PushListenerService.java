package fr.dorriria.amomdrive.Services;

import android.os.Bundle;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;
import com.google.android.gms.gcm.GcmListenerService;

import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

/**
 * This service receives the push notifications sent to the app
 */
public class PushListenerService extends GcmListenerService {

    /**
     * True only when the silent-push key is present, whatever its value.
     */
    private boolean hasSilentPush(Bundle data){
        return (data.getString("pinpoint.notification.silentPush") != null);
    }

    /**
     * Must be called only after hasSilentPush, or a missing key throws.
     */
    private boolean isSilentPushTrue(Bundle data) {
        return data.getString("pinpoint.notification.silentPush").equalsIgnoreCase("1");
    }

    /**
     * Changes the bundle in place: a push with a non-empty title and body and a silent flag other
     * than "1" is forced to "1" so the campaign handler will not show it again.
     */
    private Bundle normalizeSilentPush(Bundle data) {
        String title = data.getString("pinpoint.notification.title");
        String body = data.getString("pinpoint.notification.body");
        String silentPush = data.getString("pinpoint.notification.silentPush");
        if ((title != null) && (body != null) && (silentPush != null)) {
            if (!silentPush.equalsIgnoreCase("1") && !(title.isEmpty() || body.isEmpty())) {
                data.remove("pinpoint.notification.silentPush");
                data.putString("pinpoint.notification.silentPush", "1");
            }
        }
        return data;
    }

    /**
     * This callback gets called whenever we receive GCM message
     * @param from sender of the message
     * @param data data associated with the message
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        SessionPrefs prefs = new SessionPrefs(this);
        if (prefs.isLoggedIn()) {
            // Refreshes the session on every push while logged in, with no callback.
            new CloudSyncManager(this).refreshSession(null);
        }

        NotificationClient notificationClient = AWSMobileClient.defaultMobileClient()
                .getPinpointManager().getNotificationClient();

        // If the silent push flag is present but not set, show the body as a notification
        if (hasSilentPush(data) && !isSilentPushTrue(data)) {
            String notificationMsg = data.getString("pinpoint.notification.body");
            DrivingNotifier drivingNotifier = new DrivingNotifier(this, notificationMsg);
            drivingNotifier.alertIfLocalizationOff();
            drivingNotifier.recordDetection();
            drivingNotifier.broadcastNotification();
        }

        normalizeSilentPush(data);

        // When you receive push notification for campaigns, use this helper method
        // to handle them.
        NotificationClient.CampaignPushResult result = notificationClient.handleGCMCampaignPush(from, data, PushListenerService.class);
        // Campaign pushes stop here; other pushes have no further handling.
        if (!NotificationClient.CampaignPushResult.NOT_HANDLED.equals(result)) {
            // The push message was due to a Pinpoint campaign.
            if (NotificationClient.CampaignPushResult.APP_IN_FOREGROUND.equals(result)) {
            }
            return;
        }
    }
}
