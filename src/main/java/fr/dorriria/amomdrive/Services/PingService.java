/*
 * Runs as a sticky foreground service whose background thread wakes once a second. About once a
 * day it appends a status line to a CSV file under the app's pingPong directory, then asks
 * CloudSyncManager to send the queued files. The static instance is set at each start and cleared
 * on destroy. A call to stop sets a volatile flag, which makes the timer thread leave its loop and
 * stop the service through that instance. logDeviceInfo writes a device line, sends the files and
 * then stops the service the same way.
 */
package fr.dorriria.amomdrive.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class PingService extends Service {
    /**
     * Set in onStartCommand and cleared in onDestroy. The timer thread uses it to stop the
     * service.
     */
    public static PingService instance;

    private Looper looper;
    private String tag = PingService.class.getSimpleName();
    /**
     * Written by stop() and read by the timer thread.
     */
    private volatile boolean stopped = false;

    private void showForegroundNotification() {
        String notifString;
        // The notification text depends on whether the data acknowledgement is recorded.
        SessionPrefs prefs = new SessionPrefs(this);
        if (prefs.isDonneesAck()) {
            notifString = getResources().getString(R.string.AMAMODrive);
        } else {
            notifString = getResources().getString(R.string.pasActif);
        }
        DrivingNotifier drivingNotifier = new DrivingNotifier(this, notifString);
        startForeground(367498098, drivingNotifier.getBuilder().build());
    }

    /**
     * Only sets the flag. Every timer thread sees it within about one second, leaves its loop and
     * calls stopSelf. The flag is not reset anywhere in this class.
     */
    public void stop(){
        stopped = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(tag, "onCreate");
        try{
            // On API 26 and later the service goes to the foreground right away. Any failure is
            // only logged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                showForegroundNotification();
            }
        }catch(Exception e){
            Log.e("Error", e.toString());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Quitting the looper ends its HandlerThread. The timer thread is only ended by stop.
        if (looper != null)
            looper.quit();
        Log.e(tag, "DEAD");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(tag, "OnStartCommand");
        // Taken before the timer starts, so the timer's final stopSelf reaches this instance.
        instance = this;

        // Every start command creates another HandlerThread and another timer thread, so repeated
        // starts run timers in parallel. The previous HandlerThread is quit, the last in onDestroy.
        if (looper != null)
            looper.quit();
        HandlerThread thread = new HandlerThread("PingService");
        thread.start();

        looper = thread.getLooper();
        new ServiceHandler(looper);

        // Called again on every start, whatever the API level, and not wrapped like the call in
        // onCreate.
        showForegroundNotification();
        startTimerThread();

        // START_STICKY asks the system to restart the service after it is killed, which then runs
        // this method again.
        return START_STICKY;
    }

    public void startTimerThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The counter counts one-second sleeps. It fires only after passing 86400, so
                // about 86402 seconds pass between log writes.
                int counter = 0;
                while(!stopped) {
                    try {
                        // 24 hours timer
                        if (counter > 86400) {
                            try {
                                SessionPrefs prefs = new SessionPrefs(PingService.this);

                                // A user map without a "pastille" key throws here. The status line
                                // is then skipped, but the file send below still runs.
                                boolean pastilleNotFound = prefs.getUserStatic().get("pastille").equalsIgnoreCase("none");
                                // This produces, for example, "PP,true,false,true" for: pastille
                                // not found, GPS off, location permitted.
                                String logString = String.format(Locale.US, "PP,%s,%s,%s\n", pastilleNotFound, MainActivity.gpsEnabled, MainActivity.locationPermitted);
                                appendToLog(System.currentTimeMillis(), logString, getApplicationContext());
                            } catch (Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            try {
                                // Sends whatever files are queued, including the line written just
                                // above.
                                new CloudSyncManager(PingService.this).sendFiles();
                            } catch (Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            Log.e(tag, "timer Alive");
                            counter = 0;
                        } else {
                            counter++;
                        }
                        try {
                            // Any exception during the sleep is reported, and the loop continues.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    } catch(Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                try{
                    // If onDestroy has already cleared instance, the call throws, and the
                    // exception is only printed.
                    PingService.instance.stopSelf();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Writes "DI,<email>," to a new log file and sends the files. Then it calls stop even if a
     * step failed, which ends the timer thread and the service.
     */
    public void logDeviceInfo() {
        SessionPrefs prefs = null;
        try {
            prefs = new SessionPrefs(this);
            String email = prefs.getEmail();
            String logString = String.format(Locale.US, "DI,%s,", email);
            appendToLog(System.currentTimeMillis(), logString, getApplicationContext());
            new CloudSyncManager(this).sendFiles();
        } catch(Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        this.stop();
    }

    protected void appendToLog(Long time, String logMessage, Context context) {
        String directoryToSend = context.getApplicationContext().getFilesDir().toString();
        directoryToSend += "/pingPong";
        File dir = new File(directoryToSend);
        dir.mkdirs();
        // One file per millisecond timestamp: a time of 1500 gives pingPong/1500.csv.
        String filename = directoryToSend + "/" + Long.toString(time) + ".csv";
        File toSend = new File(filename);
        // Opened in append mode, so two writes in the same millisecond end up in one file. The
        // stream is closed automatically.
        try (FileOutputStream outputStream = new FileOutputStream(toSend, true)) {
            outputStream.write(logMessage.getBytes());
            Log.e(tag, toSend.getAbsolutePath());
        } catch (Exception e) {
            // Write errors are only logged, and the caller is not told.
            Log.e(tag, e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler{
        public ServiceHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
