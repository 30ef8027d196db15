/*
 * Exercises the app's background work under Robolectric against the AwsStandIn servers: the
 * MinutePing sync loop, the contract checks it runs, S3 file uploads, PingService, the boot
 * receiver and push messages. Each test starts from start(), makes an account through signUp, may
 * add an insurer record with insurer(), then runs MinutePing with startLoop until a condition on
 * SessionPrefs holds. stop() interrupts the loop's pause and waits for the service to stop itself.
 * SessionPrefs, the static Application flags and the AwsStandIn tables and objects are shared, so
 * a test that changes a static flag has to put it back.
 */
package fr.dorriria.amomdrive;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoDeviceHelper;
import com.amazonaws.regions.Regions;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import awsstandin.AwsStandIn;
import fr.dorriria.amomdrive.Receivers.MyReceiver;
import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.Services.MinutePing;
import fr.dorriria.amomdrive.Services.PingService;
import fr.dorriria.amomdrive.Services.PushListenerService;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

/**
 * Background work against the AWS stand-in: the sync loop MinutePing and the contract checks it runs, the
 * S3 uploads, the daily ping, the boot receiver and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Contract records in this table are read back by contract number and birth date, as in
     * aws.item(FID, contract, birth).
     */
    private static final String FID = "amomdrive-mobilehub-5096759-tableFID";
    /**
     * signUp stores this birth date and most insurer records use it, so the two match; the
     * mismatch case passes a different date on purpose.
     */
    private static final String BIRTH = "01/02/1980";
    private AwsStandIn aws;
    private android.app.Application app;
    private SessionPrefs prefs;
    /**
     * The Register activity of the last signUp, reused as the context for a later sign-in on the
     * same phone.
     */
    private Register home;

    @Before
    public void start() {
        aws = AwsStandIn.start();
        // Reset before every test, so later checks such as exactly 2 trace items or 5 objects only
        // count what this test made.
        aws.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = new SessionPrefs(app);
        Application.setBackground(); // a fresh process shows no screen yet (the flag is static)
    }

    @Test
    public void syncLoopUploadsScoresPastilleAndContract() {
        signUp("ann@example.com", "AA:BB:CC:DD:EE:01", "AB1234567890");
        insurer("AB1234567890", BIRTH, "_", "01/01/2020", "31/12/2099", "0");
        // The scores row written at sign-in; its "updated" value is the baseline the loop must
        // move past.
        double before = (Double) aws.items("amomdrive-mobilehub-5096759-scores").get(0).get("updated");
        prefs.setTransmissionError(true); // a trip ended (LocalizationService.stopTracking)
        prefs.setPastilleToSync(true); // a pastille was paired
        assertTrue(prefs.isSetContrat()); // the sign-in stored a contract
        // All three flags are cleared by different steps of a pass: scores sent, pastille traced
        // and contract claimed (valide "1").
        ServiceController<MinutePing> loop = startLoop(() -> !prefs.getTransmissionError() && !prefs.getPastilleToSync()
                                                          && "1".equals(prefs.getContrat().get("valide")));
        Map<String, Object> scores = aws.item("amomdrive-mobilehub-5096759-scores", prefs.getUid(), "ann@example.com");
        assertTrue((Double) scores.get("updated") > before);
        assertEquals(2, aws.items("amomdrive-mobilehub-5096759-pastilleTrace").size());
        assertEquals("ann@example.com", aws.item(FID, "AB1234567890", BIRTH).get("email"));
        assertEquals(app.getString(R.string.AMAMODrive), text(shadowOf(loop.get()).getLastForegroundNotification()));
        stop(loop);
        // The contract check clears its own flag once it has claimed the record.
        assertFalse(prefs.isSetContrat());
    }

    @Test
    public void syncLoopRunsOnlyWhilePendingAndRetriesAfterAnUnknownError() {
        // startCommand runs the handler at once; with no user logged in the service stops itself
        // before any loop.
        ServiceController<MinutePing> loggedOut = Robolectric.buildService(MinutePing.class).create().startCommand(0, 1);
        assertTrue(shadowOf(loggedOut.get()).isStoppedBySelf()); // logged out: no loop at all
        loggedOut.destroy();
        signUp("bea@example.com", "none", "BE1234567890");
        // With no contract to check and no transmission error set, the loop has nothing pending.
        prefs.setSetContrat(false);
        ServiceController<MinutePing> idle = Robolectric.buildService(MinutePing.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(idle.get()).isStoppedBySelf()); // nothing pending: no pass, no pause
        idle.destroy();

        prefs.setSetContrat(true);
        Map<String, Object> record = insurer("BE1234567890", BIRTH, "_", "01/01/2020", "31/12/2099", "0");
        record.put("overrideContratDate", "never"); // a record the mapper cannot read: an unknown error
        aws.putItem(FID, record);
        // The pass that fails on the unreadable record leaves the transmission error set, which is
        // the condition waited on here.
        ServiceController<MinutePing> loop = startLoop(prefs::getTransmissionError);
        assertTrue(prefs.isSetContrat()); // both flags kept: the next pass tries again
        // A readable value lets the next pass succeed; wake() starts that pass now instead of
        // after the pause.
        record.put("overrideContratDate", 0);
        aws.putItem(FID, record);
        wake();
        TestSupport.waitFor(() -> !prefs.getTransmissionError() && !prefs.isSetContrat());
        assertEquals("bea@example.com", aws.item(FID, "BE1234567890", BIRTH).get("email"));
        stop(loop);
    }

    @Test
    public void syncLoopLogsOutWhenAnotherDeviceSignedInLast() {
        signUp("cid@example.com", "none", null);
        // The user name and pool id under which CognitoDeviceHelper caches this phone's device
        // key.
        String user = "cid%40example.com", pool = "USER_POOL_ID";
        // Saved so that it can be put back after the second sign-in has registered a new device.
        String mine = CognitoDeviceHelper.getDeviceKey(user, pool, app);
        // Another phone signs in to the same account: a new device, the newest
        CognitoDeviceHelper.clearCachedDevice(user, pool, app);
        // Signing out together with the cleared cache makes the next signIn register a new device,
        // which becomes the account's newest.
        new CognitoUserPool(app, pool, "CLIENT_ID", "CLIENT_SECRET", new ClientConfiguration(), Regions.EU_CENTRAL_1).getUser(user).signOut();
        HashMap<String, String> settings = prefs.getUserStatic();
        settings.put("password", "Secret123");
        prefs.setUserStatic(settings); // as the SignIn screen does
        auth(callback -> new CloudSyncManager(home).signIn(callback));
        // Restoring the old key makes this phone an older device than the newest one, which the
        // loop then detects.
        CognitoDeviceHelper.cacheDeviceKey(user, pool, mine, app);
        prefs.setTransmissionError(true);
        // The loop ends by raising notification id 3 with the otherDevice text.
        ServiceController<MinutePing> loop = startLoop(() -> notification() != null);
        assertEquals(app.getString(R.string.otherDevice), notification());
        assertFalse(prefs.isLoggedIn());
        assertTrue(prefs.getUserStatic().isEmpty());
        // Logging out starts PingService, seen as the next started service.
        assertEquals(PingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        stop(loop);
        Application.setOtherDeviceConnected(false); // a static: the next test starts with a fresh app
    }

    @Test
    public void scoresUploadReportsAFailedSessionOnce() throws InterruptedException {
        signUp("ova@example.com", "none", null);
        // two hours later the saved session has run out, and the servers fail
        SDKGlobalConfiguration.setGlobalTimeOffset(-7200);
        // The HttpServer that AwsStandIn exposes through a system property; its root handler is
        // swapped for one that answers 500 with no body (length -1).
        HttpServer server = (HttpServer) System.getProperties().get("awsstandin.server");
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // Callbacks arrive on worker threads, so the list must be safe for concurrent adds.
        List<Exception> results = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> worker = new AtomicReference<>();
        try {
            new CloudSyncManager(app).uploadScores(new CloudSyncManager.TaskCallback() {
                public void onSuccess() { results.add(null); }
                // The failing thread is kept so that the test can join it and count any further
                // callback before checking the size.
                public void onFailure(Exception e) { worker.set(Thread.currentThread()); results.add(e); }
            });
            TestSupport.waitFor(() -> worker.get() != null);
            // Waits up to 60 s for that thread to finish, so a second callback from it would
            // already be in results.
            worker.get().join(60000);
        } finally {
            // The clock offset and system properties are process-wide, so they are undone even
            // when waiting fails.
            SDKGlobalConfiguration.setGlobalTimeOffset(0);
            System.getProperties().remove("awsstandin.answering");
            AwsStandIn.start();
        }
        // Exactly one callback, and it is a failure: the failed session is reported once.
        assertEquals(1, results.size());
        assertNotNull(results.get(0));
    }

    @Test
    public void contractClaimRaisesEachNoticeOnceAndKeepsItForTheFidelityPage() {
        signUp("dee@example.com", "none", "DE1234567890");
        // A start date in the future, an end date in the past and MED "1" raise three notices:
        // start, expiry and MED.
        insurer("DE1234567890", BIRTH, "_", "01/01/2999", "01/01/2000", "1");
        // The count notification reads part one, the number of notices, then part two.
        String three = app.getString(R.string.notifCompte1) + " 3 " + app.getString(R.string.notifCompte2);
        stop(startLoop(() -> three.equals(notification())));
        assertEquals("dee@example.com", aws.item(FID, "DE1234567890", BIRTH).get("email"));
        List<String> notices = Arrays.asList(app.getString(R.string.DebPart1) + " 01/01/2999 " + app.getString(R.string.DebPart2),
            app.getString(R.string.ExpPart1) + " 01/01/2000 " + app.getString(R.string.ExpPart2), app.getString(R.string.MED));
        assertEquals(new HashSet<>(notices), new HashSet<>(prefs.getNotifEnAttente()));
        // Each message to show is a notice followed by a newline, as messages() builds them.
        assertEquals(messages(notices), prefs.getMessageToShow());

        prefs.setSetContrat(true); // checked again: the same notices are not raised twice
        stop(startLoop(() -> !prefs.isSetContrat()));
        // A second check of the same record leaves the count at 3, so no notice is added twice.
        assertEquals(3, prefs.getNbrNotifAttente());
        assertEquals(messages(notices), prefs.getMessageToShow());
    }

    @Test
    public void contractNoticesForUnknownMismatchedLinkedAndUnusedContracts() {
        signUp("eve@example.com", "none", "EV1234567890");
        // With no record for the contract, the check writes one with valide "0" and raises no
        // notice yet.
        stop(startLoop(() -> !prefs.isSetContrat())); // no record: one is made, waiting for the insurer
        Map<String, Object> own = aws.item(FID, "EV1234567890", BIRTH);
        assertEquals("eve@example.com", own.get("email"));
        assertEquals("0", own.get("valide"));
        assertTrue(prefs.getMessageToShow().isEmpty());
        HashMap<String, String> contract = prefs.getContrat();
        // 8 × 86400000 ms is eight days before now, past the week the check allows without news.
        contract.put("notif", Long.toString(System.currentTimeMillis() - 8 * 86400000L)); // a week without news
        prefs.setContrat(contract);
        prefs.setSetContrat(true);
        assertNotice(R.string.NoShow);

        signUp("fay@example.com", "none", "FA1234567890");
        // Birth date 02/02/1980 differs from the 01/02/1980 the account stored, which gives
        // BadBirthDate.
        insurer("FA1234567890", "02/02/1980", "_", "01/01/2020", "31/12/2099", "0");
        assertNotice(R.string.BadBirthDate);

        signUp("gus@example.com", "none", "GU1234567890");
        // A record already holding another e-mail gives LinkedContrat.
        insurer("GU1234567890", BIRTH, "hal@example.com", "01/01/2020", "31/12/2099", "0");
        assertNotice(R.string.LinkedContrat);
        assertEquals(3, prefs.getNbrNotifAttente());
    }

    @Test
    public void sendFilesUploadsEachFolderAndDropsSmallRawData() throws IOException {
        signUp("ida@example.com", "none", null);
        List<File> files = new ArrayList<>();
        // One 2000-byte file in each of the five upload folders.
        for (String folder : new String[] {"scoresDetails", "rawData", "reporting", "weekEnd", "pingPong"})
            files.add(file(folder, "1.csv", 2000));
        // A rawData file of 1024 bytes must be deleted without upload, as the total of 5 objects
        // shows.
        File small = file("rawData", "2.csv", 1024);
        new CloudSyncManager(app).sendFiles();
        TestSupport.waitFor(() -> files.stream().noneMatch(File::exists) && !small.exists());
        for (File f : files)
            assertEquals(2000, aws.objects().get("BUCKET_NAME/uploads/" + f.getParentFile().getName() + "/ida@example.com/1.csv").length);
        assertEquals(5, aws.objects().size());
    }

    @Test
    public void sendFilesKeepsFilesWhileOffline() throws IOException {
        signUp("jo@example.com", "none", null);
        File report = file("reporting", "1.csv", 10);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null); // the phone is offline: the transfer waits
        new CloudSyncManager(app).sendFiles();
        // Checked straight after sendFiles: while offline nothing is sent and the file is kept.
        assertTrue(report.exists());
        assertTrue(aws.objects().isEmpty());
        // Back online, the next sendFiles sends the file and deletes it.
        shadowOf(network).setActiveNetworkInfo(online);
        new CloudSyncManager(app).sendFiles();
        TestSupport.waitFor(() -> !report.exists());
        assertTrue(aws.objects().containsKey("BUCKET_NAME/uploads/reporting/jo@example.com/1.csv"));
    }

    @Test
    public void pingServiceRunsInTheForegroundAndSendsTheDeviceRowOnLogout() {
        signUp("kim@example.com", "none", null);
        ServiceController<PingService> ping = Robolectric.buildService(PingService.class).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.AMAMODrive), text(shadowOf(ping.get()).getLastForegroundNotification()));
        // The running service publishes itself in a static field.
        assertEquals(ping.get(), PingService.instance);
        new CloudSyncManager(app).logout();
        // Logout makes PingService upload one row and stop itself.
        TestSupport.waitFor(() -> aws.objects().size() == 1 && shadowOf(ping.get()).isStoppedBySelf());
        String key = aws.objects().keySet().iterator().next();
        assertTrue(key, key.matches("BUCKET_NAME/uploads/pingPong/kim@example.com/\\d+\\.csv"));
        // The uploaded row is "DI," followed by the account's e-mail and a trailing comma.
        assertEquals("DI,kim@example.com,", new String(aws.objects().get(key)));
        // The local pingPong folder is emptied once the row is sent.
        TestSupport.waitFor(() -> new File(app.getFilesDir(), "pingPong").list().length == 0);
        ping.destroy();
    }

    @Test
    public void bootRestartsTheServicesTheSavedStateAsksFor() {
        // With no saved login the receiver starts PingService alone.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // logged out
        assertEquals(Arrays.asList(PingService.class), started());

        HashMap<String, String> settings = new HashMap<>();
        settings.put("email", "lea@example.com");
        settings.put("pastille", "AA:BB:CC:DD:EE:02");
        prefs.setUserStatic(settings);
        prefs.setLoggedIn(true);
        prefs.setTransmissionError(true);
        // Logged in with a pastille and a pending transmission, but with the server out of reach
        // only LocalizationService and PingService start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // no ping answer: the server is out of reach
        assertEquals(Arrays.asList(LocalizationService.class, PingService.class), started());

        // The host's part: /system/bin/ping answers (it is absent here)
        BroadcastReceiver online = new MyReceiver() {
            @Override
            public boolean canReachServer() {
                return true;
            }
        };
        online.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once the server answers, the pending transmission also starts MinutePing, first in the
        // list.
        assertEquals(Arrays.asList(MinutePing.class, LocalizationService.class, PingService.class), started());
        prefs.setTransmissionError(false);
        settings.put("pastille", "none");
        prefs.setUserStatic(settings);
        online.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With nothing pending and no pastille, the boot starts PingService alone again.
        assertEquals(Arrays.asList(PingService.class), started());
    }

    @Test
    public void pushShowsItsBodyAndGoesToPinpoint() {
        signUp("max@example.com", "none", null);
        // A push that is not silent ("0") shows its body in notification id 3 while no screen
        // shows.
        push("0");
        assertEquals("Drive safe", notification());
        // The receipt is also sent to Pinpoint as a background campaign event.
        TestSupport.waitFor(() -> aws.events().contains("_campaign.received_background"));
    }

    @Test
    public void pushShowsADialogInTheAppAndNothingWhenSilent() {
        signUp("ned@example.com", "none", null);
        // A set-up MainActivity puts the app in the foreground, so the push shows a dialog instead
        // of a notification.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        push("0");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Drive safe", shadowOf(dialog).getMessage().toString());
        assertNull(notification());
        dialog.dismiss();
        push("1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A silent push ("1") shows no new dialog, so the latest one is still the dismissed one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        main.pause().stop().destroy();
    }

    /** Creates an account through the app (sign-up, e-mailed code, confirmation with sign-in) on this phone. */
    private void signUp(String email, String pastille, String contract) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("email", email);
        settings.put("password", "Secret123");
        settings.put("pastille", pastille);
        settings.put("activateScoreco", "0");
        // The contract and birth date are stored only when a contract is given, so signing in has
        // a contract to store.
        if (contract != null) {
            settings.put("contrat", contract);
            settings.put("dateNaissance", BIRTH);
        }
        prefs.setUserStatic(settings);
        home = Robolectric.buildActivity(Register.class).get();
        // The handler ignores both outcomes; success shows up as the e-mailed code that the next
        // line waits for.
        new CloudSyncManager(home).signUp(new SignUpHandler() {
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) { }
            public void onFailure(Exception e) { }
        });
        TestSupport.waitFor(() -> aws.lastCode(email) != null);
        // Confirmation also signs in, which is why the account is logged in afterwards.
        auth(callback -> new CloudSyncManager(home).confirmSignUp(aws.lastCode(email), callback));
        assertTrue(prefs.isLoggedIn());
    }

    private static void auth(Consumer<CloudSyncManager.AuthCallback> call) {
        AtomicReference<String> result = new AtomicReference<>();
        // Each error callback records the exception text, so a failure shows it as the actual
        // value in the assertEquals below; onCodeSent records nothing and the wait goes on.
        call.accept(new CloudSyncManager.AuthCallback() {
            public void onSignInError(Exception e) { result.set(e.toString()); }
            public void onVerifyError(Exception e) { result.set(e.toString()); }
            public void onRetryError(Exception e) { result.set(e.toString()); }
            public void onCodeSent(String destination) { }
            public void onSuccess() { result.set("ok"); }
        });
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
    }

    /** A valid contract record as the insurer provisions it. */
    private Map<String, Object> insurer(String contract, String birth, String email, String from, String to, String med) {
        // The record is stored as valid ("1"); it is returned so that a test can change a field
        // and put it again.
        Map<String, Object> record = new HashMap<>();
        record.put("contrat", contract);
        record.put("dateNaissance", birth);
        record.put("email", email);
        record.put("valide", "1");
        record.put("dateDebut", from);
        record.put("dateFin", to);
        record.put("MED", med);
        aws.putItem(FID, record);
        return record;
    }

    /** Starts the loop as startService does (onHandleIntent on the service's worker thread) and waits for the state. */
    private static ServiceController<MinutePing> startLoop(BooleanSupplier until) {
        // The controller is returned once until holds; the loop may still be running, so callers
        // end it with stop().
        ServiceController<MinutePing> loop = Robolectric.buildService(MinutePing.class).create().startCommand(0, 1);
        TestSupport.waitFor(until);
        return loop;
    }

    /** Ends the loop's 20 s pause between passes (an interrupt shortens it) so that it checks the flags again. */
    private static void wake() {
        // The IntentService worker thread is found by its name, the only handle on the loop's
        // thread.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("IntentService[MinutePing]"))
                t.interrupt();
    }

    /** Wakes the loop, which stops the service once nothing is pending. */
    private static void stop(ServiceController<MinutePing> loop) {
        wake();
        // The service stops itself only after a pass finds nothing pending.
        TestSupport.waitFor(() -> shadowOf(loop.get()).isStoppedBySelf());
        loop.destroy();
    }

    private void assertNotice(int notice) {
        // Waits for the contract flag to clear with the expected notice pending.
        stop(startLoop(() -> !prefs.isSetContrat() && prefs.getNotifEnAttente().contains(app.getString(notice))));
        // The messages to show hold only this notice, even when earlier accounts raised others.
        assertEquals(messages(Arrays.asList(app.getString(notice))), prefs.getMessageToShow());
    }

    private static HashSet<String> messages(List<String> notices) {
        HashSet<String> lines = new HashSet<>();
        // Each notice gets a trailing newline, as the app stores messages to show.
        notices.forEach(n -> lines.add(n + "\n"));
        return lines;
    }

    private File file(String folder, String name, int size) throws IOException {
        // Files live under the app's files directory in a folder named after their upload folder.
        File f = new File(app.getFilesDir(), folder + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The file holds size zero bytes; only its length matters to the upload rules.
            out.write(new byte[size]);
        }
        return f;
    }

    /** The services started since the last call, once the receiver's thread has started PingService. */
    private List<Class<?>> started() {
        List<Class<?>> services = new ArrayList<>();
        TestSupport.waitFor(() -> {
            // Drains every started-service intent, in start order, on each poll.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    services.add(Class.forName(i.getComponent().getClassName()));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // PingService is started last on every boot path, so finding it means the list is
            // complete.
            return services.contains(PingService.class);
        });
        return services;
    }

    /** Delivers a GCM message as Google Play services does: a RECEIVE intent to the app's listener service. */
    private void push(String silent) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("from", "1234567890")
            .putExtra("pinpoint.notification.title", "Velora Go")
            .putExtra("pinpoint.notification.body", "Drive safe")
            .putExtra("pinpoint.notification.silentPush", silent)
            .putExtra("pinpoint.campaign.campaign_id", "campaign")
            .putExtra("pinpoint.campaign.campaign_activity_id", "activity");
        // Android's part too: it lists the app's process, in the foreground while a screen shows (Pinpoint asks)
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // The process importance follows Application's foreground flag, which is what Pinpoint
        // reads.
        process.importance = Application.isInForeground() ? IMPORTANCE_FOREGROUND : IMPORTANCE_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // The message is handled within startCommand, before the service is destroyed.
        Robolectric.buildService(PushListenerService.class, message).create().startCommand(0, 1).destroy();
    }

    /** The text of the app's message notification (id 3), or null. */
    private String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 is the app's message notification; the text is read from its big-text extra.
        Notification n = shadowOf(manager).getNotification(3);
        return n == null ? null : String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT));
    }

    private static String text(Notification n) {
        // Foreground notifications carry their text in EXTRA_TEXT, not the big-text extra.
        return String.valueOf(n.extras.get(Notification.EXTRA_TEXT));
    }
}
