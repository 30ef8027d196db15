/*
 * Receives fused location fixes for an active trip and updates three things from each one: the
 * service's movement clock, the trip recorder with its display update, and the decision to end the
 * trip. The end rule depends on the service's mode, and in beacon mode it uses the same idle
 * limits as the sighting handler.
 */
package fr.dorriria.amomdrive.Services;

import android.location.Location;

import com.amazonaws.mobilehelper.util.ThreadUtils;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import fr.dorriria.amomdrive.cloud.AppConfig;

class LocationUpdateCallback extends LocationCallback {
    final LocalizationService service;
    final String calculating;
    final String inProgress;

    LocationUpdateCallback(LocalizationService service, String calculating, String inProgress) {
        super();
        this.service = service;
        this.calculating = calculating;
        this.inProgress = inProgress;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        super.onLocationResult(result);
        // Only the newest fix of a batch is used.
        Location location = result.getLastLocation();
        // Only speeds above movingSpeedThreshold count as movement for the idle timeout.
        if (location.getSpeed() > AppConfig.movingSpeedThreshold) {
            service.lastMovingTime = System.currentTimeMillis();
        }
        // startTracking creates tripRecorder before it requests updates, so the recorder is set
        // whenever this runs.
        if (service.preferences.isLoggedIn()) {
            service.tripRecorder.addLocation(location, false);
            Double distance = service.tripRecorder.getDistance();
            Double durationMinutes = service.tripRecorder.getDurationMinutes();
            ThreadUtils.runOnUiThread(new LocationUiRunnable(this, location, distance, durationMinutes));
        }
        if (service.noPastille) {
            long interval = System.currentTimeMillis() - service.lastMovingTime;
            // GPS-only trips end after 2,000,000 ms, about 33 minutes, without a moving fix.
            if (interval > 2 * 1000 * 1000) {
                service.halt();
            }
        } else {
            long interval = Math.abs(System.currentTimeMillis() - service.lastUpdateTime);
            interval = Math.min(interval, 60 * 60 * 1000);
            long lastMovingInterval = Math.abs(System.currentTimeMillis() - service.lastMovingTime);
            lastMovingInterval = Math.min(lastMovingInterval, 2 * 1000 * 1000);
            // Beacon-mode trips end once the last sighting is over 15 minutes old, or once both
            // the sighting and the last movement are over 10 minutes old.
            if (interval <= (15 * 60 * 1000) && (lastMovingInterval <= 10 * 60 * 1000 || interval <= 10 * 60 * 1000)) {
            } else {
                service.stopTracking();
            }
        }
    }
}
