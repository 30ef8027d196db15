/*
 * Drives the dashboard under Robolectric from session data written straight into SessionPrefs,
 * then reads back its pager pages, gauges, texts, graph, dialogs and started intents. Every test
 * first calls store, which writes a user, weekly scores and fidelity figures and pins TripStats'
 * clock to March 2025. Then open builds a fresh MainActivity that reads those values, and page
 * flips the pager and runs the main looper so the chosen page is filled. The clock is a static
 * field, so the @After method resets it for whatever runs next.
 */
package fr.dorriria.amomdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.SessionPrefs;
import fr.dorriria.amomdrive.cloud.TripStats;

/** The dashboard pages from the stored scores, tips and contract; its dialogs, prompts and menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own Robolectric application, so these prefs start empty and hold only
     * what the test writes; every MainActivity opened in the test reads them.
     */
    private final SessionPrefs prefs = new SessionPrefs(app);

    @After
    public void clock() {
        // store sets this static field, and it outlives the test, so it is cleared here so later
        // tests do not see the pinned clock.
        TripStats.fixedTimeMillis = 0;
    }

    @Test
    public void dashboardShowsStoredScoresTipsAndFidelityGraph() throws Exception {
        // Auto score 70 and eco score 66 with eco switched on; the October 2024 contract start
        // makes October the graph's first month.
        store("1", 70, 66);
        prefs.setConseilsAuto(new JSONArray("[\"Freinez en douceur\"]"));
        prefs.setConseilsEco(new JSONArray("[\"Coupez le moteur\"]"));
        prefs.setContrat(contract("1", "0.0"));
        MainActivity a = open();
        // With eco on there are four pages: main, auto score, eco score and fidelity.
        assertEquals(4, a.pager.getAdapter().getCount());
        View car = a.findViewById(R.id.voiture);
        // The cursor sits at the score's percentage of the car image's width: 70 gives 0.7 ×
        // width, rounded, with no tolerance.
        assertEquals(Math.round(car.getWidth() * 0.7), a.findViewById(R.id.scorautoCurseur1).getTranslationX(), 0);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.scorecocache).getVisibility());
        TestSupport.picture(a, "dashboard-main");

        page(a, 1);
        // Scores out of 100 read as fifths: 70 gives 3,5 and the average 90 gives 4,5. Last week's
        // 30 would be 1,5 but shows 2,0, the same value a score of 10 gives in the next test.
        assertEquals("3,5/5 2,0/5 4,5/5", text(a, R.id.globalscoroute1) + " " + text(a, R.id.globalscoroute2) + " " + text(a, R.id.globalscoroute3));
        // heureSemaine 5400 seconds prints as 1h30min, above distanceSemaine 120 km.
        assertEquals("1h30min\n120km", text(a, R.id.conduite1));
        assertEquals("Freinez en douceur", text(a, R.id.conseils_scorauto));
        TestSupport.picture(a, "dashboard-scorauto");

        page(a, 2);
        // Same scale for eco: 66 gives 3,3, ecoSemaineDerniere 44 gives 2,2 and ecoMoyenne 88
        // gives 4,4.
        assertEquals("3,3/5 2,2/5 4,4/5", text(a, R.id.globalscoreco1) + " " + text(a, R.id.globalscoreco2) + " " + text(a, R.id.globalscoreco3));
        // co2Semaine 4700 is shown as 5 kg, next to a count of 2 trees.
        assertEquals("5 kg 2", text(a, R.id.co2emis) + " " + text(a, R.id.nbArbres));
        assertEquals("Coupez le moteur", text(a, R.id.conseils_scoreco));
        TestSupport.picture(a, "dashboard-scoreco");

        page(a, 3);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cacheFid).getVisibility());
        // scoreFID values 80 and 60 for the first two months become points (0, 4.0) and (1, 3.0);
        // the ten zero months add no points.
        assertGraph(a, "Oct", "(0.0/4.0)(1.0/3.0)");
        // 3,5/5 matches the two monthly scores averaged to 70, 150 km is 100 + 50 from
        // distanceFID, and 12% is the first progression entry.
        assertEquals("3,5/5 150 km 12%", text(a, R.id.ceSemestreScore) + " " + text(a, R.id.ceSemestreDistance) + " " + text(a, R.id.ceSemestreProgression));
        // This year's row shows scoreSemestrePrecedent 90 as 4,5/5, along with its 2500 km.
        assertEquals("4,5/5 2500 km", text(a, R.id.cetteAnneeScore) + " " + text(a, R.id.cetteAnneeDistance));
        TestSupport.picture(a, "dashboard-fidelity");
    }

    @Test
    public void pagesAndCursorsFollowEcoSettingAndScores() {
        // Eco off and no score yet: 3 pages ending on the fidelity page, cover over the eco gauge, cursor parked at 80%.
        store("0", -1, -1);
        MainActivity a = open();
        assertEquals(3, a.pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scorecocache).getVisibility());
        assertEquals(Math.round(a.findViewById(R.id.voiture).getWidth() * 0.8), a.findViewById(R.id.scorautoCurseur1).getTranslationX(), 0);
        page(a, 1);
        // A score of -1 prints as a dash, not as the 2,0 that low scores show.
        assertEquals("-/5", text(a, R.id.globalscoroute1));
        page(a, 2);
        // No contract is stored, so the fidelity page, index 2 and the last page here, keeps its
        // cover shown.
        assertTrue(a.findViewById(R.id.cacheFid).isShown());

        // A low score: the cursor stops at 20% and the /5 text at 2,0.
        store("1", 10, 10);
        // store rewrites the same prefs; a new activity is built so the new scores are the ones
        // read.
        a = open();
        assertEquals(Math.round(a.findViewById(R.id.voiture).getWidth() * 0.2), a.findViewById(R.id.scorautoCurseur1).getTranslationX(), 0);
        page(a, 1);
        assertEquals("2,0/5", text(a, R.id.globalscoroute1));
    }

    @Test
    public void fidelityPageFollowsContractState() {
        store("1", 70, 66);
        // With no contract stored, the cover carries the general contract message.
        assertEquals(app.getString(R.string.messageContrat), fidelityText());
        prefs.setContrat(contract("0", "0.0"));
        // A contract whose valide is "0" gives the verification-pending text.
        assertEquals(app.getString(R.string.enCoursVerif), fidelityText());
        prefs.setMessageToShow(new HashSet<>(List.of("Contrat expiré")));
        // A pending message takes over the cover, followed by a newline.
        assertEquals("Contrat expiré\n", fidelityText());
        prefs.setContrat(contract("1", "0.0"));
        // The pending message still wins over a valid contract while it stays in messageToShow.
        assertEquals("Contrat expiré\n", fidelityText());
        // Not yet valid but overridden from November: graph shown, months counted from November.
        prefs.setMessageToShow(new HashSet<>());
        // The override date goes in as Double.toString of its epoch milliseconds, the form this
        // contract map carries.
        prefs.setContrat(contract("0", Double.toString(new GregorianCalendar(2024, Calendar.NOVEMBER, 5).getTimeInMillis())));
        MainActivity a = open();
        page(a, 3);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cacheFid).getVisibility());
        // Months are now counted from November, and the same first two scoreFID entries give the
        // same two points.
        assertGraph(a, "Nov", "(0.0/4.0)(1.0/3.0)");
        assertEquals("3,5/5", text(a, R.id.ceSemestreScore));
    }

    @Test
    public void infoLinksExplainEachScore() {
        store("1", 70, 66);
        MainActivity a = open();
        page(a, 1);
        assertEquals(HtmlTexts.brakingDescription.toString(), clickText(a, "Souplesse de freinage (?)"));
        assertEquals(HtmlTexts.turnDescription.toString(), clickText(a, "Virages (?)"));
        page(a, 2);
        assertEquals(HtmlTexts.ecoDrivingDescription.toString(), clickText(a, "Comportement économe (?)"));
        assertEquals(HtmlTexts.co2Description.toString(), clickText(a, "Émissions de CO2 (?)"));
    }

    @Test
    public void startAsksForLocationAndGpsAndShowsPendingMessages() {
        store("1", 70, 66);
        // GPS is switched off in the shadow location manager, so the activity asks for it to be
        // turned on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Three pending notifications with a count of 2; the middle one is the app's own detection
        // text.
        prefs.setNotifEnAttente(new ArrayList<>(List.of("Score en baisse", app.getString(R.string.detected), "Contrat validé")));
        prefs.setNbrNotifAttente(2);
        // Built directly rather than through open, so location permission is not granted and the
        // consent dialog comes first.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<AlertDialog> dialogs = ShadowAlertDialog.getShownDialogs().stream().map(d -> (AlertDialog) d).toList();
        assertEquals(3, dialogs.size());
        assertEquals(HtmlTexts.locationConsentMessage.toString(), message(dialogs.get(0)));
        assertEquals("Merci d'allumer la localisation avec le GPS.", message(dialogs.get(1)));
        // The detection text is left out, but the numbering keeps each entry's position, so the
        // last entry reads 3.
        assertEquals("1. Score en baisse\n3. Contrat validé\n", message(dialogs.get(2)));
        // Showing the list clears both the count and the stored notifications.
        assertEquals(0, prefs.getNbrNotifAttente());
        assertTrue(prefs.getNotifEnAttente().isEmpty());

        // Accepting consent requests fine location; accepting the GPS dialog opens the location
        // settings.
        press(dialogs.get(0));
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        press(dialogs.get(1));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // The location service asks for the location settings; it reaches the dashboard while it is in the foreground.
        new DrivingNotifier(a, "Localisation coupée").broadcastOpenLocation();
        // The broadcast is delivered on the main looper, so the looper must run before the dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog loc = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Localisation coupée", message(loc));
        press(loc);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void menuOpensAccountHelpAndSettings() {
        store("1", 70, 66);
        MainActivity a = open();
        // Menu ids and the menu extra that Register receives are paired by index.
        int[] items = {R.id.moncompte, R.id.aide, R.id.parametres};
        String[] menus = {"monCompte", "aide", "paramètres"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(Register.class.getName(), next.getComponent().getClassName());
            assertEquals(menus[i], next.getStringExtra("menu"));
        }
    }

    /** A signed-in user with the eco setting, weekly auto and eco scores, and semester figures; the clock set to 15 March 2025. */
    private void store(String eco, double auto, double ecoScore) {
        HashMap<String, String> user = new HashMap<>();
        user.put("email", "ann@example.com");
        user.put("activateScoreco", eco);
        user.put("pastille", "none");
        prefs.setUserStatic(user);
        // keys and values are paired by position and must stay the same length; between tests only
        // the first two values change, and -1 means no score.
        String[] keys = {"scoreSemaine", "ecoSemaine", "scoreSemaineDerniere", "scoreMoyenne", "heureSemaine", "distanceSemaine",
                "heureSemaineMoyenne", "distanceSemaineMoyenne", "heureSemaineDerniere", "distanceSemaineDerniere",
                "noteFreinage", "noteVirage", "economique", "ecoSemaineDerniere", "ecoMoyenne", "co2Semaine"};
        double[] values = {auto, ecoScore, 30, 90, 5400, 120, 1800, 60, 7200, 200, 50, 80, 60, 44, 88, 4700};
        HashMap<String, Double> scores = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            scores.put(keys[i], values[i]);
        }
        prefs.setScoreStatic(scores);
        HashMap<String, Object> fid = new HashMap<>();
        // Each fidelity series has twelve monthly values; only the first two months carry data,
        // and the four series in the loop below are all zeros.
        fid.put("scoreFID", months(80, 60));
        fid.put("tempsFID", months(3600, 3600));
        fid.put("distanceFID", months(100, 50));
        fid.put("progression", months(12, 0));
        for (String k : new String[]{"scoreWE", "_distanceWE", "tempsWE", "weWasActive"}) {
            fid.put(k, months());
        }
        fid.put("scoreSemestrePrecedent", 90.0);
        fid.put("distanceSemestrePrecedent", 2500.0);
        fid.put("yearFid", 2024.0);
        prefs.setScoresFID(fid);
        prefs.setLoggedIn(true);
        TripStats.fixedTimeMillis = new GregorianCalendar(2025, Calendar.MARCH, 15, 12, 0).getTimeInMillis();
    }

    /**
     * Pads the given leading values with 0.0 up to twelve entries; values past the twelfth are
     * dropped, and with no arguments the list is all zeros.
     */
    private static ArrayList<Double> months(double... first) {
        ArrayList<Double> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            list.add(i < first.length ? first[i] : 0.0);
        }
        return list;
    }

    /** A contract starting in October 2024, valid or not, with an override date. */
    private static HashMap<String, String> contract(String valide, String override) {
        HashMap<String, String> c = new HashMap<>();
        c.put("email", "ann@example.com");
        c.put("contrat", "AB1234567890");
        c.put("dateNaissance", "05/03/1990");
        c.put("dateDebut", "01/10/2024");
        c.put("valide", valide);
        // The tests pass "0.0" when they are not testing an override.
        c.put("overrideContratDate", override);
        return c;
    }

    private MainActivity open() {
        // Granting fine location first keeps the consent dialog, which the start test expects,
        // from opening over the dashboard.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper tasks posted up to one second ahead, so values set after creation are
        // on screen before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    private static void page(MainActivity a, int index) {
        a.pager.setCurrentItem(index);
        // The newly selected page is filled through posted work, so the looper is idled in the
        // same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String fidelityText() {
        MainActivity a = open();
        // The last page is the fidelity page whether there are three pages or four, so this works
        // with eco on or off.
        page(a, a.pager.getAdapter().getCount() - 1);
        // Fails the test if the cover is hidden, so callers only read a visible cover's text.
        assertTrue(a.findViewById(R.id.cacheFid).isShown());
        return text(a, R.id.cacheFid);
    }

    private static void assertGraph(MainActivity a, String firstMonth, String points) {
        GraphView graph = a.findViewById(R.id.graph);
        // formatLabel(0, true) is the x-axis label at the first position, the month the graph
        // starts from.
        assertEquals(firstMonth, graph.getGridLabelRenderer().getLabelFormatter().formatLabel(0, true));
        StringBuilder shown = new StringBuilder();
        // Walks the first series' points with x from 0 to 11 and writes each as (x/y), so the
        // expected text lists only the points that exist.
        Iterator<? extends DataPointInterface> it = graph.getSeries().get(0).getValues(0, 11);
        while (it.hasNext()) {
            DataPointInterface p = it.next();
            shown.append("(").append(p.getX()).append("/").append(p.getY()).append(")");
        }
        assertEquals(points, shown.toString());
    }

    private static String clickText(MainActivity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Uses the first view whose text matches the label; the dialog it opens is read as the
        // latest one shown.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return message((AlertDialog) ShadowAlertDialog.getLatestDialog());
    }

    private static void press(AlertDialog dialog) {
        // Idling after the click lets whatever the button posts to the main thread run before the
        // caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
