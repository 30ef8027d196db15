package fr.dorriria.amomdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import awsstandin.AwsStandIn;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void explore() throws Exception {
        AwsStandIn aws = AwsStandIn.start();
        aws.reset();
        SessionPrefs prefs = new SessionPrefs(RuntimeEnvironment.getApplication());
        HashMap<String, String> user = new HashMap<>();
        user.put("email", "ann@example.com");
        user.put("password", "Secret123");
        user.put("pastille", "none");
        user.put("activateScoreco", "0");
        user.put("co2V7", "0");
        user.put("energieVehicule", "0");
        user.put("ageVehicule", "0000");
        prefs.setUserStatic(user);
        Register home = Robolectric.buildActivity(Register.class).setup().get();
        AtomicReference<String> state = new AtomicReference<>("");
        new CloudSyncManager(home).signUp(new SignUpHandler() {
            public void onSuccess(CognitoUser u, boolean c, CognitoUserCodeDeliveryDetails d) { state.set("up"); }
            public void onFailure(Exception e) { state.set("fail " + e); }
        });
        TestSupport.waitFor(() -> !state.get().isEmpty());
        System.out.println("STATE " + state.get());
        state.set("");
        new CloudSyncManager(home).confirmSignUp(aws.lastCode("ann@example.com"), new CloudSyncManager.AuthCallback() {
            public void onSignInError(Exception e) { state.set("signin " + e); }
            public void onVerifyError(Exception e) { e.printStackTrace(); state.set("verify " + e + " / " + e.getCause()); }
            public void onRetryError(Exception e) { state.set("retry " + e); }
            public void onCodeSent(String d) { }
            public void onSuccess() { state.set("ok"); }
        });
        TestSupport.waitFor(() -> !state.get().isEmpty());
        System.out.println("STATE " + state.get() + " " + prefs.isLoggedIn() + prefs.getUserStatic());
        Bundle b = new Bundle();
        b.putString("menu", "paramètres");
        Register reg = Robolectric.buildActivity(Register.class, new Intent().putExtras(b)).setup().get();
        TestSupport.picture(reg, "settings");
        reg.findViewById(R.id.ac).performClick();
        TestSupport.waitFor(() -> reg.findViewById(R.id.spinnerage) != null);
        TestSupport.picture(reg, "scoreco");
        ((Spinner) reg.findViewById(R.id.spinnerage)).setSelection(3);
        ((Spinner) reg.findViewById(R.id.spinnernrj)).setSelection(2);
        TestSupport.waitFor(() -> true);
        ((TextView) reg.findViewById(R.id.CO2V7)).setText("120");
        TestSupport.picture(reg, "scoreco2");
        reg.findViewById(R.id.register_register_btn).performClick();
        TestSupport.waitFor(() -> shadowOf(reg).getNextStartedActivity() != null || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + prefs.getUserStatic());
    }
}
