/*
 * Reacts to any broadcast it is registered for by checking, on a background thread, whether the
 * user is logged in and then starting whichever of MinutePing, LocalizationService and PingService
 * is not already running. Server reachability is tested with a blocking shell ping, which is why
 * the work runs off the receiver's thread. MinutePing is started only when SessionPrefs shows
 * pending work. LocalizationService is started only when the stored pastille is something other
 * than "none".
 */
package fr.dorriria.amomdrive.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.Services.MinutePing;
import fr.dorriria.amomdrive.Services.PingService;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

import java.io.IOException;

public class MyReceiver extends BroadcastReceiver {

    public MyReceiver(){
    }

    /**
     * Runs the system ping binary for a single packet and waits for it to exit, and exit code 0
     * means a reply came back. An IO failure or an interruption returns false, so callers treat
     * errors as unreachable.
     */
    public boolean canReachServer() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 203.0.113.10");
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }
        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // onReceive runs on the main thread and canReachServer blocks until ping exits, so all
        // checks and service starts happen on a new thread.
        Runnable r = new Runnable() {
            public void run() {
                SessionPrefs preferences = new SessionPrefs(context);
                if (preferences.isLoggedIn()) {
                    // Each canReachServer call launches its own ping, so this check and the one in
                    // the MinutePing condition below can give different answers.
                    if (canReachServer()) {
                        new CloudSyncManager(context).refreshSession(null);
                    }

                    // Starts MinutePing only when it is not running, the server is reachable and
                    // work is pending (transmission error, pastille to sync or contract to save).
                    if(!MinutePing.isRunning() && canReachServer() && ((preferences.getTransmissionError() || preferences.getPastilleToSync()) || preferences.isSetContrat())) {
                        Intent in = new Intent(context, MinutePing.class);
                        // Above N_MR1, meaning API 26 and later, background starts must go through
                        // startForegroundService, while older releases use startService.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            context.startForegroundService(in);
                        } else {
                            context.startService(in);
                        }
                    }

                    // Start localization if it isn't running and pastille exists
                    String pastille = preferences.getUserStatic().get("pastille");
                    if (!pastille.equalsIgnoreCase("none") && ! LocalizationService.isActive()) {
                        Intent in = new Intent(context, LocalizationService.class);
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            context.startForegroundService(in);
                        } else {
                            context.startService(in);
                        }
                    }

                }

                // PingService is started whenever no instance is recorded, whether or not the user
                // is logged in.
                if (PingService.instance == null) {
                    Intent pingIntent = new Intent(context, PingService.class);
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        context.startForegroundService(pingIntent);
                    } else {
                        context.startService(pingIntent);
                    }
                }


            }
        };

        Thread t = new Thread(r);
        t.start();
    }
}
