/*
 * Applies one location fix to the shared display on the UI thread by rewriting
 * LocalizationService's static speed, distance and duration strings. In GPS-only mode it also
 * posts the status notification and pushes the values to the listener. LocationUpdateCallback
 * reads the trip totals before posting, so the strings show the recorder as it stood at that
 * moment.
 */
package fr.dorriria.amomdrive.Services;

import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.dorriria.amomdrive.Application;
import fr.dorriria.amomdrive.cloud.AppConfig;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;

import java.util.Locale;

class LocationUiRunnable implements Runnable {
    final LocationUpdateCallback callback;
    final Location location;
    /**
     * These totals are captured on the callback thread; distance is shown with one decimal and
     * duration in whole minutes.
     */
    final Double distance;
    final Double durationMinutes;

    LocationUiRunnable(LocationUpdateCallback callback, Location loc, Double dist, Double duration) {
        this.callback = callback;
        location = loc;
        distance = dist;
        durationMinutes = duration;
    }

    @Override
    public void run() {
        // While stationary the display is zeroed, and in GPS-only mode the computing text replaces
        // the progress text.
        if (LocalizationService.stationary) {
            LocalizationService.speed = "0";
            LocalizationService.duration = "0";
            LocalizationService.distance = "0.0";
            if (callback.service.noPastille) {
                DrivingNotifier n = new DrivingNotifier(callback.service, callback.calculating);
                n.postStatusNotification();
            }
        } else {
            if (callback.service.noPastille) {
                DrivingNotifier n = new DrivingNotifier(callback.service, callback.inProgress);
                n.postStatusNotification();
            }
            // Speeds below minDisplayedSpeed read as 0; others go from m/s to km/h, so 10 m/s shows
            // "36".
            if (location.getSpeed() < AppConfig.minDisplayedSpeed) {
                LocalizationService.speed = "0";
            } else {
                LocalizationService.speed = String.format(Locale.US, "%.0f", location.getSpeed() * 3.6);
            }
            // Locale.US keeps a dot separator to match the "0.0" reset value, so 12.46 shows
            // "12.5" and 7.6 minutes shows "8".
            LocalizationService.distance = String.format(Locale.US, "%.1f", distance);
            LocalizationService.duration = String.format(Locale.US, "%.0f", durationMinutes);
        }

        // Beacon mode pushes its display from the sighting handler, so this push is limited to
        // GPS-only mode with the app in the foreground.
        if (callback.service.noPastille && Application.isInForeground() && LocalizationService.listener != null) {
            try {
                LocalizationService.listener.onTripStart();
                LocalizationService.listener.onSpeedUpdate(LocalizationService.speed);
                LocalizationService.listener.onDurationUpdate(LocalizationService.duration);
                LocalizationService.listener.onDistanceUpdate(LocalizationService.distance);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
    }
}
