/*
 * Robolectric tests that run trip recording end to end. Each test signs a user in through
 * SessionPrefs, then builds MainActivity or starts LocalizationService, and feeds the service
 * made-up GPS fixes and beacon sightings, or feeds WeeklyStatsTracker directly. It then checks the
 * dashboard, notifications, dialogs, stored scores and files that result. Fixes take their time
 * from the shared clock field and move the shared latitude north, so at() must set the clock
 * before any trip whose date matters. startService() must follow the app's own request for the
 * service, because it builds the service from that queued intent and keeps it for field(), age()
 * and drive().
 */
package fr.dorriria.amomdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.Services.MinutePing;
import fr.dorriria.amomdrive.cloud.AppConfig;
import fr.dorriria.amomdrive.cloud.BluetoothBeaconScanner;
import fr.dorriria.amomdrive.cloud.DrivingAdvice;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.SessionPrefs;
import fr.dorriria.amomdrive.cloud.WeeklyStatsTracker;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Trips: recorded by GPS with the record button, started by the car's beacon, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    /**
     * Permission names as plain strings: signIn() grants both, and
     * recordingNeedsLocationPermissionAndConsent() denies both, then expects a request for exactly
     * this pair in this order.
     */
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the code under test, so values set here are seen by that
     * code, and what it stores can be read back here.
     */
    private final SessionPrefs prefs = new SessionPrefs(app);
    /**
     * The service last built by startService(); it is null until then, and tearDown() destroys it
     * only when set.
     */
    private ServiceController<LocalizationService> service;
    /**
     * Time in milliseconds given to the next fix. fix() adds 1000 after each one, so fixes are one
     * second apart, and tests add larger steps to make gaps.
     */
    private long clock;
    /**
     * Latitude of the last fix in degrees. Each fix moves it north by its speed divided by 111200,
     * which is about its speed in metres, since one degree of latitude is about 111.2 km.
     */
    private double latitude = 48.85;

    @Before
    public void setUp() {
        // What Android does for the app: it connects LocalizationService to the MinutePing it starts after a trip.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MinutePing.class),
                Robolectric.buildService(MinutePing.class).create().get().onBind(null));
        // Robolectric's package manager reports no features unless they are set, so Bluetooth LE
        // is declared present for the beacon paths these tests use.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        Application.setBackground();
        // Clears the listener that LocalizationService holds statically, so it does not reach into
        // the next test.
        LocalizationService.setListener(null);
        // BeaconManager keeps its singleton in a static field. Nulling it by reflection makes the
        // next getInstanceForApplication() build a fresh one, so
        // getRangedRegions().iterator().next() sees only the regions ranged in that test.
        Field beacons = BeaconManager.class.getDeclaredField("sInstance");
        beacons.setAccessible(true);
        beacons.set(null, null);
    }

    @Test
    public void recordButtonRecordsAndScoresATrip() throws Exception {
        signIn("none");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button record = main.findViewById(R.id.recordBouton);
        // The click is expected to start recording: the label turns to the stop text, and the app
        // asks Android for LocalizationService, which startService() then creates.
        record.performClick();
        assertEquals(app.getString(R.string.arret), record.getText().toString());
        startService();

        double[] speeds = new double[100];
        // Fifty fixes at 15 m/s, then fifty at 17 m/s. The single step from 15 to 17 between fixes
        // one second apart is the one 2 m/s² acceleration that the score assertions count.
        for (int i = 0; i < speeds.length; i++) speeds[i] = i < 50 ? 15 : 17;
        // Calendar months count from zero, so Calendar.MARCH is month 2. The returned start also
        // names the trip's files read further down.
        long start = at(2026, Calendar.MARCH, 11, 10);
        drive(speeds);
        assertEquals(app.getString(R.string.enCours), status());
        // live values on the dashboard: 17 m/s, 99 intervals of one second
        assertEquals("61\nkm/h", text(main, R.id.vitesse));
        // The 61 above is 17 m/s × 3.6 = 61.2 km/h. The fixes lie about 49 × 15 + 50 × 17 = 1585 m
        // apart in all, shown as 1.6 km, and the 99 s of the trip show as 2 min.
        assertEquals("1.6\nkm", text(main, R.id.distance));
        assertEquals("2\nmin", text(main, R.id.temps));

        record.performClick();
        // After the stop, the status shows the time of the first fix, which at() set to 10:00:00.
        assertEquals("Dernier trajet: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(start)), status());
        // Runs the work the stop posted to the main looper before the label and speed are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enregistrer), record.getText().toString());
        assertEquals("0\nkm/h", text(main, R.id.vitesse));

        // score: one speed class, one acceleration of 2 m/s² (over 0.15 g) among 98, no hard brake or turn
        HashMap<String, Double> scores = prefs.getScoreStatic();
        // 2 m/s² in units of g, about 0.204.
        double g = 2 / 9.81;
        // Worked value: 2 × sqrt(0.204² / 98) ≈ 0.041, so smooth ≈ 0.959 and the eco score ≈ 95.9.
        double smooth = 1 - 2 * Math.sqrt(g * g / 98);
        // With 3 × sqrt(1/98) ≈ 0.303, this gives 25 × (0.959 + 0.697) + 50 ≈ 91.4. The
        // dashboard's 4,6/5 below agrees with 91.4 / 20 ≈ 4.57, rounded.
        assertEquals(25 * (smooth + 1 - 3 * Math.sqrt(1 / 98.0)) + 0.25 * 200, scores.get("scoreSemaine"), 1e-9);
        assertEquals(100 * smooth, scores.get("economique"), 1e-9);
        // CO2 of a petrol car (co2V7 120) over the 98 counted points, raised by the factor of the stored economy -1
        double km = 0, co2 = 0;
        // The expected sums use speeds[0] to speeds[97], that is 50 points at 15 m/s and 48 at 17
        // m/s, so km = (750 + 816) / 1000 = 1.566.
        for (int i = 0; i < 98; i++) {
            km += speeds[i] / 1000;
            co2 += 120 * (39.93 / 3600 + Math.pow(speeds[i], 2) * 8.18e-5 * speeds[i] / 1000);
        }
        // The factor works out to 1 + 0.05 × 4.55 = 1.2275.
        co2 *= 1 + 0.05 * (4.5 + 1 / 20.0);
        assertEquals(co2, scores.get("co2Semaine"), 1e-9);
        // signIn() starts co2Solde at 0, so the balance is expected to fall by exactly the CO2 of
        // this trip.
        assertEquals(-co2, scores.get("co2Solde"), 1e-9);
        assertEquals(km, scores.get("distanceSemaine"), 1e-9);
        assertEquals(1.0, scores.get("trajetSemaine"), 0);
        assertEquals("4,6/5", text(main, R.id.globalscoroute1));
        // tips from Conseils.json: smoothness for the eco page, gentle starts for the driving page
        JSONObject tips = new JSONObject(AppConfig.readAsset(app, "Conseils.json"));
        // JSONObject.quote adds the surrounding quotes and escapes, so the stored tip must match a
        // whole string element of the array, not only part of a longer tip.
        assertTrue(tips.getJSONArray("conseilsTSouple").toString().contains(JSONObject.quote(prefs.getConseilsAuto().getString(0))));
        assertTrue(tips.getJSONArray("conseilsSouplesse").toString().contains(JSONObject.quote(prefs.getConseilsEco().getString(0))));
        assertEquals(prefs.getConseilsAuto().getString(0), text(main, R.id.conseils_scorauto));
        // the trip's files, and MinutePing started to send them
        List<String> raw = Files.readAllLines(new File(app.getFilesDir(), "rawData/" + start + ".csv").toPath());
        // Each of the 100 fixes gives a line in the raw file, including the two that are not
        // scored.
        assertEquals(100, raw.stream().filter(line -> line.startsWith("07,")).count());
        assertTrue(raw.get(raw.size() - 1).startsWith("06,1,"));
        assertEquals(6, Files.readAllLines(new File(app.getFilesDir(), "scoresDetails/" + start + ".csv").toPath()).size());
        assertTrue(prefs.getTransmissionError());
        assertNotNull(started(MinutePing.class));
        assertFalse(LocalizationService.isTracking());
    }

    @Test
    public void carBeaconStartsATripOnlyWithConsentAndFixesEndIt() throws Exception {
        signIn("12:34:FF:FF:00:07");
        // Consent is withdrawn before the activity is built, so the record button is hidden and
        // the first sighting below must not start a trip.
        prefs.setDonneesAck(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.findViewById(R.id.recordBouton).isShown());
        startService();
        Region region = BeaconManager.getInstanceForApplication(app).getRangedRegions().iterator().next();
        assertEquals(AppConfig.appUuid.toString(), region.getId1().toString());
        assertEquals(0x1234, region.getId2().toInt());
        assertEquals(7, region.getId3().toInt());
        sight();
        assertFalse(LocalizationService.isTracking());

        prefs.setDonneesAck(true);
        sight();
        assertTrue(LocalizationService.isTracking());
        assertEquals(app.getString(R.string.enCours), status());
        assertEquals(app.getString(R.string.detected), dialog());
        // The trip starts at the sighting, but its fixes are dated from 10:00, and that date is
        // the one the status is expected to show at the end.
        at(2026, Calendar.MARCH, 11, 10);
        double[] speeds = new double[100];
        Arrays.fill(speeds, 15);
        drive(speeds);
        assertTrue(LocalizationService.isTracking());
        // Makes lastUpdateTime sixteen minutes older, after which a single fix at rest is expected
        // to end the trip.
        age("lastUpdateTime", 16);
        drive(0);
        assertFalse(LocalizationService.isTracking());
        assertEquals(100, prefs.getScoreStatic().get("scoreSemaine"), 1e-9);
        assertEquals(1.0, prefs.getScoreStatic().get("trajetSemaine"), 0);
        assertTrue(status().startsWith("Dernier trajet: 11/03/2026 10:00"));
        assertNotNull(started(MinutePing.class));
    }

    @Test
    public void movingAndStationaryWindowsAndIdleTimeout() throws Exception {
        signIn("12:34:FF:FF:00:07");
        // No activity is built in this test, so the test asks for the service itself, and
        // startService() then takes that intent from the queue.
        app.startForegroundService(new Intent(app, LocalizationService.class));
        startService();
        // the scanner reports when it last saw the car's beacon
        BluetoothBeaconScanner.TimestampListener scanner = field("movementListener");
        scanner.onTimestamp(System.currentTimeMillis());
        assertTrue(LocalizationService.isTracking());
        // lastMovingTime is made four minutes old, and the scanner then reports a sighting four
        // minutes old. Together they are expected to put the trip into the stationary state, with
        // the calculation status shown.
        age("lastMovingTime", 4);
        scanner.onTimestamp(System.currentTimeMillis() - 4 * 60000);
        assertTrue(LocalizationService.isStationary());
        assertEquals(app.getString(R.string.calculEnCours), status());
        scanner.onTimestamp(System.currentTimeMillis());
        assertFalse(LocalizationService.isStationary());
        assertEquals(app.getString(R.string.enCours), status());
        // fixes: a car still moving 11 minutes after the last sighting goes on, one at rest for 11 minutes ends the trip
        age("lastUpdateTime", 11);
        drive(15);
        assertTrue(LocalizationService.isTracking());
        age("lastMovingTime", 11);
        drive(0);
        assertFalse(LocalizationService.isTracking());
        // a sighting starts the next trip, a report of one 16 minutes old ends it
        scanner.onTimestamp(System.currentTimeMillis());
        assertTrue(LocalizationService.isTracking());
        scanner.onTimestamp(System.currentTimeMillis() - 16 * 60000);
        assertFalse(LocalizationService.isTracking());
        // Destroyed here so the second part starts from a new service; startService() below
        // replaces the reference.
        service.destroy();

        // without a pastille, 2,000,000 ms (33 min 20 s) at rest end the trip
        signIn("none");
        app.startForegroundService(new Intent(app, LocalizationService.class));
        startService();
        // 33 min is 1,980,000 ms, still under the 2,000,000 ms limit, so this fix at rest keeps
        // the trip going.
        age("lastMovingTime", 33);
        drive(0);
        assertTrue(LocalizationService.isTracking());
        // The ages add up to 34 min = 2,040,000 ms since the last movement, which is over the
        // limit.
        age("lastMovingTime", 1);
        drive(0);
        assertFalse(LocalizationService.isTracking());
    }

    @Test
    public void recordingNeedsLocationPermissionAndConsent() throws Exception {
        signIn("none");
        // Both are denied before the activity is built, so the consent dialog shows at launch as
        // well as on the click.
        shadowOf(app).denyPermissions(FINE, BACKGROUND);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HtmlTexts.locationConsentMessage.toString(), dialog());
        Button record = main.findViewById(R.id.recordBouton);
        record.performClick();
        assertEquals(HtmlTexts.locationConsentMessage.toString(), dialog());
        // Accepting only sends the permission request. Robolectric does not answer it, so no
        // service is started and the label stays as it was.
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {FINE, BACKGROUND}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull(started(LocalizationService.class));
        assertEquals(app.getString(R.string.enregistrer), record.getText().toString());
        // started all the same (permission withdrawn meanwhile): the service asks to turn location on and stops
        app.startForegroundService(new Intent(app, LocalizationService.class));
        startService();
        // Runs the work the service posted, after which the dialog and the queued message below
        // are expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LocalizationService.isTracking());
        assertEquals("Merci d'allumer la localisation avec le GPS.", dialog());
        assertEquals(Collections.singletonList("Merci d'allumer la localisation avec le GPS."), prefs.getNotifEnAttente());

        // FINE alone is granted and consent is withdrawn, so the missing consent is now what the
        // click reports.
        shadowOf(app).grantPermissions(FINE);
        prefs.setDonneesAck(false);
        record.performClick();
        assertEquals(HtmlTexts.appDisabledMessage.toString(), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button is expected to open Register on its settings menu instead of
        // starting the service.
        assertEquals("paramètres", started(Register.class).getStringExtra("menu"));
        assertNull(started(LocalizationService.class));
    }

    @Test
    public void onlyTripsOfMoreThan61PointsAnd300mCountAndGapsSplitThem() throws Exception {
        signIn("none");
        // Scores as signIn() stored them, for comparison with the tracker's map after trips that
        // do not count.
        HashMap<String, Double> before = prefs.getScoreStatic();
        WeeklyStatsTracker trip = tracker(new HashMap<>(), new HashMap<>());
        at(2026, Calendar.MARCH, 11, 10);
        // 63 fixes give 61 points; 100 fixes at 3 m/s give 0.294 km: neither trip counts
        trip(trip, 63, 15);
        trip.computeStats();
        trip.reset();
        trip(trip, 100, 3);
        trip.computeStats();
        trip.reset();
        // The only change that non-counting trips are expected to leave is lastDayOfYear, added
        // with the value 0.
        before.put("lastDayOfYear", 0.0);
        assertEquals(before, trip.toMap());
        // 61 fixes | 400 s | 62 fixes | 400 s | 40 fixes | 300 s | 40 fixes: the 62, and the last two as one trip, count
        trip(trip, 61, 15);
        clock += 400000;
        trip(trip, 62, 15);
        clock += 400000;
        trip(trip, 40, 15);
        clock += 300000;
        trip(trip, 40, 15);
        trip.computeStats();
        assertEquals(2.0, trip.toMap().get("trajetSemaine"), 0);
        // the day's next trip, with a new recorder from the saved scores as each trip has, is its third
        prefs.setScoreStatic(trip.toMap());
        // A new tracker reads the scores just saved through prefs, so it goes on from trajetJour
        // 2; the clock still runs on from the same morning.
        WeeklyStatsTracker next = tracker(new HashMap<>(), new HashMap<>());
        trip(next, 70, 15);
        next.computeStats();
        assertEquals(3.0, next.toMap().get("trajetJour"), 0);

        // a stop of an hour between two trips weighs no more than one of 400 s: no distance, no idling fuel
        List<Double> afterStop = new ArrayList<>();
        // Each pass builds a new tracker and restarts the clock at 10:00 on 12 March, so the two
        // passes differ only in the length of the stop.
        for (long stop : new long[] {400000, 3600000}) {
            WeeklyStatsTracker t = tracker(new HashMap<>(), new HashMap<>());
            at(2026, Calendar.MARCH, 12, 10);
            trip(t, 70, 15);
            clock += stop;
            trip(t, 70, 15);
            t.computeStats();
            afterStop.add(t.toMap().get("co2Semaine"));
            afterStop.add(t.toMap().get("distanceSemaine"));
        }
        assertEquals(afterStop.subList(0, 2), afterStop.subList(2, 4));
    }

    @Test
    public void adviceDataThatCannotBeReadAddsNoTip() {
        List<Double> scores = Arrays.asList(0.0, 0.0, 0.0, 0.0);
        // AppConfig.readAsset gives null when the asset cannot be read
        DrivingAdvice advice = new DrivingAdvice(null, new JSONArray(), new JSONArray(), scores, scores, scores, scores, scores, 7);
        advice.selectTips();
        assertEquals(AppConfig.defaultTipsJson, advice.getDrivingTipsJson().toString());
    }

    @Test
    public void weekendAndMonthlyBuckets() throws Exception {
        signIn("none");
        // stored: four closed weekends, an open one of 25 km, a good month then a poor one of 150 km in the contract year from September 2025
        HashMap<String, Object> stats = new HashMap<>();
        // list(size, head...) pads with zeros, so this is [0, 35, 80, 30, 30]. Index 4 is the open
        // weekend and the indices before it are closed weekends.
        stats.put("scoreWE", list(5, 0, 35, 80, 30, 30));
        stats.put("_distanceWE", list(5, 0, 0, 0, 0, 25));
        stats.put("tempsWE", list(5, 0, 0, 0, 0, 600));
        // Months are counted from the contract start: September 2025 is index 0, so index 4
        // (January) scores 80, index 5 (February) scores 30 over 150 km, and March is index 6.
        stats.put("scoreFID", list(12, 0, 0, 0, 0, 80, 30));
        stats.put("distanceFID", list(12, 0, 0, 0, 0, 150, 150));
        stats.put("tempsFID", list(12, 0, 0, 0, 0, 3600, 3600));
        stats.put("weWasActive", list(12));
        stats.put("progression", list(2));
        stats.put("scoreSemestrePrecedent", 0.0);
        stats.put("distanceSemestrePrecedent", 0.0);
        stats.put("yearFid", 2025.0);
        HashMap<String, String> contract = new HashMap<>();
        contract.put("contrat", "AB1234567890");
        contract.put("valide", "1");
        contract.put("notifDeb", "0");
        contract.put("notifExp", "0");
        contract.put("dateDebut", "01/09/2025");
        double[] speeds = new double[100];
        Arrays.fill(speeds, 15);
        // 100 fixes give 98 points at 15 m/s, so 98 × 15 m = 1.47 km per trip.
        double km = 98 * 15 / 1000.0;

        // Saturday: a 100-point trip into the open weekend and into month 7 of the contract (March)
        WeeklyStatsTracker trip = tracker(stats, contract);
        at(2026, Calendar.MARCH, 14, 10);
        trip(trip, 100, 15);
        trip.computeStats();
        // Taken from the map after this single trip, so it weighs the new 100 against the stored
        // 30 and its 600.
        double time = trip.toMap().get("heureSemaine");
        assertEquals(25 + km, bucket(stats, "_distanceWE", 4), 1e-9);
        assertEquals((30 * 600 + 100 * time) / (600 + time), bucket(stats, "scoreWE", 4), 1e-9);
        assertEquals(km, bucket(stats, "distanceFID", 6), 1e-9);
        assertEquals(100, bucket(stats, "scoreFID", 6), 1e-9);
        assertEquals(Collections.singletonList(app.getString(R.string.pasBon1)), prefs.getNotifEnAttente());
        assertTrue(new File(app.getFilesDir(), "reporting/2025.csv").exists());

        // Monday: the weekend closes, moves into history and two of the last four score under 40; no second monthly message
        trip.reset();
        // at() returns the time it set, so monday holds 16 March 2026 at 10:00, which gives the
        // week number used below.
        Calendar monday = Calendar.getInstance();
        monday.setTimeInMillis(at(2026, Calendar.MARCH, 16, 10));
        trip(trip, 100, 15);
        trip.computeStats();
        // The closed weekends shift down one place: 35, 80 and 30 move to indices 0 to 2, the
        // weekend just closed goes to index 3, and the open slot 4 restarts at 0.
        assertEquals(list(5, 35, 80, 30, bucket(stats, "scoreWE", 3), 0), stats.get("scoreWE"));
        assertEquals(Arrays.asList(app.getString(R.string.pasBon1), app.getString(R.string.we)), prefs.getNotifEnAttente());
        assertEquals(app.getString(R.string.notifCompte1) + " 2 " + app.getString(R.string.notifCompte2), notification(3));
        // The file is named after the week just closed, that is Monday's WEEK_OF_YEAR minus one,
        // followed by the year.
        assertTrue(new File(app.getFilesDir(), "weekEnd/" + (monday.get(Calendar.WEEK_OF_YEAR) - 1) + "-2026.csv").exists());
        assertEquals(15, Files.readAllLines(new File(app.getFilesDir(), "reporting/2025.csv").toPath()).size()); // this year's report, once
        // Monday's trip also falls in March, so month 6 now holds the distance of two trips.
        assertEquals(2 * km, bucket(stats, "distanceFID", 6), 1e-9);

        // a contract not (yet) valid books nothing into the months
        contract.put("valide", "0");
        trip.reset();
        at(2026, Calendar.MARCH, 17, 10);
        trip(trip, 100, 15);
        trip.computeStats();
        assertEquals(2 * km, bucket(stats, "distanceFID", 6), 1e-9);
    }

    @Test
    public void messagesQueueWhileAwayAndShowOnTheDashboard() throws Exception {
        signIn("none");
        // With one message pending, the notification with id 3 shows that message itself; with
        // more pending, it shows the count, as asserted two lines below.
        new DrivingNotifier(app, "Premier").recordDetection();
        assertEquals("Premier", notification(3));
        new DrivingNotifier(app, "Second").recordDetection();
        // The detected message is not queued: after it the count is still 2, and the dashboard
        // lists only Premier and Second.
        new DrivingNotifier(app, app.getString(R.string.detected)).recordDetection();
        assertEquals(app.getString(R.string.notifCompte1) + " 2 " + app.getString(R.string.notifCompte2), notification(3));
        // Building the dashboard is expected to show the pending messages as one numbered dialog
        // and to empty both the queue and its counter.
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1. Premier\n2. Second\n", dialog());
        assertEquals(0, prefs.getNbrNotifAttente());
        assertTrue(prefs.getNotifEnAttente().isEmpty());
        // while the dashboard is visible a message comes as a dialog, not as a notification; as many once it was left and shown again
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        DrivingNotifier notifier = new DrivingNotifier(app, "Troisième");
        notifier.recordDetection();
        // Dialog counts before and after each broadcast: indices 0 and 1 while the dashboard is
        // first shown, and 2 and 3 after pause() and resume().
        int[] dialogs = new int[4];
        for (int i = 0; i < 4; i += 2) {
            if (i > 0) dashboard.pause().resume();
            dialogs[i] = ShadowDialog.getShownDialogs().size();
            notifier.broadcastNotification();
            shadowOf(Looper.getMainLooper()).idle();
            dialogs[i + 1] = ShadowDialog.getShownDialogs().size();
        }
        assertEquals(dialogs[1] - dialogs[0], dialogs[3] - dialogs[2]);
        // cancelAll() ran before, so null here means neither broadcast posted a notification under
        // id 3.
        assertNull(notification(3));
        assertEquals("Troisième", dialog());
        notifier.postStatusNotification();
        assertEquals("Troisième", status());
    }

    /** A user signed in with consent given, location allowed and the default scores of a new account. */
    private void signIn(String pastille) {
        prefs.setLoggedIn(true);
        HashMap<String, String> user = new HashMap<>();
        user.put("email", "driver@example.com");
        user.put("pastille", pastille);
        user.put("co2V7", "120");
        user.put("energieVehicule", "1");
        user.put("activateScoreco", "1");
        prefs.setUserStatic(user);
        HashMap<String, Double> scores = new HashMap<>();
        // Keys of a new account: those starting with note, score or eco get -1, semaineMois gets
        // 1, and the rest get 0. For example, scoreSemaine and economique become -1 and co2Solde
        // becomes 0.
        for (String key : ("lastWeek lastMonth semaineMois trajetSemaine trajetJour trajetNuit tempsTrajetMois heureSemaine"
                + " heureSemaineMoyenne heureSemaineDerniere heureNuit distanceSemaine distanceSemaineDerniere distanceSemaineMoyenne"
                + " noteVirage noteFreinage co2Semaine co2SemaineMoyenne co2SemaineDerniere scoreSemaine scoreSemaineDerniere"
                + " scoreMoyenne economique ecoSemaine ecoSemaineDerniere ecoMoyenne co2Compense co2Solde").split(" ")) {
            scores.put(key, key.matches("(note|score|eco).*") ? -1.0 : key.equals("semaineMois") ? 1.0 : 0.0);
        }
        prefs.setScoreStatic(scores);
        shadowOf(app).grantPermissions(FINE, BACKGROUND);
    }

    /** Creates the LocalizationService the app asked Android to start. */
    private LocalizationService startService() {
        Intent intent = started(LocalizationService.class);
        assertNotNull("LocalizationService not started", intent);
        // Built from the app's own intent so its extras reach onStartCommand; startCommand(0, 1)
        // passes no flags and start id 1. The controller is kept for field(), age() and
        // tearDown().
        service = Robolectric.buildService(LocalizationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** The next intent the app started for that activity or service, the others before it dropped. */
    static Intent started(Class<?> c) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Activities and services wait in separate queues of ShadowApplication, and the type of c
        // decides which one is drained; the result is null when that queue runs out.
        boolean activity = Activity.class.isAssignableFrom(c);
        for (Intent i; (i = activity ? shadow.getNextStartedActivity() : shadow.getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    /**
     * Sets the clock to the start of the given hour and returns it, using Calendar's zero-based
     * month constants and the default time zone.
     */
    private long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() also zeroes seconds and milliseconds, which set() with five fields would
        // otherwise leave at the current time.
        c.clear();
        c.set(year, month, day, hour, 0);
        return clock = c.getTimeInMillis();
    }

    /** Hands one fix a second, heading north along a straight road, to the callback the service registered with the fused location client. */
    private void drive(double... speeds) throws Exception {
        // Reads the callback by reflection from the service built by startService(), so drive()
        // fails if no service was started.
        LocationCallback callback = field("locationCallback");
        for (double v : speeds) callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(v))));
        // Idling once after the whole batch runs any work the callback posted to the main looper
        // before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Location fix(double speed) throws InterruptedException {
        Location fix = new Location("fused");
        fix.setTime(clock);
        // Both the wall time and the elapsed-realtime nanoseconds come from clock (clock ×
        // 1,000,000 ns), so the two stay in step.
        fix.setElapsedRealtimeNanos(clock * 1000000);
        fix.setLatitude(latitude += speed / 111200);
        fix.setLongitude(2.35);
        fix.setSpeed((float) speed);
        fix.setBearing(0);
        clock += 1000;
        // the recorder keeps a fix only once the wall clock has moved on from the fix before the last
        Thread.sleep(2);
        return fix;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // The cast is unchecked: if the caller's declared type does not match the field, a
        // ClassCastException comes at the assignment.
        Field f = LocalizationService.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(service.get());
    }

    /** Moves a clock of the service back, as if that many minutes had gone by since. */
    private void age(String name, long minutes) throws Exception {
        Field f = LocalizationService.class.getDeclaredField(name);
        f.setAccessible(true);
        // Subtracts minutes × 60000 ms from a long field, so 16 minutes is 960,000 ms; calling it
        // twice adds the ages up.
        f.setLong(service.get(), f.getLong(service.get()) - minutes * 60000);
    }

    /** The app's iBeacon region that the service ranges, and a sighting of the car's beacon handed to its range notifier. */
    private void sight() {
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        Region region = beacons.getRangedRegions().iterator().next();
        // 4660 is 0x1234 in decimal and 7 is the third identifier, so the beacon matches the
        // region ranged for pastille 12:34:FF:FF:00:07; id1 is copied from the region.
        Beacon car = new Beacon.Builder().setId1(region.getId1().toString()).setId2("4660").setId3("7").build();
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) notifier.didRangeBeaconsInRegion(Collections.singletonList(car), region);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WeeklyStatsTracker tracker(HashMap<String, Object> stats, HashMap<String, String> contract) {
        // Passes the user, scores and tips as prefs hold them now, so a tracker built after
        // prefs.setScoreStatic starts from the saved scores.
        return new WeeklyStatsTracker(app, prefs.getUserStatic(), prefs.getScoreStatic(), prefs.getConseilsAuto(), prefs.getConseilsEco(), stats, contract);
    }

    private void trip(WeeklyStatsTracker trip, int fixes, double speed) throws Exception {
        // Feeds fixes straight to the tracker with no service involved; each fix takes the next
        // second from clock.
        for (int i = 0; i < fixes; i++) trip.addLocation(fix(speed), false);
    }

    private static ArrayList<Double> list(int size, double... head) {
        // A list of size zeros with its first entries replaced by head; a head longer than size
        // throws IndexOutOfBoundsException.
        ArrayList<Double> l = new ArrayList<>(Collections.nCopies(size, 0.0));
        for (int i = 0; i < head.length; i++) l.set(i, head[i]);
        return l;
    }

    @SuppressWarnings("unchecked")
    private static double bucket(HashMap<String, Object> stats, String key, int i) {
        // Throws NullPointerException if the key is absent, and ClassCastException if it does not
        // hold a list.
        return ((List<Double>) stats.get(key)).get(i);
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialog() {
        // Message of the most recently shown alert dialog; this fails if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String status() {
        return notification(367498098);
    }

    private String notification(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Null when no notification has this id. Otherwise it reads the big-text extra that
        // Notification.BigTextStyle sets, and a notification without that extra throws a
        // NullPointerException here.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
