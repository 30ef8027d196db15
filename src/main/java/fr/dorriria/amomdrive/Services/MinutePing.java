/*
 * Keeps re-syncing a logged-in user's pending work with the cloud every 20 seconds, as long as the
 * user stays logged in and any of the three SessionPrefs flags is set: transmission error,
 * pastille to sync, or contract to set. Each pass asks CloudSyncManager whether this is still the
 * registered device. On the same device it starts the score upload, the attribute sync or the
 * account refresh, one for each flag that is set. Their callbacks clear the flags on success or
 * set them again on failure, and that is what ends the loop. Contract failures become user
 * notifications, and updateNotifications stores the pending contract messages in SessionPrefs.
 */
package fr.dorriria.amomdrive.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

import java.util.HashMap;
import java.util.HashSet;

public class MinutePing extends IntentService {
    private static final String TAG = MinutePing.class.getSimpleName();
    /**
     * Set to true when the loop starts and back to false in onDestroy. It is static, so isRunning
     * can be read without binding to the service.
     */
    private static boolean running = false;
    /**
     * Handed to bound clients, which can then call setListener on this instance.
     */
    private final IBinder binder = new MinutePing.LocalBinder();
    SessionPrefs prefs;
    /**
     * Stays null until a bound client calls setListener, so every use checks for null first.
     */
    private MinutePing.PingListener listener;

    public MinutePing() {
        super("MinutePing");

    }

    /**
     * fonction qui gere la boucle de verif des differents etats de l'utilisateur
     *
     */
    private void runPingLoop()
    {
        // Above N_MR1 means API 26 or later. The service is put in the foreground there, and it
        // happens again here because onCreate may have run before the loop started.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            showForegroundNotification();
        }

