package fr.dorriria.amomdrive;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import awsstandin.AwsStandIn;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

/** A user made through the app's own CloudSyncManager, the way the sign-up screens (no pastille, no SCORECO) make one. */
final class Accounts {

    /**
     * Static helpers only.
     */
    private Accounts() {
    }

    /** Signs up (unconfirmed, a code waits in the stand-in's outbox); SessionPrefs holds the sign-up data. */
    static CloudSyncManager signedUp(String email, String password) {
        HashMap<String, String> user = new HashMap<>();
        // Flat key/value pairs: even indexes are keys, so the length must stay even or the loop
        // reads past the end.
        String[] kv = {"email", email, "password", password, "contrat", "", "dateNaissance", "", "cgv", "validées",
                "pastille", "none", "activateScoreco", "0", "co2V7", "0", "energieVehicule", "0", "ageVehicule", "0000"};
        for (int i = 0; i < kv.length; i += 2) {
            user.put(kv[i], kv[i + 1]);
        }
        new SessionPrefs(RuntimeEnvironment.getApplication()).setUserStatic(user);
        // The activity is constructed without running its lifecycle.
        CloudSyncManager csm = new CloudSyncManager(Robolectric.buildActivity(Register.class).get());
        call(h -> csm.signUp((com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler) h),
                com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler.class);
        return csm;
    }

    /** Signs up, confirms with the e-mailed code and signs in: logged in, uid set, default scores saved (no RGPD record). */
    static void signedIn(String email, String password) {
        CloudSyncManager csm = signedUp(email, password);
        // start() hands back the running AwsStandIn, whose outbox holds the code sent at sign-up.
        call(h -> csm.confirmSignUp(AwsStandIn.start().lastCode(email), (CloudSyncManager.AuthCallback) h),
                CloudSyncManager.AuthCallback.class);
    }

    /** Runs an asynchronous call with a callback of the given interface and waits for its answer, which must be onSuccess. */
    private static void call(java.util.function.Consumer<Object> run, Class<?> callback) {
        AtomicReference<String> answer = new AtomicReference<>();
        // Records the name of whichever callback method is invoked, plus its exception if that is
        // the only argument. Returning null suits void methods only.
        run.accept(Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (p, m, a) -> {
            answer.set(m.getName() + (a != null && a.length == 1 && a[0] instanceof Exception ? " " + a[0] : ""));
            return null;
        }));
        TestSupport.waitFor(() -> answer.get() != null);
        // Any other answer, such as onFailure, fails the test with the recorded text.
        assertTrue(answer.get(), answer.get().equals("onSuccess"));
    }
}
