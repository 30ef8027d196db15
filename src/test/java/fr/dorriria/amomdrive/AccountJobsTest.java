package fr.dorriria.amomdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.SessionClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import awsstandin.AwsStandIn;
import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.SubClass.EventEditText;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.SessionPrefs;
import fr.dorriria.amomdrive.fragments.ResetPasswordFragment;

/** The account jobs through the app's screens and the AWS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String SCORES = "amomdrive-mobilehub-5096759-scores";
    private static final String RGPD = "amomdrive-mobilehub-5096759-rgpd";
    private static final String TRACE = "amomdrive-mobilehub-5096759-pastilleTrace";
    private static final String EMAIL = "jo@mail.fr";
    private static final String PW = "Secret12";
    private AwsStandIn aws;
    private SessionPrefs prefs;
    private ActivityController<?> shown;

    @Before
    public void setUp() throws Exception {
        aws = AwsStandIn.start();
        aws.reset();
        prefs = new SessionPrefs(RuntimeEnvironment.getApplication());
        // each test is a fresh process: its Application builds the AWS clients again (no session left from the last test)
        Field client = AWSMobileClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        AWSMobileClient.initializeMobileClientIfNecessary(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstLaunchShowsTheIntroThenTheRegisterHome() {
        Tryptique intro = Robolectric.buildActivity(Tryptique.class).setup().get();
        click(intro, R.id.next);
        assertTrue(prefs.isTutoSeen());
        Register home = next(intro, Register.class);
        assertTrue(home.findViewById(R.id.signUp).isShown());
        assertTrue(home.findViewById(R.id.signIn).isShown());
        // once the intro is seen, the launcher goes straight on to the Register home
        next(Robolectric.buildActivity(Tryptique.class).setup().get(), Register.class);
        // so does a start whose extras name no screen
        Register other = Robolectric.buildActivity(Register.class, new Intent().putExtra("email", EMAIL)).setup().get();
        assertTrue(other.findViewById(R.id.signUp).isShown());
    }

    @Test
    public void signUpWizardCreatesTheUserAndAsksForTheEmailedCode() {
        Register register = signUpForm("new@mail.fr", "Secret12", "Secret12", "", "");
        click(register, R.id.register_register_btn);
        // no contract number: the loyalty question, "Continuer" goes on
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        acceptTermsAndChooseNoPastille(register);
        assertEquals(text(R.string.poursuivre), ((TextView) register.findViewById(R.id.register_register_btn)).getText().toString());
        click(register, R.id.register_register_btn);
        TestSupport.waitFor(() -> register.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResetPasswordFragment);
        assertEquals(text(R.string.verificationemail), register.sectionLabel.getText().toString());
        assertTrue(aws.lastCode("new@mail.fr").matches("[0-9]{6}"));
        Map<String, String> user = prefs.getUserStatic();
        assertEquals("none", user.get("pastille"));
        assertEquals("validées", user.get("cgv"));
        assertEquals("0", user.get("activateScoreco"));
    }

    @Test
    public void confirmingTheEmailedCodeOpensTheDashboardWithDefaultScores() {
        Accounts.signedUp(EMAIL, PW);
        // signing in before confirming leads to the code screen
        Register register = next(signIn(EMAIL, PW), Register.class);
        assertEquals("mustConfirm", register.menu);
        click(register, R.id.resendCode);
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text(R.string.codeNouveau)));
        type(register, R.id.code, aws.lastCode(EMAIL));
        click(register, R.id.register_register_btn);
        next(register, MainActivity.class);
        assertTrue(prefs.isLoggedIn());
        assertEquals(-1.0, prefs.getScoreStatic().get("scoreSemaine"), 0);
        Map<String, Object> scores = aws.item(SCORES, prefs.getUid(), EMAIL);
        assertEquals(-1.0, scores.get("scoreSemaine"));
        assertEquals(0.0, scores.get("trajetSemaine"));
        Map<String, Object> trace = aws.items(TRACE).get(0);
        assertEquals("none", trace.get("pastille"));
        assertEquals(EMAIL, trace.get("email"));
    }

    @Test
    public void signInFetchesTheScoresAndOpensTheDashboardWhenConsentIsRecorded() {
        Accounts.signedIn(EMAIL, PW);
        String uid = prefs.getUid();
        Map<String, Object> scores = aws.item(SCORES, uid, EMAIL);
        scores.put("scoreSemaine", 72.0);
        scores.remove("weWasActive"); // a fidelity year with no weekend activity kept
        aws.putItem(SCORES, scores);
        aws.putItem(RGPD, Map.of("userId", uid, "email", EMAIL, "donneesAck", "0", "timestamp", 1.0));
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        assertEquals(EMAIL, ((TextView) signIn.findViewById(R.id.login_email)).getText().toString());
        assertEquals(PW, ((TextView) signIn.findViewById(R.id.login_password)).getText().toString());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("AppLogin", 0).getAll().containsValue(PW));
        click(signIn, R.id.login_login_btn);
        next(signIn, MainActivity.class);
        assertEquals(72.0, prefs.getScoreStatic().get("scoreSemaine"), 0);
        assertEquals(0.0, prefs.getScoresFID().get("yearFid"));
        assertFalse(prefs.isDonneesAck());
        assertEquals(uid, prefs.getUid());
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCodeThenSignInTakesTheNewOne() {
        Accounts.signedIn(EMAIL, PW);
        Register reset = forgotPassword(EMAIL);
        assertEquals(text(R.string.modifierMDP), reset.sectionLabel.getText().toString());
        String code = aws.lastCode(EMAIL);
        // the user reads the code in the mail app and comes back: no new code is asked for
        shown.pause().stop().restart().start().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TextView button = newPassword(reset, code, "Nouveau34", "Nouveau34");
        assertEquals(text(R.string.valider), button.getText().toString());
        click(button);
        SignIn signIn = next(reset, SignIn.class);
        assertEquals(EMAIL, ((TextView) signIn.findViewById(R.id.login_email)).getText().toString());
        assertEquals("Nouveau34", ((TextView) signIn.findViewById(R.id.login_password)).getText().toString());
        click(signIn, R.id.login_login_btn);
        assertEquals("DATAACK", next(signIn, Register.class).menu);
    }

    @Test
    public void consentIsGivenAfterSignInAndWithdrawnFromTheSettings() {
        Accounts.signedIn(EMAIL, PW);
        Register consent = next(signIn(EMAIL, PW), Register.class);
        assertEquals("DATAACK", consent.menu);
        click(consent, R.id.rgpdOk);
        click(consent, R.id.register_register_btn);
        MainActivity main = next(consent, MainActivity.class);
        assertEquals("1", aws.item(RGPD, prefs.getUid(), EMAIL).get("donneesAck"));
        assertTrue(prefs.isDonneesAck());
        shadowOf(main).clickMenuItem(R.id.parametres);
        Register settings = next(main, Register.class);
        CheckBox box = settings.findViewById(R.id.rgpdOk);
        assertTrue(box.isChecked());
        click(settings, R.id.rgpdOk);
        settings.onBackPressed();
        AlertDialog refusal = dialog();
        assertEquals(HtmlTexts.dataRefusalMessage.toString(), shadowOf(refusal).getMessage().toString());
        click(refusal.getButton(DialogInterface.BUTTON_NEGATIVE));
        next(settings, MainActivity.class);
        assertEquals("0", aws.item(RGPD, prefs.getUid(), EMAIL).get("donneesAck"));
        assertFalse(prefs.isDonneesAck());
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(text(R.string.pasActif), shadowOf(nm).getNotification(367498098).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void logoutFromTheDashboardMenuReturnsToTheRegisterHome() {
        Accounts.signedIn(EMAIL, PW);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocalizationService> tracking = Robolectric.buildService(LocalizationService.class).create().startCommand(0, 1);
        assertTrue(LocalizationService.isTracking());
        shadowOf(main).clickMenuItem(R.id.logout);
        Register home = next(main, Register.class);
        assertTrue(home.findViewById(R.id.signUp).isShown());
        assertFalse(prefs.isLoggedIn());
        assertTrue(prefs.getUserStatic().isEmpty());
        assertTrue(prefs.getScoreStatic().isEmpty());
        assertEquals(EMAIL, prefs.getEmail());
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy(); // the system ends the service that stopped itself
    }

    @Test
    public void foregroundRefreshesTheSessionAndBackgroundSendsThePinpointSession() {
        Accounts.signedIn(EMAIL, PW);
        String uid = prefs.getUid();
        prefs.setUid("");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SessionClient session = AWSMobileClient.defaultMobileClient().getPinpointManager().getSessionClient();
        TestSupport.waitFor(() -> uid.equals(prefs.getUid()) && !session.toString().contains("<null>"));
        main.pause().stop();
        TestSupport.waitFor(() -> aws.events().contains("_session.stop"));
        assertTrue(aws.events().contains("_session.start"));
    }

    @Test
    public void signUpFormChecksEachField() {
        Register register = signUpForm("", "", "", "", "");
        String[][] cases = {
                {"", "", "", "", "", "pasEmail"},
                {EMAIL, PW, "Secret13", "", "", "mdpIdentiques"},
                {"jo@mail", PW, PW, "", "", "pasEmail"},
                {EMAIL, "secret12", "secret12", "", "", "pasMDP"},
                {EMAIL, "Secret", "Secret", "", "", "pasMDP"},
                {EMAIL, PW, PW, "AB123", "01/02/1990", "mauvaisContrat"},
                {EMAIL, PW, PW, "ABCDEFGHIJKL", "01/02/1990", "mauvaisContrat"},
                {EMAIL, PW, PW, "AB1234567890", "", "mauvaiseDate"},
                {EMAIL, PW, PW, "AB1234567890", "30/02/2000", "mauvaiseDate"},
                {EMAIL, PW, PW, "AB1234567890", "29/02/2001", "mauvaiseDate"},
                {EMAIL, PW, PW, "AB1234567890", "31/04/1990", "mauvaiseDate"},
                {EMAIL, PW, PW, "AB1234567890", "1990-02-01", "mauvaiseDate"}};
        for (String[] c : cases) {
            fill(register, c);
            ShadowToast.reset();
            click(register, R.id.register_register_btn);
            assertEquals(c[5], text(register.getResources().getIdentifier(c[5], "string", register.getPackageName())), toast());
        }
        fill(register, new String[]{EMAIL, PW, PW, "AB1234567890", "29/02/2000"});
        click(register, R.id.register_register_btn);
        assertTrue(register.findViewById(R.id.next2).isShown());
    }

    @Test
    public void refusingTheTermsTwiceClosesSignUp() {
        Register register = signUpForm(EMAIL, PW, PW, "AB1234567890", "01/02/1990");
        click(register, R.id.register_register_btn);
        click(register, R.id.no);
        assertEquals(HtmlTexts.termsNotAcceptedMessage.toString(), shadowOf(dialog()).getMessage().toString());
        click(register, R.id.no);
        AlertDialog refused = dialog();
        assertEquals(HtmlTexts.refusedTermsMessage.toString(), shadowOf(refused).getMessage().toString());
        click(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(register.isFinishing());
    }

    @Test
    public void signingUpAnEmailAlreadyRegisteredIsRefused() {
        Accounts.signedUp(EMAIL, PW);
        Register register = signUpForm(EMAIL, PW, PW, "AB1234567890", "01/02/1990");
        click(register, R.id.register_register_btn);
        acceptTermsAndChooseNoPastille(register);
        click(register, R.id.register_register_btn);
        waitToast(R.string.userAlreadyExists);
        next(register, Register.class);
    }

    @Test
    public void signInChecksTheFieldsAndTheCredentials() {
        Accounts.signedIn(EMAIL, PW);
        signIn(EMAIL, "");
        assertEquals("Champ e-mail ou mot de passe vide.", toast());
        signIn(EMAIL, "Wrong123");
        waitToast(R.string.mismatch);
        ShadowToast.reset();
        signIn("nobody@mail.fr", PW);
        waitToast(R.string.mismatch);
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signIn, R.id.login_email, "");
        click(signIn, R.id.login_forgot_pass);
        assertEquals("Champ e-mail vide.", toast());
    }

    @Test
    public void codeConfirmationChecksTheCode() throws InterruptedException {
        Accounts.signedUp(EMAIL, PW);
        Register confirm = Robolectric.buildActivity(Register.class, new Intent().putExtra("menu", "mustConfirm")).setup().get();
        type(confirm, R.id.code, "12345");
        click(confirm, R.id.register_register_btn);
        assertEquals(text(R.string.codeMauvais), toast());
        type(confirm, R.id.code, wrong(aws.lastCode(EMAIL)));
        click(confirm, R.id.register_register_btn);
        waitToast(R.string.codeInvalide);
        assertFalse(prefs.isLoggedIn());
        // Back, keyboard up, reaches the screen once a press
        EventEditText field = confirm.findViewById(R.id.code);
        AtomicInteger backs = new AtomicInteger();
        field.setActions(new EventEditText.EditorActions() {
            public void onDoneAction() { }
            public void onFocusTouched() { }
            public void onKeyBack() { backs.incrementAndGet(); }
            public void onNextAction() { }
        });
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitFor(() -> backs.get() > 0);
        Thread.sleep(300);
        assertEquals(1, backs.get());
    }

    @Test
    public void passwordResetChecksTheEmailTheCodeAndTheNewPassword() {
        Accounts.signedIn(EMAIL, PW);
        next(forgotPassword("nobody@mail.fr"), Register.class);
        assertEquals(text(R.string.notFound), toast());
        Register reset = forgotPassword(EMAIL);
        String code = aws.lastCode(EMAIL);
        String[][] cases = {{"1234", "Nouveau34", "Nouveau34", "codeMauvais"}, {code, "Nouveau34", "Nouveau35", "mdpIdentiques"},
                {code, "nouveau34", "nouveau34", "pasMDP"}, {wrong(code), "Nouveau34", "Nouveau34", "codeInvalide"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            click(newPassword(reset, c[0], c[1], c[2]));
            waitToast(reset.getResources().getIdentifier(c[3], "string", reset.getPackageName()));
        }
    }

    // ---- helpers ----

    /** SignIn with the e-mail typed in, its "forgotten password" link pressed, and the code request answered. */
    private Register forgotPassword(String email) {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signIn, R.id.login_email, email);
        click(signIn, R.id.login_forgot_pass);
        Register reset = next(signIn, Register.class);
        assertEquals("forgotMDP", reset.menu);
        if (!email.startsWith("nobody")) {
            TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text(R.string.codeNouveau)));
        }
        return reset;
    }

    /** Types the code and the new password twice; the keyboard's Next shows the button, which is returned. */
    private static TextView newPassword(Register reset, String code, String pw1, String pw2) {
        type(reset, R.id.code, code);
        type(reset, R.id.new_pass1, pw1);
        type(reset, R.id.new_pass2, pw2);
        ((TextView) reset.findViewById(R.id.new_pass2)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        TestSupport.waitFor(() -> reset.findViewById(R.id.register_register_btn) != null);
        return reset.findViewById(R.id.register_register_btn);
    }

    private static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    private static void fill(Register register, String[] c) {
        int[] ids = {R.id.email, R.id.reg_pass1, R.id.reg_pass2, R.id.num_mapa, R.id.dateNaissance};
        for (int i = 0; i < ids.length; i++) {
            type(register, ids[i], c[i]);
        }
    }

    private static void waitToast(int id) {
        TestSupport.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The SignIn screen with the given e-mail and password typed in and the button pressed. */
    private static SignIn signIn(String email, String password) {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signIn, R.id.login_email, email);
        type(signIn, R.id.login_password, password);
        click(signIn, R.id.login_login_btn);
        return signIn;
    }

    /** The Register home, its sign-up button, and the form filled in. */
    private Register signUpForm(String email, String pw1, String pw2, String contract, String birth) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        click(register, R.id.signUp);
        fill(register, new String[]{email, pw1, pw2, contract, birth});
        return register;
    }

    private void acceptTermsAndChooseNoPastille(Register register) {
        click(register, R.id.next2);
        click(register, R.id.pasPastilleBouton2);
        click(register, R.id.register_register_btn);
    }

    private static void click(Activity activity, int id) {
        idle();
        click(activity.findViewById(id));
    }

    private static void click(android.view.View view) {
        view.performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The activity the given one started (waiting for background threads), built and shown; its controller in shown. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        shown = screen;
        return screen.get();
    }

    private static AlertDialog dialog() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return d;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
