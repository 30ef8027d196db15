/*
 * Runs trip tracking as a foreground service in one of two modes, fixed in onCreate from the
 * stored pastille. With "none" it starts GPS tracking at once. Otherwise it ranges a Bluetooth
 * beacon, and each sighting drives movementListener, which starts and stops tracking from the age
 * of the last sighting and of the last movement. While a trip runs, LocationUpdateCallback feeds
 * WeeklyStatsTracker and, through LocationUiRunnable, the static speed, duration and distance
 * strings that a static TrackingListener displays. stopTracking ends a trip: it reports and stores
 * the stats in SessionPrefs, flags a transmission error and starts and binds MinutePing, whose
 * callbacks can then stop this service.
 */
package fr.dorriria.amomdrive.Services;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.amazonaws.mobilehelper.util.ThreadUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.dorriria.amomdrive.Application;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.cloud.AppConfig;
import fr.dorriria.amomdrive.cloud.BluetoothBeaconScanner;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.SessionPrefs;
import fr.dorriria.amomdrive.cloud.WeeklyStatsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.beacon.BeaconConsumer;
import org.json.JSONArray;

/**
 * Implements BeaconConsumer so AltBeacon calls onBeaconServiceConnect once
 * beaconManager.bind(this) has connected.
 */
public class LocalizationService extends Service implements BeaconConsumer {

    /**
     * Set true in onCreate and false in onDestroy; MyReceiver reads it to avoid starting a second
     * instance.
     */
    private static boolean isActive = false;
    private LocationCallback locationCallback;
    /**
     * Static, so the value is shared by every user of the class. It is true between startTracking
     * and stopTracking or onDestroy, and it keeps a second trip from starting while one is active.
     */
    private static boolean tracking = false;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private  org.altbeacon.beacon.BeaconManager beaconManager;
    private ServiceHandler handler;
    private Looper serviceLooper;
    private org.altbeacon.beacon.Region beaconRegion;
    public MinutePing minutePing;
    WeeklyStatsTracker tripRecorder;
    SessionPrefs preferences;
    private BluetoothBeaconScanner movementDetector;
    private BluetoothBeaconScanner.TimestampListener movementListener;
    private boolean startPending = false;

    /**
     * Single static display listener shared with LocationUiRunnable, set through setListener. It
     * may be null, so each use checks it first.
     */
    static TrackingListener listener;

