package fr.dorriria.amomdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import awsstandin.AwsStandIn;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.SessionPrefs;
import fr.dorriria.amomdrive.fragments.ReglesFragment;
import fr.dorriria.amomdrive.fragments.ResetPasswordFragment;

/** My account (contract, password) and settings (eco score saved to the account, pastille entry, consent). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * Robolectric gives each test a fresh application, so these prefs start empty until a test
     * signs in or stores a user.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SessionPrefs prefs = new SessionPrefs(app);

    @Test
    public void myAccountShowsTheAccountChangesPasswordAndSavesAContract() throws Exception {
        AwsStandIn aws = signedIn();
        Register r = open("monCompte");
        assertEquals(EMAIL, text(r, R.id.emailcompte));
        assertEquals(app.getString(R.string.noRenseigne), text(r, R.id.mapaDrive));
        TestSupport.picture(r, "account");

        // The change-password button opens ResetPasswordFragment with the account e-mail as
        // argument and asks AWS for a code.
        r.findViewById(R.id.btnModPass).performClick();
        idle();
        Fragment reset = r.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(reset instanceof ResetPasswordFragment);
        assertEquals(EMAIL, reset.getArguments().getString("email"));
        assertTrue(r.findViewById(R.id.new_pass1).isShown() && r.findViewById(R.id.new_pass2).isShown());
        // The code request finishes off the main thread, so an idle alone could end before the
        // toast appears.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.codeNouveau)));
        assertNotNull(aws.lastCode(EMAIL));
        TestSupport.picture(r, "account-password");
        // Back to the account screen, where the contract button lives.
        r.onBackPressed();
        idle();

        r.findViewById(R.id.btnContrat).performClick();
        idle();
        TestSupport.picture(r, "account-contract");
        submitContract(r, "AB1234567890", "05/03/1990");
        // A saved contract sends the user on to the dashboard.
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        HashMap<String, String> contract = prefs.getContrat();
        // A new contract waits for the insurer, so valide and notifExp start at "0"; the e-mail is
        // copied from the account.
        assertEquals("AB1234567890 05/03/1990 0 " + EMAIL + " 0", contract.get("contrat") + " " + contract.get("dateNaissance") + " "
                + contract.get("valide") + " " + contract.get("email") + " " + contract.get("notifExp"));
        assertEquals("AB1234567890 05/03/1990", prefs.getUserStatic().get("contrat") + " " + prefs.getUserStatic().get("dateNaissance"));
        // This flag asks MinutePing to check the contract; BackgroundJobsTest shows the loop
        // clearing it.
        assertTrue(prefs.isSetContrat());
        assertEquals("MUA AB1234567890", text(open("monCompte"), R.id.mapaDrive));
    }

    @Test
    public void contractFormChecksNumberAndDateAndAsksBeforeAnEmptyNumber() {
        storeUser();
        Register r = contractForm();
        // Number, birth date and the name of the expected toast string: too short, letters instead
        // of digits, empty date, ISO order, 31 April and 29 February of 1991.
        String[][] refused = {{"AB12345", "05/03/1990", "mauvaisContrat"}, {"ABCDEFGHIJKL", "05/03/1990", "mauvaisContrat"},
                {"AB1234567890", "", "mauvaiseDate"}, {"AB1234567890", "1990-03-05", "mauvaiseDate"},
                {"AB1234567890", "31/04/1990", "mauvaiseDate"}, {"AB1234567890", "29/02/1991", "mauvaiseDate"}};
        for (String[] c : refused) {
            // Cleared so that the toast read below belongs to this submission, not an earlier one.
            ShadowToast.reset();
            submitContract(r, c[0], c[1]);
            // The resource is looked up by name, so the third column must match a string name
            // exactly or getIdentifier returns 0 and getString throws.
            assertEquals(c[0] + " " + c[1], app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
            // A refused form saves nothing.
            assertTrue(prefs.getContrat().isEmpty());
        }
        // 1992 is a leap year, so 29/02 is accepted.
        submitContract(r, "AB1234567890", "29/02/1992");
        assertEquals("29/02/1992", prefs.getContrat().get("dateNaissance"));

        // An empty number asks first: "Annuler" keeps everything, "Continuer" saves an empty contract.
        prefs.setContrat(null);
        r = contractForm();
        submitContract(r, "", "");
        // The negative button is "Annuler"; the dialog shows the loyalty text.
        assertEquals(HtmlTexts.loyaltyText.toString(), answer(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(prefs.getContrat().isEmpty());
        submitContract(r, "", "");
        // The positive button is "Continuer".
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getContrat().get("contrat"));
        assertTrue(prefs.isSetContrat());

        // A validated contract is read-only: the button only goes back to the dashboard.
        HashMap<String, String> valid = prefs.getContrat();
        valid.put("contrat", "AB1234567890");
        // A contract with valide "1" has been confirmed by the insurer.
        valid.put("valide", "1");
        prefs.setContrat(valid);
        prefs.setSetContrat(false);
        r = contractForm();
        assertFalse(r.findViewById(R.id.num_mapa).isFocusable());
        // These typed values must be ignored.
        submitContract(r, "ZZ0000000000", "01/01/2000");
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertEquals("AB1234567890", prefs.getContrat().get("contrat"));
        assertFalse(prefs.isSetContrat());
    }

    @Test
    public void settingsSaveTheEcoScoreToTheAccount() throws Exception {
        signedIn();
        // The menu extra must match exactly, accent included.
        Register r = open("paramètres");
        // The box mirrors the stored consent; the last test clears it and sees it unchecked.
        assertTrue(((CheckBox) r.findViewById(R.id.rgpdOk)).isChecked());
        TestSupport.picture(r, "settings");
        r.findViewById(R.id.ac).performClick();
        idle();
        TestSupport.picture(r, "settings-scoreco");
        // Age position 3 is saved as the year 2002 and energy position 2 as "2"; with a CO2 figure
        // the score turns on ("1").
        saveEcoForm(r, 3, 2, "120");
        assertEquals("1 120 2 2002", eco(prefs.getUserStatic(), ""));
        // A second pool client reads the attributes back from AWS, independently of the app.
        CognitoUser user = new CognitoUserPool(app, "USER_POOL_ID", "CLIENT_ID", "CLIENT_SECRET", new ClientConfiguration(),
                AWSConfiguration.AMAZON_COGNITO_REGION).getUser(EMAIL.replace("@", "%40"));
        Map<String, String> remote = new HashMap<>();
        user.getDetails(new GetDetailsHandler() {
            public void onSuccess(CognitoUserDetails details) {
                remote.putAll(details.getAttributes().getAttributes());
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        // Cognito custom attributes carry the "custom:" prefix.
        assertEquals("1 120 2 2002", eco(remote, "custom:"));
    }

    @Test
    public void ecoFormRestoresTheVehicleAndTurnsTheScoreOnOrOff() {
        signedIn();
        HashMap<String, String> user = prefs.getUserStatic();
        // Stored values must bring back the spinner positions: year "2000" is position 1, energy
        // "3" is position 3.
        user.put("activateScoreco", "1");
        user.put("ageVehicule", "2000");
        user.put("energieVehicule", "3");
        prefs.setUserStatic(user);
        Register r = ecoForm();
        assertEquals(1, ((Spinner) r.findViewById(R.id.spinnerage)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) r.findViewById(R.id.spinnernrj)).getSelectedItemPosition());
        // For 2000 or before the CO2 figure cannot be typed.
        assertFalse(r.findViewById(R.id.CO2V7).isFocusable());
        // "2000 or before": on, with a fixed 150 g whatever is typed.
        saveEcoForm(r, 1, 3, "90");
        assertEquals("1 150 3 2000", eco(prefs.getUserStatic(), ""));
        // No year chosen: off.
        saveEcoForm(ecoForm(), 0, 1, "120");
        assertEquals("0 0 1 0000", eco(prefs.getUserStatic(), ""));
        // A year but no CO2 figure: off.
        saveEcoForm(ecoForm(), 3, 1, "");
        assertEquals("0 0 1 2002", eco(prefs.getUserStatic(), ""));
    }

    @Test
    public void settingsShowStoredConsentAndOpenThePastilleRules() throws Exception {
        storeUser();
        prefs.setDonneesAck(false);
        Register r = open("paramètres");
        assertFalse(((CheckBox) r.findViewById(R.id.rgpdOk)).isChecked());
        r.findViewById(R.id.arbre3).performClick();
        idle();
        assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ReglesFragment);
        assertEquals(HtmlTexts.pastilleInfo.toString(), text(r, R.id.reglesInfo));
        TestSupport.picture(r, "settings-pastille");
    }

    /** A user signed up, confirmed and signed in through the app's CloudSyncManager against the stand-in. */
    private AwsStandIn signedIn() {
        AwsStandIn aws = AwsStandIn.start();
        aws.reset();
        Accounts.signedIn(EMAIL, "Secret123");
        assertTrue(prefs.isLoggedIn());
        return aws;
    }

    private void storeUser() {
        // Written straight to prefs, without AWS, for screens that only read them. Map.of takes at
        // most ten pairs; this uses eight.
        HashMap<String, String> user = new HashMap<>(Map.of("email", EMAIL, "password", "Secret123", "pastille", "none",
                "activateScoreco", "0", "co2V7", "0", "energieVehicule", "0", "ageVehicule", "0000"));
        prefs.setUserStatic(user);
        prefs.setLoggedIn(true);
    }

    private static Register open(String menu) {
        // setup runs create, start and resume; idle then applies the fragment transaction the menu
        // extra asks for.
        Register r = Robolectric.buildActivity(Register.class, new Intent().putExtra("menu", menu)).setup().get();
        idle();
        return r;
    }

    private static Register contractForm() {
        Register r = open("monCompte");
        r.findViewById(R.id.btnContrat).performClick();
        idle();
        return r;
    }

    private static void submitContract(Register r, String number, String birth) {
        ((TextView) r.findViewById(R.id.num_mapa)).setText(number);
        ((TextView) r.findViewById(R.id.dateNaissance)).setText(birth);
        r.findViewById(R.id.register_register_btn).performClick();
        idle();
    }

    /** Presses a button of the dialog shown last and returns its message. */
    private static String answer(int button) {
        // Only valid while the latest dialog is an AlertDialog; its message view stays readable
        // after the click dismisses it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Register ecoForm() {
        Register r = open("paramètres");
        r.findViewById(R.id.ac).performClick();
        idle();
        return r;
    }

    /** Chooses the year and energy, types the CO2 figure, validates and waits for the account update to open the dashboard. */
    private static void saveEcoForm(Register r, int age, int energy, String co2) {
        ((Spinner) r.findViewById(R.id.spinnerage)).setSelection(age);
        ((Spinner) r.findViewById(R.id.spinnernrj)).setSelection(energy);
        // Spinner selections reach their listeners through the main looper; idling applies them
        // before the CO2 figure is typed.
        idle();
        ((TextView) r.findViewById(R.id.CO2V7)).setText(co2);
        r.findViewById(R.id.register_register_btn).performClick();
        // The account update runs off the main thread, so only the start of MainActivity shows
        // that it finished.
        TestSupport.waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fixed order: scoreco on, CO2, energy, year. A missing key prints "null".
     */
    private static String eco(Map<String, String> attributes, String prefix) {
        return attributes.get(prefix + "activateScoreco") + " " + attributes.get(prefix + "co2V7") + " "
                + attributes.get(prefix + "energieVehicule") + " " + attributes.get(prefix + "ageVehicule");
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; background work needs
        // TestSupport.waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Register r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }
}