        running = true;
        // Reads the flags again on each pass. A callback that clears the last set flag, or a
        // logout, ends the loop after the current 20-second sleep.
        while ((prefs.getTransmissionError() || prefs.getPastilleToSync() || prefs.isSetContrat()) && prefs.isLoggedIn()) {
            // Each pass creates a new manager, and that pass's callbacks capture it, so follow-up
            // calls such as sendFiles use the same instance.
            final CloudSyncManager cloudSync = new CloudSyncManager(this);

            // Used both by refreshAccount and by queryValidContracts after a successful score
            // upload.
            final CloudSyncManager.TaskCallback contractCallback = new CloudSyncManager.TaskCallback() {
                @Override
                public void onSuccess() {
                    prefs.setSetContrat(false);
                    Log.e(TAG, "Contrat: not");
                    updateNotifications();
                }

                @Override
                public void onFailure(Exception e) {
                    updateNotifications();
                    // The contract flag is cleared first. Only the final else branch sets it back,
                    // so any recognised error ends the contract retries.
                    prefs.setSetContrat(false);
                    // With a null message, no notification is shown and the contract flag stays
                    // false, so the contract is not retried.
                    if(e.getMessage()!=null) {
                        if (e.getMessage().equalsIgnoreCase("NoShow")) {
                            showNotification(getResources().getString(R.string.NoShow));
                        }else if (e.getMessage().equalsIgnoreCase("LinkedContrat")) {
                            showNotification(getResources().getString(R.string.LinkedContrat));
                        }else if (e.getMessage().equalsIgnoreCase("MED")) {
                            showNotification(getResources().getString(R.string.MED));
                        }else if (e.getMessage().equalsIgnoreCase("BadBirthDate")) {
                            showNotification(getResources().getString(R.string.BadBirthDate));
                        }else if (e.getMessage().equalsIgnoreCase("Exp")) {
                            // The message is built as ExpPart1, a space, the contract's dateFin
                            // value, a space, then ExpPart2. For example, "A" + " " + "X" + " " +
                            // "B" gives "A X B".
                            String expString = getResources().getString(R.string.ExpPart1)+" "+prefs.getContrat().get("dateFin")+" "+getResources().getString(R.string.ExpPart2);
                            showNotification(expString);
                        }else if (e.getMessage().equalsIgnoreCase("Deb")) {
                            String expString = getResources().getString(R.string.DebPart1)+" "+prefs.getContrat().get("dateDebut")+" "+getResources().getString(R.string.DebPart2);
                            showNotification(expString);
                        }else {
                            // An unrecognised error sets both flags back so the next pass retries.
                            // The transmission flag makes that pass upload scores again, and that
                            // in turn queries the contracts again.
                            prefs.setSetContrat(true);
                            prefs.setTransmissionError(true);
                        }
                    }
                }
            };

            final CloudSyncManager.TaskCallback pingCallback = new CloudSyncManager.TaskCallback() {
                @Override
                public void onSuccess() {
                    prefs.setTransmissionError(false);
                    // Queued files are sent only after the scores upload succeeds. The contract
                    // query is skipped when no contract is stored.
                    cloudSync.sendFiles();
                    if(!prefs.getContrat().isEmpty())
                        cloudSync.queryValidContracts(contractCallback);
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    prefs.setTransmissionError(true);
                }
            };

            final CloudSyncManager.TaskCallback pastilleCallback = new CloudSyncManager.TaskCallback() {
                @Override
                public void onSuccess() {
                    prefs.setPastilleToSync(false);
                }

                @Override
                public void onFailure(Exception e) {
                    prefs.setPastilleToSync(true);
                    e.printStackTrace();
                }
            };

            // Pastille sync runs in two steps: updateAttributes first, then savePastilleTrace only
            // if it succeeds. A failure in either step keeps the pastille flag set.
            final CloudSyncManager.TaskCallback syncCallback = new CloudSyncManager.TaskCallback() {
                @Override
                public void onSuccess() {
                    cloudSync.savePastilleTrace(pastilleCallback);
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    prefs.setPastilleToSync(true);
                }
            };

            cloudSync.checkDevice(new CloudSyncManager.DeviceCheckListener() {
                @Override
                public void onNewDevice() {
                    // Logging out and alerting only happen when the user has static score data.
                    // The transmission flag is cleared so that this device stops retrying uploads.
                    if (prefs.isLoggedIn()) {
                        if (!prefs.getScoreStatic().isEmpty()) {
                            if (listener != null)
                                listener.onPingStarted();
                            cloudSync.logout();
                            DrivingNotifier drivingNotifier = new DrivingNotifier(MinutePing.this, getResources().getString(R.string.otherDevice));
                            drivingNotifier.alertIfLocalizationOff();
                            drivingNotifier.recordDetection();
                            prefs.setTransmissionError(false);
                        }
                    }
                }

                @Override
                public void onSameDevice() {
                    if (prefs.isLoggedIn()) {
                        if (!prefs.getScoreStatic().isEmpty()) {

                            if (listener != null)
                                listener.onPingStopped();
                            // Each flag starts its own request independently, so one pass can
                            // start up to three requests.
                            if (prefs.getTransmissionError()) {
                                cloudSync.uploadScores(pingCallback);
                            }
                            if (prefs.getPastilleToSync()) {
                                cloudSync.reloadAttributes();
                                cloudSync.updateAttributes(syncCallback);
                            }
                            if (prefs.isSetContrat()) {
                                cloudSync.refreshAccount(contractCallback);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (listener != null)
                        listener.onPingStopped();
                    // If the device check itself fails, the transmission flag is set, so the next
                    // pass is sure to run again.
                    prefs.setTransmissionError(true);
                    e.printStackTrace();
                }
            });
            try {
                // The sleep does not wait for the callbacks of this pass. If a callback has not
                // yet cleared a flag, the next pass may send the same request again.
                Thread.sleep(20000);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * creer notif pour service p2 et superieure
     */
    private void showForegroundNotification() {
        String notifString;
        // The notification text depends on whether the data acknowledgement is recorded.
        if (prefs.isDonneesAck()) {
            notifString = getResources().getString(R.string.AMAMODrive);
        } else {
            notifString = getResources().getString(R.string.pasActif);
        }
        DrivingNotifier drivingNotifier = new DrivingNotifier(this, notifString);
        startForeground(367498098, drivingNotifier.getBuilder().build());
    }

    private void updateNotifications() {
        // A set merges duplicate messages but does not keep their order. Each message ends with a
        // newline.
        HashSet<String> messageToShow = new HashSet<>();
        HashMap<String, String> contract = prefs.getContrat();
        // Each contract key is read without a null check. The first missing key throws, the
        // remaining checks are skipped and the exception goes to Crashlytics, but any messages
        // collected so far are still saved below.
        try{
            if(contract.get("notif7JShowed").equalsIgnoreCase("1")){
                messageToShow.add(getResources().getString(R.string.NoShow)+"\n");
                Log.e(TAG, "NOTIF 7J NOSHOW");
            }
            if(contract.get("notifExp").equalsIgnoreCase("1")){
                messageToShow.add(getResources().getString(R.string.ExpPart1)+" "+prefs.getContrat().get("dateFin")+" "+getResources().getString(R.string.ExpPart2)+"\n");
            }
            if(contract.get("linkedContrat").equalsIgnoreCase("1")){
                messageToShow.add(getResources().getString(R.string.LinkedContrat)+"\n");
            }
            if(contract.get("dateNaissanceNotif").equalsIgnoreCase("1")){
                messageToShow.add(getResources().getString(R.string.BadBirthDate)+"\n");
            }
            if(contract.get("notifDeb").equalsIgnoreCase("1")){
                messageToShow.add(getResources().getString(R.string.DebPart1)+" "+prefs.getContrat().get("dateDebut")+" "+getResources().getString(R.string.DebPart2)+"\n");
            }
            if(contract.get("notifMED").equalsIgnoreCase("1")){
                messageToShow.add(getResources().getString(R.string.MED)+"\n");
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        prefs.setMessageToShow(messageToShow);

        // Runs after the messages are saved, whether or not the checks above threw.
        markOverrideDate(contract,prefs.getUserStatic());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs must be created before the login check and before any loop pass, since every
        // method here reads them.
        prefs = new SessionPrefs(this);
        // Logged out, the service stops itself; onDestroy then clears the running flag.
        if (!prefs.isLoggedIn()) {
            stopSelf();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            showForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread and blocks it until the loop ends, so the next
        // queued intent waits until then.
        runPingLoop();
    }

    public static boolean isRunning() {
        return running;
    }

    public void setListener(MinutePing.PingListener listener) {
        this.listener = listener;
    }

    /**
     * Used for contract errors. It builds a notifier around the message, raises the location alert
     * and detection record, then broadcasts it.
     */
    private void showNotification(String message) {
        DrivingNotifier notifier = new DrivingNotifier(this, message);
        notifier.alertIfLocalizationOff();
        notifier.recordDetection();
        notifier.broadcastNotification();
    }

    public interface PingListener {
        void onPingStarted();

        void onPingStopped();
    }

    public class LocalBinder extends Binder {
        public MinutePing getService() {
            return MinutePing.this;
        }
    }


    /**
     * For an invalid contract (valide is "0"), stamps the first time it was seen as invalid. It
     * saves the contract and sets the contract flag so the loop will refresh the account. If a
     * stamp already exists, it is kept.
     */
    private void markOverrideDate(HashMap<String, String> contract, HashMap<String, String> user){
        try{
            if (!prefs.isLoggedIn() || contract == null) {
                return;
            }
            // Users whose pastille is "none" are skipped. A missing user or contract key throws,
            // and the exception is sent to Crashlytics.
            if (user.get("pastille").equalsIgnoreCase("none")) return;
            if(contract.get("valide").equalsIgnoreCase("0")){
                // A missing stamp is treated as "0", so a contract seen for the first time gets
                // stamped.
                if(contract.get("overrideContratDate")==null){
                    contract.put("overrideContratDate","0");
                }
                if (Double.valueOf(contract.get("overrideContratDate"))!=0){
                    return;
                }

                long currentTime = System.currentTimeMillis();

                // The stamp is stored as a Double string, so a current time of 1500 is saved as
                // "1500.0". Any nonzero value stops later calls at the check above.
                contract.put("overrideContratDate",Double.toString(currentTime));

                prefs.setContrat(contract);

                // Setting this flag keeps the ping loop running, and its next pass calls
                // refreshAccount.
                prefs.setSetContrat(true);
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