    /**
     * True only while serviceConnection holds MinutePing; onDestroy unbinds only then, because
     * unbinding a connection that was never bound throws.
     */
    public boolean bound = false;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {

            // The cast relies on MinutePing's in-process binder, and stopTracking binds this
            // connection only to MinutePing.
            MinutePing.LocalBinder binder = (MinutePing.LocalBinder) service;
            minutePing = binder.getService();
            bound = true;
            // In GPS-only mode the trip is already over once MinutePing is bound, so the
            // foreground notification is dropped.
            if (noPastille) {
                stopForeground(true);
            }
            minutePing.setListener(new MinutePing.PingListener() {
                // When MinutePing starts, the display is told the trip ended, the otherDevice
                // message is posted and recorded, and this service stops itself.
                @Override
                public void onPingStarted() {
                    if (listener != null) {
                        listener.onTripEnd();
                    }
                    String text = LocalizationService.this.getResources().getString(R.string.otherDevice);
                    DrivingNotifier n = new DrivingNotifier(LocalizationService.this, text);
                    n.alertIfLocalizationOff();
                    n.recordDetection();
                    stopSelf();
                }

                @Override
                public void onPingStopped() {
                    if (noPastille) {
                        stopSelf();
                    }

                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {

            // In GPS-only mode losing MinutePing also stops this service, while in beacon mode the
            // service keeps running and waits for further sightings.
            if (noPastille) {
                stopSelf();
            }
            bound = false;
        }
    };

    /**
     * Returned from onBind; LocalBinder declares no methods, so a bound client gets nothing from
     * it beyond the connection.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Display strings shared with LocationUiRunnable are reset to "0" and "0.0" after each trip
     * and in onDestroy; speed is in km/h and duration in minutes.
     */
    static String speed = "0";

    static String duration = "0";

    static String distance = "0.0";

    /**
     * Set in onStartCommand and cleared in onDestroy; the static stopRunning and haltInstance do
     * nothing while it is null.
     */
    private static LocalizationService instance = null;

    /**
     * Wall-clock ms of the last fix faster than AppConfig.movingSpeedThreshold.
     * LocationUpdateCallback writes it, startTracking resets it, and it is 0 before any trip.
     */
    long lastMovingTime = 0;

    /**
     * Wall-clock ms of the latest beacon sighting, used only in beacon mode.
     */
    long lastUpdateTime = 0;

    /**
     * Stays true until onCreate reads the pastille; true selects GPS-only mode and false selects
     * beacon mode.
     */
    boolean noPastille = true;

    /**
     * Keeps the stationary and moving notifications from being reposted on every sighting, since
     * it flips only once per change of state.
     */
    private boolean stationaryNotified = false;

    /**
     * Static so that LocationUiRunnable can zero the display while the vehicle is judged stopped.
     */
    static boolean stationary = false;

    public static String getSpeed() {

        return speed;
    }

    public static String getDuration() {

        return duration;
    }

    public static void stopRunning() {
        if (instance != null) {
            // This will call onDestroy and stop the service, if it isn't already stopped.
            instance.stopSelf();
        }
    }

    public interface TrackingListener {
        void onTripStart();
        void onTripEnd();
        void onReset();
        void onSpeedUpdate(String s);
        void onDurationUpdate(String s);
        void onDistanceUpdate(String s);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            String string = data.getString("paramètres");

        }
    }

    public class LocalBinder extends Binder {}

    public static boolean isTracking() { return LocalizationService.tracking; }

    /**
     * Must run after onCreate, since the foreground text reads preferences. In beacon mode
     * onStartCommand calls it before the scanner is built, because the scanner is given
     * movementListener.
     */
    private void setupDetection() {
        startForegroundNotification();
        movementListener = new BluetoothBeaconScanner.TimestampListener() {
            @Override
            public void onTimestamp(final long timestamp) {
                final String text = LocalizationService.this.getResources().getString(R.string.enCours);
                final String computing = LocalizationService.this.getResources().getString(R.string.calculEnCours);
                // The decision runs on the UI thread, so startTracking's Looper.myLooper() is the
                // main looper and the trip state is always changed from that one thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        if (startPending) {
                            startPending = false;
                            String notificationText = preferences.isDonneesAck() ? LocalizationService.this.getResources().getString(R.string.AMAMODrive) : LocalizationService.this.getResources().getString(R.string.pasActif);
                            DrivingNotifier n = new DrivingNotifier(LocalizationService.this, notificationText);
                            n.postStatusNotification();
                        }
                        // Storing the sighting first makes interval the age of this sighting,
                        // which is close to 0 when the call comes straight from ranging.
                        lastUpdateTime = timestamp;

                        long interval = Math.abs(System.currentTimeMillis() - lastUpdateTime);
                        // Ages are clamped to 1 hour and to 2,000,000 ms. With lastMovingTime
                        // still 0 before any trip, the moving age becomes 2,000,000 ms, which
                        // fails every movement test, so only the sighting age decides.
                        interval = Math.min(interval, 60 * 60 * 1000);
                        long lastMovingInterval = Math.abs(System.currentTimeMillis() - lastMovingTime);
                        lastMovingInterval = Math.min(lastMovingInterval, 2 * 1000 * 1000);
                        // Tracking is wanted when the sighting is at most 15 minutes old and
                        // either the movement or the sighting is within 10 minutes. For example, a
                        // 12-minute-old sighting passes with movement 4 minutes ago but fails with
                        // movement 11 minutes ago, and then tracking stops.
                        if (interval <= (15 * 60 * 1000) && (lastMovingInterval <= 10 * 60 * 1000 || interval <= 10 * 60 * 1000)) {
                            // A trip starts only once the data acknowledgement is stored, and a
                            // failed start leaves tracking false so the next sighting tries again.
                            if (!tracking && preferences.isDonneesAck()) {
                                try {
                                    startTracking();
                                    String detectedText = LocalizationService.this.getResources().getString(R.string.detected);
                                    DrivingNotifier notifier = new DrivingNotifier(LocalizationService.this, detectedText);
                                    notifier.recordDetection();
                                    notifier.broadcastNotification();
                                    if (!noPastille) {
                                        DrivingNotifier n = new DrivingNotifier(LocalizationService.this, text);
                                        n.postStatusNotification();
                                    }
                                } catch (Exception e) {
                                    tracking = false;
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                            ThreadUtils.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The display is pushed only in beacon mode with the app in
                                    // the foreground, and zeroing it while stationary makes a
                                    // stopped vehicle show no speed or totals.
                                    if (listener != null && Application.isInForeground() && !noPastille) {
                                        if (stationary) {
                                            speed = "0";
                                            duration = "0";
                                            distance ="0.0";
                                        }
                                        try {
                                            listener.onTripStart();
                                            listener.onSpeedUpdate(speed);
                                            listener.onDurationUpdate(duration);
                                            listener.onDistanceUpdate(distance);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                            // Stricter 5- and 3-minute windows decide stationary. A 4-minute-old
                            // sighting with movement 7 minutes ago is still tracked, but it counts
                            // as stationary and posts the computing text once.
                            if (interval <= (5 * 60 * 1000) && (lastMovingInterval <= 3 * 60 * 1000 || interval <= 3 * 60 * 1000)) {
                                stationary = false;
                                if (!noPastille && stationaryNotified) {
                                    DrivingNotifier n = new DrivingNotifier(LocalizationService.this, text);
                                    n.postStatusNotification();
                                    stationaryNotified = false;
                                }
                            } else {
                                if (!noPastille && !stationaryNotified) {
                                    DrivingNotifier n = new DrivingNotifier(LocalizationService.this, computing);
                                    n.postStatusNotification();
                                    stationaryNotified = true;
                                }
                                stationary = true;
                            }
                        } else {
                            // Outside the tracking window an active trip ends; when no trip is
                            // active, nothing happens.
                            if (tracking) {
                                stopTracking();
                            }
                        }
                    } // end run, in UI thread
                });
            }
        };
    }

    public static boolean isStationary() { return stationary; }

    public static boolean isActive() { return isActive; }

    private static void setActive(boolean active) { LocalizationService.isActive = active; }

    /**
     * Any exception, including a key missing from the stats maps, goes to Crashlytics, and in that
     * case the recorder is not reset.
     */
    private void reportTrip() {
        try {
            tripRecorder.computeStats();
            HashMap<String, Double> tripStats = tripRecorder.toMap();
            // checkAndClear empties the map it is given, so a fresh toMap result is stored below
            // rather than tripStats.
            boolean statsValid = checkAndClear(tripStats);
            Log.e("isRegOk", " " + statsValid);
            if (statsValid) {
                preferences.setScoreStatic(tripRecorder.toMap());
                preferences.setConseilsAuto(tripRecorder.getAdvice());
                preferences.setConseilsEco(tripRecorder.getAdviceDetails());
            }
            HashMap<String, Object> scoresFID = tripRecorder.getStats();
            // The FID stats are stored on their own, and only when every listed series is
            // non-empty and finite.
            if (isReportValid(scoresFID)) {

                preferences.setScoresFID(scoresFID);
            }
            String text;
            // Only a last timestamp above this fixed threshold is shown as a date, and anything
            // lower, such as 0, falls back to the generic status text.
            if (tripRecorder.getLastTimestamp() > 1.506970478E12) {
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                text = "Dernier trajet: " + f.format(new Date(tripRecorder.getLastTimestamp()));
            } else {
                if (preferences.isDonneesAck()) {
                    text = this.getResources().getString(R.string.AMAMODrive);
                } else {
                    text = this.getResources().getString(R.string.pasActif);
                }
            }
            DrivingNotifier n = new DrivingNotifier(LocalizationService.this, text);
            n.postStatusNotification();
            // The recorder is reset only after the stats are stored and the notification is
            // posted.
            tripRecorder.onReset();
            tripRecorder.reset();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * synchronized covers only the posting. The report, the zeroing of the shared strings and the
     * listener push run later on the UI thread, and listener exceptions are ignored so the reset
     * still completes.
     */
    private synchronized void resetAndReport() {
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                reportTrip();
                speed = "0";
                duration = "0";
                distance ="0.0";
                try {
                    if (listener != null) {
                        listener.onSpeedUpdate(speed);
                        listener.onDurationUpdate(duration);
                        listener.onDistanceUpdate(distance);
                        listener.onTripStart();
                        listener.onReset();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Uses a fixed notification id, so repeated calls replace the same foreground notification.
     * Calling it from onCreate, onStartCommand and setupDetection keeps the startForeground
     * deadline that follows startForegroundService met.
     */
    private void startForegroundNotification() {
        String text = preferences.isDonneesAck() ? LocalizationService.this.getResources().getString(R.string.AMAMODrive) : LocalizationService.this.getResources().getString(R.string.pasActif);
        DrivingNotifier notifier = new DrivingNotifier(LocalizationService.this, text);
        Notification notification = notifier.getBuilder().build();
        startForeground(367498098, notification);
    }

    /**
     * Each trip gets a new WeeklyStatsTracker seeded with the stored scores, advice and contract,
     * so the totals carry over through SessionPrefs. tracking is set before location updates are
     * requested.
     */
    protected void startTracking() {
        JSONArray autoAdvice = preferences.getConseilsAuto();
        JSONArray ecoAdvice = preferences.getConseilsEco();
        tripRecorder = new WeeklyStatsTracker(this, preferences.getUserStatic(), preferences.getScoreStatic(), autoAdvice, ecoAdvice, preferences.getScoresFID(), preferences.getContrat());
        String defaultText = this.getResources().getString(R.string.enCours);
        DrivingNotifier n = new DrivingNotifier(this, defaultText);
        n.postStatusNotification();
        tracking = true;
        String calculatingStr = LocalizationService.this.getResources().getString(R.string.calculEnCours);
        locationCallback = new LocationUpdateCallback(LocalizationService.this, calculatingStr, defaultText);


        try {

            // The alert path runs only when none of the three location permissions is granted.
            if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
                    && ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED))) {
                // location permissions are not granted
                DrivingNotifier notifier = new DrivingNotifier(this, "Merci d'allumer la localisation avec le GPS.");
                notifier.alertIfLocalizationOff();
                notifier.broadcastOpenLocation();

                if(noPastille){
                    notifier.recordDetection();
                }else{
                    notifier.postStatusNotification();
                }
                halt();

            }

            locationRequest = new LocationRequest();
            // Asks for high-accuracy fixes every second and accepts them as often as every 500 ms.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationClient = LocationServices.getFusedLocationProviderClient(LocalizationService.this);
            // Callbacks arrive on the calling thread's looper, which is the main looper both from
            // onStartCommand and from the UI-thread sighting handler.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            // Starting the idle clock now gives a new trip the full timeout before its first
            // moving fix.
            lastMovingTime = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The trip flags are cleared first so that sightings handled afterwards see no active trip. If
     * no trip ever started, locationClient is null and the caught exception skips the removal.
     */
    final void stopTracking() {
        tracking = false;
        stationary = false;
        stationaryNotified = false;
        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetAndReport();
        // The transmission error flag is one of the conditions MyReceiver uses to start MinutePing
        // later.
        preferences.setTransmissionError(true);
        Intent i = new Intent(this, MinutePing.class);
        if (!MinutePing.isRunning()) {
            startService(i);
        } else {
            preferences.setTransmissionError(true);
        }
        // Flags 0 bind without creating MinutePing, which is why it is started just above when it
        // is not running; the connection then drives the stop rules in serviceConnection.
        bindService(i, serviceConnection, 0);
    }

    /**
     * Static entry point that ends the current trip, and it does nothing until some instance has
     * received onStartCommand.
     */
    public static void haltInstance() {
       if (instance != null) {
           instance.halt();
       }
    }

    /////////////////////////
    // BEGIN SERVICE LIFECYCLE
    /////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the instance here rather than in onCreate means stopRunning and haltInstance
        // act only after the first start command.
        LocalizationService.instance = this;
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);
        startForegroundNotification();
        // GPS-only mode tracks at once, while beacon mode waits for a sighting to call
        // startTracking.
        if (noPastille) {
            try {
                startTracking();
            } catch (Exception e) {
                tracking = false;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            setupDetection();
            try {
                // The scanner is built with movementListener, so setupDetection must run just
                // before this line.
                movementDetector = new BluetoothBeaconScanner(movementListener, preferences.getUserStatic().get("pastille"), preferences);
                // From Lollipop on, AltBeacon does the ranging and reports through
                // onBeaconServiceConnect, while older releases use the scanner's own start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);
                    beaconManager.getBeaconParsers().clear();
                    org.altbeacon.beacon.BeaconParser iBeaconParser = new org.altbeacon.beacon.BeaconParser();
                    iBeaconParser.setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
                    beaconManager.getBeaconParsers().add(iBeaconParser);
                    org.altbeacon.beacon.BeaconManager.setDebug(true);
                    beaconManager.setBackgroundMode(false);
                    // A 1.1-second scan with no pause between scans keeps ranging continuous in
                    // foreground mode.
                    beaconManager.setForegroundBetweenScanPeriod(0L);
                    beaconManager.setForegroundScanPeriod(1100L);
                    beaconManager.bind(this);
                } else {
                    movementDetector.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundNotification();
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
        if (noPastille) {
            // Return values are START_NOT_STICKY without a pastille and START_STICKY with
            // one, so only the beacon mode is restarted by the system.
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }

    }

    public static String getDistance() { return distance; }

    public void halt() {
        stopTracking();
    }

    /**
     * Static setter; null detaches the display, and every use checks for null.
     */
    public static void setListener(TrackingListener listener) { LocalizationService.listener = listener; }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new SessionPrefs(this);
        // The mode is fixed for this instance's life, so a later change of pastille takes effect
        // only after the service is created again.
        noPastille = preferences.getUserStatic().get("pastille").equalsIgnoreCase("none");
        // The HandlerThread's looper backs ServiceHandler and is quit in onDestroy.
        HandlerThread thread = new HandlerThread("LocalizationService");
        thread.start();
        serviceLooper = thread.getLooper();
        handler = new ServiceHandler(serviceLooper);
        LocalizationService.setActive(true);
        if (PingService.instance == null) {
            Intent psi = new Intent(this, PingService.class);
        }
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundNotification();
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Teardown follows the two modes: location updates are removed in both, and beacon ranging
        // only when a scanner was created.
        super.onDestroy();
        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (movementDetector != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Any failure here is caught so that the rest of the teardown still runs.
                    beaconManager.stopRangingBeaconsInRegion(beaconRegion);
                    beaconManager.unbind(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                movementDetector.stop();
            }
        }
        stopForeground(true);
        serviceLooper.quit();
        tracking = false;
        LocalizationService.setActive(false);
        stationary = false;
        if (bound) {
            unbindService(serviceConnection);
        }
        // Clearing the instance and the display strings makes the static accessors report an idle
        // service.
        LocalizationService.instance = null;
        speed = "0";
        duration = "0";
        distance = "0.0";
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /////////////////////////
    // END SERVICE LIFECYCLE
    /////////////////////////

    @Override
    public void onBeaconServiceConnect() {
        // AltBeacon calls this after beaconManager.bind(this) in onStartCommand, and ranging can
        // only start from here.
        Log.e("BLE", "CONNECTED");
        org.altbeacon.beacon.RangeNotifier rangeNotifier = new org.altbeacon.beacon.RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, org.altbeacon.beacon.Region region) {
                // Any beacon matching the region counts as a sighting, timed with the current
                // clock rather than the scan time.
                if (beacons.size() > 0) {
                    long timestamp = System.currentTimeMillis();
                    movementListener.onTimestamp(timestamp);
                }
            }
        };

        try {
            movementDetector.parseIds();
            // The region matches the app UUID plus the major and minor values set by parseIds.
            beaconRegion = new org.altbeacon.beacon.Region("MapaDrive", org.altbeacon.beacon.Identifier.fromUuid(AppConfig.appUuid), org.altbeacon.beacon.Identifier.fromInt(movementDetector.major), org.altbeacon.beacon.Identifier.fromInt(movementDetector.minor));
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
            beaconManager.addRangeNotifier(rangeNotifier);

        } catch (RemoteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true for an empty list or when any element is NaN or infinite. Once set, the flag
     * stays true, so [1.0, NaN, 2.0] gives true.
     */
    private boolean hasInvalidValues(ArrayList<Double> values) {
        boolean hasNaN = false;
        if (values.size() == 0) {
            return true;
        }
        for (int i = 0; i < values.size(); i++) {
            if (hasNaN || values.get(i).isNaN() || values.get(i).isInfinite()) {
                hasNaN = true;
            } else {
                hasNaN = false;
            }
        }
        return hasNaN;
    }

    /**
     * A missing scalar key throws a NullPointerException on unboxing, and a missing list key
     * throws inside hasInvalidValues; reportTrip catches both.
     */
    private boolean isReportValid(HashMap<String, Object> scoresFID) {

        ArrayList<Double> scoreFID = (ArrayList<Double>) scoresFID.get("scoreFID");
        ArrayList<Double> distanceFID = (ArrayList<Double>) scoresFID.get("distanceFID");
        ArrayList<Double> tempsFID = (ArrayList<Double>) scoresFID.get("tempsFID");

        double scoreSemestrePrecedent = (Double) scoresFID.get("scoreSemestrePrecedent");
        double yearFid = (Double) scoresFID.get("yearFid");
        double distanceSemestrePrecedent = (Double) scoresFID.get("distanceSemestrePrecedent");

        ArrayList<Double> progression = (ArrayList<Double>) scoresFID.get("progression");

        ArrayList<Double> scoreWe = (ArrayList<Double>) scoresFID.get("scoreWE");
        ArrayList<Double> distanceWE = (ArrayList<Double>) scoresFID.get("_distanceWE");
        ArrayList<Double> tempsWE = (ArrayList<Double>) scoresFID.get("tempsWE");

        ArrayList<Double> weActive = (ArrayList<Double>) scoresFID.get("weWasActive");

        if (Double.isNaN(yearFid) ||
                Double.isNaN(scoreSemestrePrecedent) ||
                Double.isNaN(distanceSemestrePrecedent) ||
                Double.isInfinite(scoreSemestrePrecedent) ||
                Double.isInfinite(distanceSemestrePrecedent) ||
                hasInvalidValues(scoreFID) ||
                hasInvalidValues(distanceFID) ||
                hasInvalidValues(tempsFID) ||
                hasInvalidValues(progression) ||
                hasInvalidValues(scoreWe) ||
                hasInvalidValues(distanceWE) ||
                hasInvalidValues(tempsWE) ||
                hasInvalidValues(weActive)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when no value is NaN or infinite, and it removes every entry whatever the
     * result, so the map is empty afterwards.
     */
    private boolean checkAndClear(HashMap<String, Double> dic) {
        boolean hasNaN = false;

        for (Iterator<Map.Entry<String, Double>> it = dic.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Double> pair = it.next();
            Log.e("PAIR", pair.getKey() + " = " + pair.getValue() + " = " + pair.getValue().isNaN());
            if (hasNaN || pair.getValue().isNaN() || pair.getValue().isInfinite()) {
                hasNaN = true;
            } else {
                hasNaN = false;
            }
            it.remove(); // avoids a ConcurrentModificationException
        }
        return !hasNaN;
    }
}
