/*
 * Bootstraps process-wide state when the app starts: onCreate builds the session preferences,
 * makes sure the AWS mobile client exists, then installs a lifecycle helper whose callbacks drive
 * the Pinpoint analytics session. On foreground, a logged-in user's cloud session is refreshed
 * before the analytics session is started. On background, the session is stopped and queued events
 * are submitted. Two static flags, foreground state and whether another device is connected, are
 * held here for other code to set and read; nothing in this class writes them itself.
 */
package fr.dorriria.amomdrive;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.util.AbstractApplicationLifeCycleHelper;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

public class Application extends MultiDexApplication {
    private AbstractApplicationLifeCycleHelper lifeCycleHelper;
    /**
     * Process-wide flag, false until setForeground is called; static so callers need no
     * Application reference.
     */
    private static boolean inForeground = false;
    private static boolean otherDeviceConnected = false;
    private SessionPrefs userSession;

    /**
     * The logcat tag.
     */
    private static final String TAG = Application.class.getSimpleName();

    public static void setBackground() {
        inForeground = false;
    }

    public static void setForeground() {
        inForeground = true;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Application.onCreate - Initializing application...");
        super.onCreate();
        // Must exist before initLifeCycleHelper runs, because the foreground callback reads
        // userSession.
        userSession = new SessionPrefs(this);
        initLifeCycleHelper();

    }

    private void initLifeCycleHelper() {
        // Ensure the AWSMobileClient is constructed first
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());

        // Restarts the analytics session on foreground and stops it on background.
        lifeCycleHelper = new AbstractApplicationLifeCycleHelper(this) {
            @Override
            protected void applicationEnteredForeground() {

                // Only logged-in users get a session refresh; for anyone else no analytics session
                // is started on foreground.
                if (userSession.isLoggedIn()) {
                    new CloudSyncManager(Application.this).refreshSession(new CloudSyncManager.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            // The analytics session starts only after the refresh succeeds; on
                            // failure it stays stopped and nothing is reported.
                            AWSMobileClient.defaultMobileClient().getPinpointManager().getSessionClient().startSession();
                        }

                        @Override
                        public void onFailure(Exception ex) {
                        }
                    });
                }

            }

            @Override
            protected void applicationEnteredBackground() {
                Log.d(TAG, "Detected application has entered the background.");
                PinpointManager pinpointManager = AWSMobileClient.defaultMobileClient().getPinpointManager();
                pinpointManager.getSessionClient().stopSession();
                pinpointManager.getAnalyticsClient().submitEvents();
            }
        };
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static boolean isOtherDeviceConnected() {
        return otherDeviceConnected;
    }

    public static void setOtherDeviceConnected(boolean connected) {
        otherDeviceConnected = connected;
    }


    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory " + level);
        // lifeCycleHelper is set in onCreate, which the platform runs before any trim callback;
        // the level reaches the helper before the superclass handling.
        lifeCycleHelper.handleOnTrimMemory(level);
        super.onTrimMemory(level);
    }
}
