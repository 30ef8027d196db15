/*
 * Shows the driver's dashboard: a swipeable pager of score pages fed by stored preferences and by
 * a location tracking service. onCreate sends a logged-out user to Register, builds a pager of
 * three pages (four when the eco score is on), and asks for location permission and GPS. onResume
 * holds a screen-dim wake lock, reloads the scores and details maps, shows queued notifications,
 * listens for local "GPSLocationUpdates" broadcasts and starts the tracking and ping services when
 * needed. Each DashboardFragment page binds its views on resume, measures its bars after layout,
 * and moves score cursors and texts from the activity's shared maps. It also registers a tracking
 * listener that pushes live duration, distance and speed and rebuilds the page on reset, while
 * onPause and onStop undo the wake lock, the receiver and the listener.
 */
package fr.dorriria.amomdrive;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.Services.MinutePing;
import fr.dorriria.amomdrive.Services.PingService;
import fr.dorriria.amomdrive.SubClass.Biseuil;
import fr.dorriria.amomdrive.SubClass.BaseActivity;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.DrivingAdvice;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.TripStats;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Uses the inherited prefs, settings and contract maps and the inherited dialog, permission and
 * navigation helpers throughout, including from the nested fragment through its activity field.
 */
public class MainActivity extends BaseActivity {

    /**
     * Built in onCreate with the page count and attached to the pager in onResume, so the page
     * count is fixed for the life of the activity.
     */
    private SectionsPagerAdapter pagerAdapter;

    protected ViewPager pager;
    /**
     * Dot indicator, linked to the pager with setupWithViewPager in onResume.
     */
    TabLayout tabDots;

    /**
     * Only used here to log out from the options menu.
     */
    CloudSyncManager sessionManager;

    /**
     * Set in onCreate from the location permission check; public and static so other classes can
     * read it without a reference to the activity.
     */
    public static boolean locationPermitted = false;
    /**
     * Updated in onCreate from whether the GPS provider is enabled at that moment; it is not
     * refreshed later in this class.
     */
    public static boolean gpsEnabled = false;

    /**
     * Fidelity data from prefs.getScoresFID; updateScoreGraph reads the lists "scoreFID",
     * "tempsFID", "distanceFID" and "progression" and the previous-semester doubles from it.
     */
    HashMap<String, Object> details;
    /**
     * Screen-dim lock created and acquired in each onResume, and released in onPause and
     * onDestroy.
     */
    protected PowerManager.WakeLock wakeLock;
    // Registered in onResume and unregistered in onPause.
    private BroadcastReceiver receiver;
    /**
     * Named score values from prefs.getScoreStatic, such as "scoreSemaine" and "ecoSemaine". A
     * negative weekly score sends cursors to a fixed 80% position and leaves the score texts
     * unchanged.
     */
    HashMap<String, Double> scores;

    /**
     * Set by the tracking listener when another device is connected; from then on each resume also
     * reopens Register.
     */
    private boolean otherDeviceDetected = false;

    /**
     * Throws a RuntimeException unconditionally when the bound view is clicked, which crashes the
     * app.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    public void onTest(View view) {

    }

    /**
     * Click handlers of the score-type views; each one shows its HtmlTexts description in a dialog
     * with an OK button.
     */
    public void clickFreinage(View view) {
        showMessageDialog(HtmlTexts.brakingDescription, HtmlTexts.okLabel);
    }

    public void clickVirage(View view) {
        showMessageDialog(HtmlTexts.turnDescription, HtmlTexts.okLabel);
    }

    public void clickEuro(View view) {
        showMessageDialog(HtmlTexts.ecoDrivingDescription, HtmlTexts.okLabel);
    }

    public void clickUsine(View view) {
        showMessageDialog(HtmlTexts.co2Description, HtmlTexts.okLabel);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the default back handling, moveTaskToBack(true) sends the whole task to the
        // background.
        moveTaskToBack(true);
    }

    /**
     * Dashboard page; the layout it shows depends on its section number and the number of pages.
     */
    public static class DashboardFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Total page count, 3 or 4. It decides what section 3 shows: the fidelity page with 3
         * pages, the eco page with 4.
         */
        private static final String ARG_NUMBER_PAGES = "numberPages";

        /**
         * These views are looked up on the activity, not on the fragment's root view, each time a
         * bind method runs.
         */
        public TextView timeText, speedText, distanceText;
        public Button recordButton;
        public TextView drivingNowText;
        public ImageView carImage;
        public ImageView carImage2;
        /**
         * Widths are measured once in a global layout callback and stay 0 until then, so any
         * cursor move made earlier translates by 0.
         */
        public int smoothBarWidth = 0;
        public int corneringBarWidth = 0;
        public int ecoBarWidth = 0;
        public int carWidth = 0;
        public int carWidth2 = 0;

        public View scoreEcoCursor1, scoreEcoCursor2, scoreAutoCursor1, scoreAutoCursor2;
        public View scoreEcoCover;
        public ImageView treeImage1, treeImage2;
        public int treeWidth1 = 0;
        public int treeWidth2 = 0;
        public TextView autoGlobalScore1, autoGlobalScore2, autoGlobalScore3;
        public TextView autoDrive1, autoDrive2, autoDrive3;

        public ImageView corneringCursor, smoothCursor, ecoCursor;

        public TextView autoTipsText, ecoTipsText;
        public RelativeLayout corneringBar, smoothBar, ecoBar;

        public TextView ecoGlobalScore1, ecoGlobalScore2, ecoGlobalScore3;

        public TextView co2EmissionText, treeCountText;
        public ImageView toEcoImage, toAutoImage, toEcoButtonImage;
        public ScrollView autoScrollView, ecoScrollView;

        /**
         * Pixel margin kept at each end of a bar. Cursors start at this x and travel over the bar
         * width minus twice the offset.
         */
        public int cursorOffset = 30;

        /**
         * Covers the graph with a message. It is hidden only when the contract is usable and no
         * messages are waiting.
         */
        public TextView fidCacheText;
        public Biseuil semesterProgressGauge, semesterScoreGauge, semesterDistanceGauge, yearScoreGauge, yearDistanceGauge;
        public GraphView graphView;

        /**
         * Set in onAttach; every bind and update method dereferences it, so the fragment depends
         * on being attached to a MainActivity.
         */
        MainActivity activity;

        /**
         * Callbacks from LocalizationService. The listener is re-registered by every bind method,
         * by updateContractText and by onCreateView and onResume.
         */
        private LocalizationService.TrackingListener listener = new LocalizationService.TrackingListener() {
            @Override
            public void onReset() {
                try {
                    // Reset views and rebuild from fresh data
                    activity.scores = activity.prefs.getScoreStatic();
                    activity.details = activity.prefs.getScoresFID();
                    // Each block refreshes one page. If it throws, for example on a null view
                    // field for a page that was never bound, it falls back to that page's bind
                    // method, which looks the views up again.
                    try {
                        bindRecordControls();
                        moveMainCursors();
                    } catch (Exception e) {
                        bindMainViews();
                    }
                    try {
                        updateAutoTexts();
                        moveAutoCursors();
                    } catch (Exception e) {
                        bindAutoViews();
                    }
                    try {
                        updateEcoTexts();
                        moveEcoCursors();
                    } catch (Exception e) {
                        bindEcoViews();
                    }
                    // The fidelity page has no cursors, so only its contract text is refreshed.
                    try {
                        updateContractText();
                    } catch (Exception e) {
                        bindGraphViews();
                    }
                } catch (Exception resetException) {
                    // Ignore issues if views are not yet ready
                }
            }

            @Override
            public void onTripStart() {
                try {
                    if (activity != null) {
                        // The view is looked up again on each call, so this works even when
                        // bindMainViews never set the field.
                        drivingNowText = activity.findViewById(R.id.conduiteencours);

                        // Shown only while tracking and moving; a stationary or non-tracking state
                        // hides it.
                        if (LocalizationService.isTracking()) {
                            if (LocalizationService.isStationary()) {
                                drivingNowText.setVisibility(View.INVISIBLE);
                            } else {
                                drivingNowText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            drivingNowText.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception statusException) {
                    // Ignore if views are not available yet
                }
            }

            @Override
            public void onTripEnd() {
                // When Application reports another connected device, the flag makes every later
                // onResume reopen Register too.
                if (Application.isOtherDeviceConnected()) {
                    activity.otherDeviceDetected = true;
                    // Another device is connected: notify and go back to the registration screen
                    Toast.makeText(activity, activity.getResources().getString(R.string.otherDevice), Toast.LENGTH_LONG).show();

                    activity.openActivity(Register.class);
                }
            }

            @Override
            public void onDurationUpdate(String duration) {
                // Copies the field into a local so the null check and the use see the same
                // reference.
                MainActivity currentActivity = activity;

                if (currentActivity != null) {
                    timeText = currentActivity.findViewById(R.id.temps);
                    // The value and its unit go on two lines: "12" shows as 12 with "min" below
                    // it.
                    timeText.setText(duration + "\n" + "min");
                }
            }

            @Override
            public void onDistanceUpdate(String distance) {
                MainActivity currentActivity = activity;

                if (currentActivity != null) {
                    distanceText = currentActivity.findViewById(R.id.distance);
                    distanceText.setText(distance + "\n" + "km");
                }
            }

            @Override
            public void onSpeedUpdate(String speed) {
                MainActivity currentActivity = activity;

                if (currentActivity != null) {
                    speedText = currentActivity.findViewById(R.id.vitesse);
                    speedText.setText(speed + "\n" + "km/h");
                }
            }
        };

        // Fills the recording panel and wires its navigation and record buttons.
        public void bindRecordControls() {
            // Needs the record views bound by bindMainViews. A null field throws here, which
            // onReset catches before calling bindMainViews.
            LocalizationService.setListener(listener);

            // settings.get must return a value for both keys, since equalsIgnoreCase is called on
            // the result. Only "1" turns eco on here.
            final boolean isEcoEnabled = activity.settings.get("activateScoreco").equalsIgnoreCase("1");
            boolean noPastille = activity.settings.get("pastille").equalsIgnoreCase("none");

            speedText.setText(LocalizationService.getSpeed() + "\n" + "km/h");
            timeText.setText(LocalizationService.getDuration() + "\n" + "min");
            distanceText.setText(LocalizationService.getDistance() + "\n" + "km");

            View.OnClickListener goToAutoPage = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Page index 1 is section 2, the AUTO page.
                    activity.pager.setCurrentItem(1);
                }
            };
            View.OnClickListener goToEcoPage = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Index 2 is the eco page only when there are four pages, so the tap does
                    // nothing while eco is off.
                    if (isEcoEnabled)
                        activity.pager.setCurrentItem(2);
                }
            };

            toAutoImage.setOnClickListener(goToAutoPage);
            toEcoButtonImage.setOnClickListener(goToEcoPage);

            // With eco on, the tree cursor and the eco links are shown. With eco off, only the
            // cursor is hidden and the cover shown; the links keep their layout visibility.
            if (isEcoEnabled) {
                scoreEcoCursor1.setVisibility(View.VISIBLE);
                scoreEcoCover.setVisibility(View.INVISIBLE);
                treeImage1.setVisibility(View.VISIBLE);
                toEcoButtonImage.setVisibility(View.VISIBLE);
                toEcoImage.setVisibility(View.VISIBLE);
            } else {
                scoreEcoCursor1.setVisibility(View.INVISIBLE);
                scoreEcoCover.setVisibility(View.VISIBLE);
            }
            // With "pastille" set to "none", the record button is shown, clickable and labelled
            // for the current tracking state. Otherwise it is hidden and disabled, and onResume
            // starts the service on its own.
            if (noPastille) {
                recordButton.setClickable(true);
                if (LocalizationService.isTracking()) {
                    if (LocalizationService.isStationary()) {
                        drivingNowText.setVisibility(View.INVISIBLE);
                    } else {
                        drivingNowText.setVisibility(View.VISIBLE);
                    }

                    recordButton.setText(activity.getResources().getString(R.string.arret));
                } else {
                    recordButton.setText(activity.getResources().getString(R.string.enregistrer));
                    drivingNowText.setVisibility(View.INVISIBLE);
                }
                recordButton.setVisibility(View.VISIBLE);

            } else {
                recordButton.setClickable(false);
                recordButton.setVisibility(View.INVISIBLE);
                if (LocalizationService.isTracking()) {
                    if (LocalizationService.isStationary()) {
                        drivingNowText.setVisibility(View.INVISIBLE);
                    } else {
                        drivingNowText.setVisibility(View.VISIBLE);
                    }
                } else {
                    drivingNowText.setVisibility(View.INVISIBLE);
                }
            }

            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Built up front and used by whichever start path below runs.
                    Intent startserviceIntent = new Intent(activity, LocalizationService.class);

                    // Toggle tracking on button press
                    if (!LocalizationService.isTracking()) {
                        // Disabled because no account
                        if (!activity.prefs.isDonneesAck()) {

                            // The positive choice opens Register on its settings menu and the
                            // negative choice does nothing. Either way tracking stays off for this
                            // tap.
                            DialogListener dialogListener = new DialogListener() {
                                @Override
                                public void onPositive() {
                                    // Open the settings panel
                                    Bundle bundle = new Bundle();
                                    bundle.putString("menu", "paramètres");

                                    activity.openActivityWithExtras(Register.class, bundle);
                                }

                                @Override
                                public void onNegative() {


                                }
                            };

                            activity.showChoiceDialog(dialogListener, HtmlTexts.appDisabledMessage, HtmlTexts.settingsTitle, HtmlTexts.okLabel);
                            // Returns so tracking never starts before the data acknowledgement is
                            // given.
                            return;
                        }
                        // Check and request permissions
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                activity.startForegroundService(startserviceIntent);
                            } else {
                                activity.startService(startserviceIntent);
                            }
                            // Registers the listener again so the newly started run reports to
                            // this fragment.
                            LocalizationService.setListener(listener);
                            recordButton.setText(activity.getResources().getString(R.string.arret));
                            drivingNowText.setVisibility(View.VISIBLE);
                        } else {

                            // Both permission names are requested together. The check below asks
                            // only when neither is granted, so holding just one of them starts
                            // tracking directly.
                            final String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};

                            if (!activity.hasPermission(permissions[0]) && !activity.hasPermission(permissions[1])) {

                                DialogListener confirmListener = new DialogListener() {
                                    @Override
                                    public void onPositive() {
                                        // Requested through the fragment, so the result is
                                        // delivered to the fragment with request code 0. Tracking
                                        // does not start in this tap.
                                        DashboardFragment.this.requestPermissions(
                                                permissions,
                                                0);
                                    }

                                    @Override
                                    public void onNegative() {
                                        return;
                                    }
                                };

                                activity.showConfirmDialog(confirmListener, HtmlTexts.locationConsentMessage, HtmlTexts.okLabel);
                            } else {
                                // From API 26 the service is started with startForegroundService;
                                // older versions use startService.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                    activity.startForegroundService(startserviceIntent);
                                } else {
                                    activity.startService(startserviceIntent);
                                }
                                LocalizationService.setListener(listener);
                                recordButton.setText(activity.getResources().getString(R.string.arret));
                                drivingNowText.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        // A tap while tracking halts the service instance and restores the record
                        // label.
                        LocalizationService.haltInstance();
                        recordButton.setText(activity.getResources().getString(R.string.enregistrer));
                        drivingNowText.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        // Adjusts the position of the cursors on the main screen based on the latest metrics.
        public void moveMainCursors() {

            final boolean isEcoEnabled = activity.settings.get("activateScoreco").equalsIgnoreCase("1");

            try {

                // A negative weekly score parks both cursors at 80% of the image width: carWidth
                // 200 gives 160.
                if (activity.scores.get("scoreSemaine") < 0) {
                    final double translation = carWidth * 0.8;
                    scoreAutoCursor1.animate().translationX((int) Math.round(translation));

                    if (isEcoEnabled) {
                        final double translation2 = treeWidth1 * 0.8;
                        scoreEcoCursor1.animate().translationX((int) Math.round(translation2));
                    }
                } else {
                    // Vehicle
                    double offset = carWidth;
                    // The ratio is score / 100, floored at 0.2. carWidth 200 with a score of 75
                    // gives 150, and with a score of 10 gives 40.
                    double ratio = Math.max(activity.scores.get("scoreSemaine") / 100., 0.2);

                    final double translation = offset * ratio;

                    scoreAutoCursor1.animate().translationX((int) Math.round(translation));

                    if (isEcoEnabled) {
                        // Tree
                        final double translation2 = treeWidth1 * Math.max(activity.scores.get("ecoSemaine") / 100., 0.2);
                        scoreEcoCursor1.animate().translationX((int) Math.round(translation2));
                    }

                }
            } catch (Exception e) {
                // Any failure, such as a missing key in scores, is reported to Crashlytics instead
                // of crashing.
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Display the latest driving gauges for the current semester.
        private void updateScoreGraph() {
            // These are unchecked casts. The lists are read at indexes 0 to 11 (0 and 1 for
            // progression), and any exception from a short list reaches updateContractText, which
            // drops it.
            ArrayList<Double> scores = (ArrayList<Double>) activity.details.get("scoreFID");
            ArrayList<Double> times = (ArrayList<Double>) activity.details.get("tempsFID");
            ArrayList<Double> progressions = (ArrayList<Double>) activity.details.get("progression");
            ArrayList<Double> distances = (ArrayList<Double>) activity.details.get("distanceFID");

            Double previousSemesterScore = (Double) activity.details.get("scoreSemestrePrecedent");
            Double previousSemesterDistance = (Double) activity.details.get("distanceSemestrePrecedent");
            ArrayList<DataPoint> list = new ArrayList<>();

            // Months with a score of 0 or less are skipped, so the line joins only months with
            // data. y is max(score, 40) / 20: a score of 90 plots at 4.5, and anything below 40
            // plots at 2.
            for (int i = 0; i < 12; i++) {
                if (scores.get(i) > 0) {
                    list.add(new DataPoint(i, Math.max(scores.get(i), 40.) / 20.));
                }
            }
            // The series constructor takes an array, so the list is copied out.
            DataPoint[] values = new DataPoint[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                values[i] = list.get(i);
            }
            LineGraphSeries<DataPoint> series = new LineGraphSeries<>(values);
            series.setDataPointsRadius(5f);
            series.setThickness(5);
            series.setDrawDataPoints(true);
            series.setColor(activity.getResources().getColor(R.color.colorPrimary));

            // Removing earlier series keeps repeated refreshes from stacking lines.
            graphView.removeAllSeries();
            graphView.addSeries(series);

            Calendar calendar = Calendar.getInstance();
            // A non-zero TripStats.fixedTimeMillis replaces the current time, so the semester
            // choice can be pinned to a set instant.
            if (TripStats.fixedTimeMillis != 0) calendar.setTimeInMillis(TripStats.fixedTimeMillis);
            else calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.setTimeZone(TimeZone.getDefault());

            int contractStartMonth;

            // A missing override date is written back into contract as "0.0", so later reads and the
            // comparison below never see null.
            if (activity.contract.get("overrideContratDate") == null)
                activity.contract.put("overrideContratDate", Double.toString(0));
            // The override applies only when a non-zero override is stored and "valide" is "0".
            boolean hasOverrideDate = !activity.contract.get("overrideContratDate").equalsIgnoreCase(Double.toString(0)) && activity.contract.get("valide").equalsIgnoreCase("0");

            if (hasOverrideDate) {
                Calendar overrideDate = Calendar.getInstance();
                // The stored override is a millisecond count held as a double string, rounded
                // before use.
                overrideDate.setTimeInMillis(Math.round(Double.valueOf(activity.contract.get("overrideContratDate"))));
                contractStartMonth = overrideDate.get(Calendar.MONTH);
            } else {
                // dateDebut is split on "/" and its second field is read as a 1-based month: a
                // second field of 10 gives index 9.
                String[] date = activity.contract.get("dateDebut").split("/");
                contractStartMonth = Integer.valueOf(date[1]) - 1;
            }

            // month is the offset of the current month from the contract start month, wrapped into
            // 0..11. Example: start in October (contractStartMonth 9) and now March (2) gives
            // (2 - 9 + 12) % 12 = 5, so the first half of the year is used.
            int month = (calendar.get(Calendar.MONTH) - contractStartMonth + 12) % 12;

            Double duration = 0.;
            Double result = 0.;
            Double distance = 0.;
            Double progression;

            // Offsets 0 to 5 use entries 0 to 5 and progression index 0; offsets 6 to 11 use
            // entries 6 to 11 and progression index 1.
            if (month < 6) {
                progression = progressions.get(0);
                for (int i = 0; i < 6; i++) {
                    result += scores.get(i) * times.get(i);
                    duration += times.get(i);
                    distance += distances.get(i);
                }
            } else {
                progression = progressions.get(1);
                for (int i = 6; i < 12; i++) {
                    result += scores.get(i) * times.get(i);
                    duration += times.get(i);
                    distance += distances.get(i);
                }
            }

            // This is a duration-weighted average. Scores 80 and 60 over times 100 and 300 give
            // (8000 + 18000) / 400 = 65. With zero total time the product sum is also 0, so the
            // gauges below are skipped.
            if (duration != 0)
                result /= duration;

            if (result != 0) {
                // The gauge shows the average / 20, floored at 2, with level bounds 3.5 and 4.5.
                // An average of 65 gives 3.25.
                semesterScoreGauge.showThreeLevel(Math.max(result / 20., 2.), "%.1f/5", 3.5, 4.5);
                semesterDistanceGauge.showTwoLevel(distance, "%.0f km", 2000.);
                // Progression uses the two-level gauge with bound 10 only when it is non-zero and
                // the average is above 3.5 on the 5 scale; an average of 72 gives 3.6 and
                // qualifies.
                if (progression == 0) {
                    semesterProgressGauge.showFormatted(progression, "%.0f%%");
                } else if (result / 20. > 3.5) {
                    semesterProgressGauge.showTwoLevel(progression, "%.0f%%", 10.);
                } else {
                    semesterProgressGauge.showFormatted(progression, "%.0f%%");
                }
            }
            // The comparison unboxes the Double, so the previous-semester score must be present in
            // details.
            if (previousSemesterScore != 0) {
                yearScoreGauge.showThreeLevel(Math.max(previousSemesterScore / 20., 2.), "%.1f/5", 3.5, 4.5);
                yearDistanceGauge.showTwoLevel(previousSemesterDistance, "%.0f km", 2000.);
            }
        }

        // Binds the views of the main page and positions its cursors once laid out.
        private void bindMainViews() {
            // Looks up all main-page views first. If any lookup throws, the error is reported and
            // the method stops before touching layout.
            try {
                LocalizationService.setListener(listener);
                recordButton = activity.findViewById(R.id.recordBouton);
                speedText = activity.findViewById(R.id.vitesse);
                distanceText = activity.findViewById(R.id.distance);
                timeText = activity.findViewById(R.id.temps);
                drivingNowText = activity.findViewById(R.id.conduiteencours);
                scoreAutoCursor1 = activity.findViewById(R.id.scorautoCurseur1);
                scoreEcoCursor1 = activity.findViewById(R.id.scorecoCurseur1);
                scoreEcoCover = activity.findViewById(R.id.scorecocache);
                carImage = activity.findViewById(R.id.voiture);
                treeImage1 = activity.findViewById(R.id.arbre1);
                toEcoImage = activity.findViewById(R.id.versEcoImage);
                toAutoImage = activity.findViewById(R.id.versAuto);
                toEcoButtonImage = activity.findViewById(R.id.versEcoImage);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

                return;
            }

            try {
                // Widths are 0 until layout, so the cursors are moved from a one-shot global
                // layout callback.
                final ViewTreeObserver observer = carImage.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so later layout passes do not move the cursors again.
                            carImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            carWidth = carImage.getWidth();
                            treeWidth1 = treeImage1.getWidth();

                            moveMainCursors();
                        }
                    });
                }

                // Runs right away, before the layout callback, so the texts and the button are
                // filled without waiting for measurement.
                bindRecordControls();
            } catch (Exception e) {

            }
        }

        // Moves the cursors of the AUTO tab according to the latest scores.
        public void moveAutoCursors() {
            try {
                // With a negative weekly score, all three cursors go to 80% of their travel and
                // the method returns before any score is read.
                if (activity.scores.get("scoreSemaine") < 0) {
                    final double translation = (smoothBarWidth - cursorOffset * 2) * 0.8;
                    smoothCursor.animate().translationX((int) Math.round(translation));

                    final double translation2 = (corneringBarWidth - cursorOffset * 2) * 0.8;
                    corneringCursor.animate().translationX((int) Math.round(translation2));

                    final double translation3 = carWidth2 * 0.8;
                    scoreAutoCursor2.animate().translationX((int) Math.round(translation3));
                    return;
                }

                // The cursor is first placed at the margin, then animated to the usable width
                // times the factor. A bar of 300 with offset 30 and noteFreinage 80 gives (300 -
                // 60) * 0.8 = 192.
                smoothCursor.setX(cursorOffset);
                double smoothFactor = Math.max(activity.scores.get("noteFreinage") / 100., 0.2);
                final double smoothAnim = (smoothBarWidth - cursorOffset * 2) * smoothFactor;
                smoothCursor.animate().translationX((int) Math.round(smoothAnim));

                corneringCursor.setX(cursorOffset);
                double corneringFactor = Math.max(activity.scores.get("noteVirage") / 100., 0.2);
                final double corneringAnim = (corneringBarWidth - cursorOffset * 2) * corneringFactor;
                corneringCursor.animate().translationX((int) Math.round(corneringAnim));

                // Vehicle
                double carFactor = Math.max(activity.scores.get("scoreSemaine") / 100., 0.2);
                final double carAnim = carWidth2 * carFactor;
                scoreAutoCursor2.animate().translationX((int) Math.round(carAnim));

            } catch (Exception e) {

                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Binds the views of the AUTO tab and positions its cursors once laid out.
        private void bindAutoViews() {
            try {
                LocalizationService.setListener(listener);
                autoTipsText = activity.findViewById(R.id.conseils_scorauto);
                autoGlobalScore1 = activity.findViewById(R.id.globalscoroute1);
                autoGlobalScore2 = activity.findViewById(R.id.globalscoroute2);
                autoGlobalScore3 = activity.findViewById(R.id.globalscoroute3);

                smoothBar = activity.findViewById(R.id.souplesse_barre);
                smoothCursor = activity.findViewById(R.id.souplesse_curseur);
                corneringBar = activity.findViewById(R.id.virage_barre);
                corneringCursor = activity.findViewById(R.id.virage_curseur);

                autoDrive1 = activity.findViewById(R.id.conduite1);
                autoDrive2 = activity.findViewById(R.id.conduite2);
                autoDrive3 = activity.findViewById(R.id.conduite3);

                carImage2 = activity.findViewById(R.id.voiture2);

                scoreAutoCursor2 = activity.findViewById(R.id.scorautoCurseur2);
                autoScrollView = activity.findViewById(R.id.scrollScorauto);

                TextView semesterSubtitle = activity.findViewById(R.id.ceSemesttreTitreBas);
                TextView semesterTitle = activity.findViewById(R.id.ceSemesttreTitreHaut);
                TextView previousSemesterSubtitle = activity.findViewById(R.id.cetteAnneeTitreBas);
                TextView previousSemesterTitle = activity.findViewById(R.id.cetteAnneeTitreHaut);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

                return;
            }

            try {
                final ViewTreeObserver observer = smoothBar.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            smoothBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            smoothBarWidth = smoothBar.getWidth();
                            corneringBarWidth = corneringBar.getWidth();
                            carWidth2 = carImage2.getWidth();
                            try {
                                // Scroll errors are ignored so the cursors still move.
                                autoScrollView.fullScroll(0);
                            } catch (Exception e) {

                            }
                            moveAutoCursors();
                        }
                    });

                    // Texts are filled at once and only the cursors wait for layout. This call
                    // sits inside the isAlive check, so a dead observer leaves the texts unset.
                    updateAutoTexts();
                }
            } catch (Exception e) {
            }
        }

        // Refreshes the scores, driving times and tips of the AUTO tab.
        public void updateAutoTexts() {

            // Each score is formatted as max(score, 40) / 20 out of 5 with French decimals: 75
            // gives "3,8/5" and 30 gives "2,0/5".
            if (activity.scores.get("scoreSemaine") >= 0) {
                String score1 = String.format(Locale.FRANCE, "%.1f/5", Math.max(activity.scores.get("scoreSemaine"), 40.) / 20.);
                autoGlobalScore1.setText(score1);

                // Time is stored in seconds. 5400 gives one whole hour, so "1h30min"; 2700 stays
                // under an hour and shows "45min". The km distance follows on a second line.
                if (Math.floor(activity.scores.get("heureSemaine") / 3600.) >= 1) {
                    String heure = String.format(Locale.FRANCE, "%.0fh%02.0fmin\n%.0fkm", Math.floor(activity.scores.get("heureSemaine") / 3600.), Math.floor(activity.scores.get("heureSemaine") / 60.) % 60, activity.scores.get("distanceSemaine"));
                    autoDrive1.setText(heure);
                } else {
                    String heure = String.format(Locale.FRANCE, "%.0fmin\n%.0fkm", Math.floor(activity.scores.get("heureSemaine") / 60.) % 60, activity.scores.get("distanceSemaine"));
                    autoDrive1.setText(heure);
                }
                if (Math.floor(activity.scores.get("heureSemaineMoyenne") / 3600.) < 1) {
                    String heure = String.format(Locale.FRANCE, "%.0fmin\n%.0fkm", Math.floor(activity.scores.get("heureSemaineMoyenne") / 60.) % 60, activity.scores.get("distanceSemaineMoyenne"));
                    autoDrive3.setText(heure);
                } else {
                    String heure2 = String.format(Locale.FRANCE, "%.0fh%02.0fmin\n%.0fkm", Math.floor(activity.scores.get("heureSemaineMoyenne") / 3600.), Math.floor(activity.scores.get("heureSemaineMoyenne") / 60.) % 60, activity.scores.get("distanceSemaineMoyenne"));
                    autoDrive3.setText(heure2);
                }
                // Only scoreMoyenne is null-checked; the other keys are unboxed directly, so a
                // missing one throws.
                if (activity.scores.get("scoreMoyenne") != null) {
                    String score2 = String.format(Locale.FRANCE, "%.1f/5", Math.max(activity.scores.get("scoreMoyenne"), 40.) / 20.);
                    autoGlobalScore3.setText(score2);
                }
            }
            // The last-week texts depend on their own score, independently of the current week's
            // check.
            if (activity.scores.get("scoreSemaineDerniere") >= 0) {
                String score = String.format(Locale.FRANCE, "%.1f/5", Math.max(activity.scores.get("scoreSemaineDerniere"), 40.) / 20.);
                autoGlobalScore2.setText(score);

                if (Math.floor(activity.scores.get("heureSemaineDerniere") / 3600.) < 1) {
                    String heure3 = String.format(Locale.FRANCE, "%.0fmin\n%.0fkm", Math.floor(activity.scores.get("heureSemaineDerniere") / 60.) % 60, activity.scores.get("distanceSemaineDerniere"));
                    autoDrive2.setText(heure3);
                } else {
                    String heure3 = String.format(Locale.FRANCE, "%.0fh%02.0fmin\n%.0fkm", Math.floor(activity.scores.get("heureSemaineDerniere") / 3600.), Math.floor(activity.scores.get("heureSemaineDerniere") / 60.) % 60, activity.scores.get("distanceSemaineDerniere"));
                    autoDrive2.setText(heure3);
                }
            }

            // Tips come as a JSON array and are joined into one string by
            // DrivingAdvice.joinStrings.
            JSONArray coaching = activity.prefs.getConseilsAuto();
            String coachingText = DrivingAdvice.joinStrings(coaching);
            autoTipsText.setText(coachingText);
        }

        // Binds the views of the ECO tab and positions its cursors once laid out.
        private void bindEcoViews() {
            // Same pattern as bindAutoViews: look up all views, report and stop on failure, then
            // wait for layout to move the cursors.
            try {
                LocalizationService.setListener(listener);
                ecoTipsText = activity.findViewById(R.id.conseils_scoreco);
                ecoGlobalScore1 = activity.findViewById(R.id.globalscoreco1);
                ecoGlobalScore2 = activity.findViewById(R.id.globalscoreco2);
                ecoGlobalScore3 = activity.findViewById(R.id.globalscoreco3);



                ecoBar = activity.findViewById(R.id.econome_barre);
                ecoCursor = activity.findViewById(R.id.econome_curseur);
                co2EmissionText = activity.findViewById(R.id.co2emis);
                treeCountText = activity.findViewById(R.id.nbArbres);

                TextView co2GainValue = activity.findViewById(R.id.co2compense);
                TextView co2BalanceValue = activity.findViewById(R.id.soldeco2);
                TextView co2GainTitle = activity.findViewById(R.id.co2compensetitre);
                TextView co2BalanceTitle = activity.findViewById(R.id.co2soldetitre);

                treeImage2 = activity.findViewById(R.id.arbre2);

                scoreEcoCursor2 = activity.findViewById(R.id.scorecoCurseur2);
                ecoScrollView = activity.findViewById(R.id.scrollScoreco);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

                return;
            }

            try {
                final ViewTreeObserver observer = ecoBar.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            ecoBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ecoBarWidth = ecoBar.getWidth();

                            treeWidth2 = treeImage2.getWidth();
                            try {
                                ecoScrollView.fullScroll(0);
                            } catch (Exception e) {

                            }
                            moveEcoCursors();
                        }
                    });

                    updateEcoTexts();
                }
            } catch (Exception e) {
            }
        }

        // Updates the carbon savings and tips displayed on the eco tab.
        public void updateEcoTexts() {
            try {
                // co2Semaine is divided by 1000 for kg. A value of 12600 shows "13 kg", and the
                // tree count is round(12.6) = 13 halved with integer division, which gives 6.
                if (activity.scores.get("ecoSemaine") >= 0) {
                    String score = String.format(Locale.FRANCE, "%.1f/5", Math.max(activity.scores.get("ecoSemaine"), 40.) / 20.);
                    ecoGlobalScore1.setText(score);
                    if (activity.scores.get("ecoMoyenne") != null) {
                        String moy = String.format(Locale.FRANCE, "%.1f/5", Math.max(activity.scores.get("ecoMoyenne"), 40.) / 20.);
                        ecoGlobalScore3.setText(moy);
                    }

                    String co2 = String.format(Locale.FRANCE, "%.0f kg", activity.scores.get("co2Semaine") * 0.001);
                    String co2Balance = String.format(Locale.FRANCE, "%d", Math.round(activity.scores.get("co2Semaine") * 0.001) / 2);

                    co2EmissionText.setText(co2);
                    treeCountText.setText(co2Balance);
                }
                // Here the score must be strictly positive, unlike the >= 0 check above, so a 0
                // leaves the last-week text unchanged.
                if (activity.scores.get("ecoSemaineDerniere") > 0) {
                    String lastScore = String.format(Locale.FRANCE, "%.1f/5", Math.max(activity.scores.get("ecoSemaineDerniere"), 40.) / 20.);
                    ecoGlobalScore2.setText(lastScore);
                }

                JSONArray coaching = activity.prefs.getConseilsEco();
                String coachingText = DrivingAdvice.joinStrings(coaching);
                ecoTipsText.setText(coachingText);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Moves the eco cursor depending on the latest eco score.
        public void moveEcoCursors() {
            try {
                // With a negative eco score, both cursors go to 80% of their travel and the method
                // returns.
                if (activity.scores.get("ecoSemaine") < 0) {
                    final double translation = (ecoBarWidth - cursorOffset * 2) * 0.8;
                    ecoCursor.animate().translationX((int) Math.round(translation));

                    final double translation2 = treeWidth2 * 0.8;
                    scoreEcoCursor2.animate().translationX((int) Math.round(translation2));
                    return;
                }

                ecoCursor.setX(cursorOffset);
                // The bar uses "economique" and the tree uses "ecoSemaine", each floored at 0.2.
                // treeWidth2 150 with ecoSemaine 60 gives 90.
                double ecoFactor = Math.max(activity.scores.get("economique") / 100., 0.2);
                final double ecoAnim = (ecoBarWidth - cursorOffset * 2) * ecoFactor;
                ecoCursor.animate().translationX((int) Math.round(ecoAnim));

                // Tree
                double ecoTreeFactor = Math.max(activity.scores.get("ecoSemaine") / 100., 0.2);
                final double ecoTreeAnim = treeWidth2 * ecoTreeFactor;
                scoreEcoCursor2.animate().translationX((int) Math.round(ecoTreeAnim));

            } catch (Exception e) {

                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Binds the views of the fidelity tab, sets up the graph axes and refreshes the contract state.
        private void bindGraphViews() {
            // Sets up the graph axes and labels here; the contract text and graph data come from
            // updateContractText at the end.
            try {
                LocalizationService.setListener(listener);
                fidCacheText = activity.findViewById(R.id.cacheFid);

                semesterProgressGauge = activity.findViewById(R.id.ceSemestreProgression);
                semesterScoreGauge = activity.findViewById(R.id.ceSemestreScore);
                semesterDistanceGauge = activity.findViewById(R.id.ceSemestreDistance);
                yearScoreGauge = activity.findViewById(R.id.cetteAnneeScore);
                yearDistanceGauge = activity.findViewById(R.id.cetteAnneeDistance);
                TextView yearDistanceTitle = activity.findViewById(R.id.cetteAnneeTrajet);
                graphView = activity.findViewById(R.id.graph);

                // Manual bounds fix the axes to months 0 to 11 and a 0 to 5 score scale, matching
                // the points that updateScoreGraph plots.
                graphView.getViewport().setXAxisBoundsManual(true);

                graphView.getViewport().setMinX(0.0);
                graphView.getViewport().setMaxX(11.0);

                graphView.getViewport().setYAxisBoundsManual(true);
                graphView.getViewport().setMinY(0.0);
                graphView.getViewport().setMaxY(5.0);

                graphView.getGridLabelRenderer().setGridStyle(com.jjoe64.graphview.GridLabelRenderer.GridStyle.HORIZONTAL);
                graphView.getGridLabelRenderer().setLabelsSpace(5);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(12);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                graphView.getGridLabelRenderer().setHorizontalLabelsColor(getActivity().getApplicationContext().getResources().getColor(R.color.textGray));
                graphView.getGridLabelRenderer().setVerticalLabelsColor(getActivity().getApplicationContext().getResources().getColor(R.color.textGray));

                // Set date labels for graph x-axis
                StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graphView);
                // Indexed 0 to 11 like Calendar.MONTH, so the array needs twelve entries.
                String[] allMonths = activity.getResources().getStringArray(R.array.month);
                String[] dateLabels = new String[12];

                // Without a contract map the axes stay set up but the label formatter and the
                // contract text are not applied.
                if (activity.contract == null) {
                    return;
                }

                // Same override rule as updateScoreGraph, with the default written back into
                // contract.
                if (activity.contract.get("overrideContratDate") == null)
                    activity.contract.put("overrideContratDate", Double.toString(0));
                boolean hasOverrideDate = !activity.contract.get("overrideContratDate").equalsIgnoreCase(Double.toString(0)) && activity.contract.get("valide").equalsIgnoreCase("0");

                // With neither a start date nor an override, the labels keep calendar order.
                if (activity.contract.containsKey("dateDebut") || hasOverrideDate) {
                    int contractStartMonth;
                    if (hasOverrideDate) {
                        Calendar overrideDate = Calendar.getInstance();
                        overrideDate.setTimeInMillis(Math.round(Double.valueOf(activity.contract.get("overrideContratDate"))));
                        // Calendar.MONTH is 0-based, as in updateScoreGraph.
                        contractStartMonth = overrideDate.get(Calendar.MONTH);
                    } else {
                        String[] dateDebut = activity.contract.get("dateDebut").split("/");
                        contractStartMonth = Integer.valueOf(dateDebut[1]) - 1;
                    }
                    // The month labels are rotated so that the x axis starts at the contract
                    // month. Example: contractStartMonth 9 makes the first label allMonths[9], then
                    // wraps through to allMonths[8].
                    for (int i = 0; i < 12; ++i) {
                        dateLabels[i] = allMonths[(i + contractStartMonth) % 12];
                        staticLabelsFormatter.setHorizontalLabels(dateLabels);
                    }
                } else {
                    staticLabelsFormatter.setHorizontalLabels(allMonths);
                }
                // The six vertical labels match setNumVerticalLabels(6) and the 0 to 5 range.
                staticLabelsFormatter.setVerticalLabels(new String[]{"0", "1", "2", "3", "4", "5"});

                graphView.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);
                graphView.getGridLabelRenderer().setHorizontalLabelsAngle(0);
                // reloadStyles applies the label changes before the contract text and graph are
                // refreshed.
                graphView.getGridLabelRenderer().reloadStyles();

                updateContractText();
            } catch (Exception e) {

                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // A host that is not a MainActivity leaves activity null.
            if (context instanceof MainActivity) {
                this.activity = (MainActivity) context;
            }
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            LocalizationService.setListener(listener);
            View rootView;

            // Three pages are main, AUTO and fidelity. Four pages add the eco layout as section 3
            // and move fidelity to 4. An unknown section falls back to the main layout.
            if (getArguments().getInt(ARG_NUMBER_PAGES) == 3) {

                switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                    case 1:
                        rootView = inflater.inflate(R.layout.fragment_main, container, false);
                        break;
                    case 2:
                        rootView = inflater.inflate(R.layout.fragment_main_1, container, false);
                        break;
                    case 3:
                        rootView = inflater.inflate(R.layout.fragment_main_fid, container, false);
                        break;
                    default:
                        rootView = inflater.inflate(R.layout.fragment_main, container, false);
                        break;
                }
            } else {
                switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                    case 1:
                        rootView = inflater.inflate(R.layout.fragment_main, container, false);
                        break;
                    case 2:
                        rootView = inflater.inflate(R.layout.fragment_main_1, container, false);
                        break;
                    case 3:
                        rootView = inflater.inflate(R.layout.fragment_main_2, container, false);
                        break;
                    case 4:
                        rootView = inflater.inflate(R.layout.fragment_main_fid, container, false);
                        break;
                    default:
                        rootView = inflater.inflate(R.layout.fragment_main, container, false);
                        break;
                }
            }

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-registers the listener on every resume; the activity clears it in onStop.
            LocalizationService.setListener(listener);

            // Binding happens on each resume, after the view exists, with the same section mapping
            // as onCreateView.
            if (getArguments().getInt(ARG_NUMBER_PAGES) == 3) {

                switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                    case 1:
                        bindMainViews();
                        break;
                    case 2:
                        bindAutoViews();
                        break;
                    case 3:
                        bindGraphViews();
                        break;
                    default:
                        bindMainViews();
                        break;
                }
            } else {
                switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                    case 1:
                        bindMainViews();
                        break;
                    case 2:
                        bindAutoViews();
                        break;
                    case 3:
                        bindEcoViews();
                        break;
                    case 4:
                        bindGraphViews();
                        break;
                    default:
                        bindMainViews();
                        break;
                }
            }
        }

        /**
         * The arguments go in a Bundle so they survive the system recreating the fragment.
         */
        public static DashboardFragment newInstance(int section, int numberPages) {

            DashboardFragment dash = new DashboardFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, section);
            args.putInt(ARG_NUMBER_PAGES, numberPages);
            dash.setArguments(args);

            return dash;
        }

        // Refreshes the fidelity header with contract alerts or statuses.
        public void updateContractText() {
            LocalizationService.setListener(listener);
            // The contract is reloaded from prefs on each call, replacing the activity's map.
            activity.contract = activity.prefs.getContrat();
            HashSet<String> messages = activity.prefs.getMessageToShow();

            String messageContrat;
            // An empty contract map means no contract is known, so the graph is kept hidden behind
            // the contract message.
            if (activity.contract.isEmpty()) {

                messageContrat = getResources().getString(R.string.messageContrat);

                fidCacheText.setVisibility(View.VISIBLE);
                fidCacheText.setText(messageContrat);

            } else {
                if (activity.contract.get("overrideContratDate") == null)
                    activity.contract.put("overrideContratDate", Double.toString(0));
                boolean hasOverrideDate = !activity.contract.get("overrideContratDate").equalsIgnoreCase(Double.toString(0)) && activity.contract.get("valide").equalsIgnoreCase("0");
                boolean contractValid = activity.contract.get("valide").equalsIgnoreCase("1");


                // With a valid contract or an active override, the graph is drawn when no messages
                // wait, and otherwise the messages are listed one per line. Without either, the
                // messages are listed, or the verification notice is shown when there are none.
                if (contractValid || hasOverrideDate) {
                    if (activity.prefs.getMessageToShow().isEmpty()) {
                        fidCacheText.setVisibility(View.INVISIBLE);
                        try {
                            // Errors from updateScoreGraph are dropped, leaving the graph as it
                            // was with the cover hidden.
                            updateScoreGraph();
                        } catch (Exception e) {

                        }
                    } else {
                        messageContrat = "";
                        Iterator<String> iterator = messages.iterator();
                        while (iterator.hasNext()) {
                            // The messages come from a HashSet, so their order is not fixed.
                            messageContrat += iterator.next() + "\n";
                        }
                        fidCacheText.setVisibility(View.VISIBLE);
                        fidCacheText.setText(messageContrat);
                    }
                } else {
                    messageContrat = "";

                    if (!messages.isEmpty()) {
                        Iterator<String> iterator = messages.iterator();
                        while (iterator.hasNext()) {
                            messageContrat += iterator.next() + "\n";
                        }
                    } else {

                        messageContrat = getResources().getString(R.string.enCoursVerif);
                    }

                    fidCacheText.setVisibility(View.VISIBLE);
                    fidCacheText.setText(messageContrat);
                }
            }
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The constructor always overwrites this default.
         */
        private int pages = 1;

        public SectionsPagerAdapter(androidx.fragment.app.FragmentManager fm, int pages) {
            super(fm);

            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are 0-based and sections 1-based, so position 0 gives section 1.
            return DashboardFragment.newInstance(position + 1, pages);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are supplied; the tab dots show none.
            return null;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release is wrapped because releasing a lock that is not held, or was never created,
        // throws; the trace is only printed.
        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Bundle bundle = new Bundle();
        // Every menu selection, including ones passed to super, calls
        // LocalizationService.stopRunning first.
        LocalizationService.stopRunning();

        switch (id) {
            case R.id.logout:

                // Logs out before Register opens.
                sessionManager.logout();

                openActivity(Register.class);
                return true;
            case R.id.moncompte:
                bundle.putString("menu", "monCompte");

                openActivityWithExtras(Register.class, bundle);
                return true;
            case R.id.aide:

                bundle.putString("menu", "aide");

                openActivityWithExtras(Register.class, bundle);
                return true;
            case R.id.parametres:
                // Each item passes a "menu" extra naming the panel to open in Register.
                bundle.putString("menu", "paramètres");

                openActivityWithExtras(Register.class, bundle);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unregistered here because onResume creates and registers a new receiver each time.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Paired with Application.setForeground in onResume.
        Application.setBackground();
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onResume() {
        super.onResume();

        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);

        // A new lock is created on each resume and released in onPause. It keeps the screen on but
        // dimmed while the dashboard is visible, and acquire is called with no timeout.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "moizmoin");
        wakeLock.acquire();

        Application.setForeground();

        // Set by the tracking listener when another device was detected.
        if (otherDeviceDetected) {
            openActivity(Register.class);
        }

        // Reloads both maps so the pages bound later in this resume see fresh values.
        scores = prefs.getScoreStatic();
        details = prefs.getScoresFID();

        // Pending notifications are shown only when more than one is queued, and then the list and
        // count are cleared. Entries equal to the detected string are skipped but keep their
        // number, so [a, detected, b] gives "1. a" and "3. b".
        if (prefs.getNbrNotifAttente() > 1) {
            ArrayList<String> messages = prefs.getNotifEnAttente();
            String finalMessage = "";
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).equalsIgnoreCase(getResources().getString(R.string.detected)))
                    continue;
                finalMessage += "" + (i + 1) + ". " + messages.get(i) + "<br>";
            }

            if (!finalMessage.equalsIgnoreCase("")) {
                Spanned result = Html.fromHtml(finalMessage);

                showMessageDialog(result, HtmlTexts.okLabel);
            }

            prefs.setNotifEnAttente(new ArrayList<String>());
            prefs.setNbrNotifAttente(0);
        }

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The Status extra selects the action: "DisplayNotif" shows the HTML message, and
                // "DisplayOpenLoc" shows it in a dialog whose two choices both open the location
                // settings.
                String status = intent.getStringExtra("Status");
                if (status.equalsIgnoreCase("DisplayNotif")) {

                    String message = intent.getStringExtra("Message");

                    try {
                        // Html.fromHtml turns the message into styled text; any error while
                        // building or showing the dialog is dropped.
                        Spanned result = Html.fromHtml(message);

                        showMessageDialog(result, HtmlTexts.okLabel);
                    } catch (Exception e) {

                    }
                } else if (status.equalsIgnoreCase("DisplayOpenLoc")) {

                    String message = intent.getStringExtra("Message");

                    try {
                        Spanned result = Html.fromHtml(message);

                        DialogListener confirmListener = new DialogListener() {
                            @Override
                            public void onPositive() {
                                Intent localizationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(localizationIntent);
                            }

                            @Override
                            public void onNegative() {

                                Intent localizationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(localizationIntent);
                            }
                        };

                        showConfirmDialog(confirmListener, result, HtmlTexts.okLabel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Registered through LocalBroadcastManager, so only broadcasts sent inside the app with
        // this action arrive.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("GPSLocationUpdates"));

        pager.setAdapter(pagerAdapter);

        // Unless "pastille" is "none", tracking starts automatically whenever the service is not
        // already active.
        if (!settings.get("pastille").equalsIgnoreCase("none") && !LocalizationService.isActive()) {
            Intent startserviceIntent = new Intent(this, LocalizationService.class);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundService(startserviceIntent);
            } else {
                startService(startserviceIntent);
            }
        }
        // The per-minute ping service starts only when enabled in prefs and not already running.
        if (prefs.isMinutePingEnabled() && !MinutePing.isRunning()) {
            Intent startserviceIntent = new Intent(this, MinutePing.class);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundService(startserviceIntent);
            } else {
                startService(startserviceIntent);
            }
        }
        pager.setAdapter(pagerAdapter);
        tabDots.setupWithViewPager(pager, true);

        // A null static instance is taken to mean PingService is not running, so it is started.
        if (PingService.instance == null) {
            //Start ping service
            Intent startserviceIntent = new Intent(this, PingService.class);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundService(startserviceIntent);
            } else {
                startService(startserviceIntent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears the tracking listener so callbacks stop reaching fragments while the activity is
        // stopped.
        LocalizationService.setListener(null);
    }

    // Makes the icons of the overflow menu visible.
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            // setOptionalIconsVisible is not public, so it is reached by reflection on
            // MenuBuilder. A failure only logs, and the icons stay hidden.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(MainActivity.class.getSimpleName(),
                            "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception());

        // A user who is not logged in is sent to Register, and onCreate returns before the layout
        // is set.
        if (!prefs.isLoggedIn()) {

            openActivity(Register.class);
            return;
        } else {
            // The email setting becomes the crash reporter's user id.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(settings.get("email"));
        }
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception());

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The cast picks the CharSequence overload, since setTitle also takes an int resource id;
        // null clears the title.
        getSupportActionBar().setTitle((CharSequence) null);

        scores = new HashMap<>();
        details = new HashMap<>();

        scores = prefs.getScoreStatic();
        details = prefs.getScoresFID();

        int pages;
        // Only "0" gives three pages; any other value gives four, including the eco page.
        if (settings.get("activateScoreco").equalsIgnoreCase("0"))
            pages = 3;
        else
            pages = 4;

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), pages);

        pager = findViewById(R.id.container);
        tabDots = findViewById(R.id.tabDots);

        sessionManager = new CloudSyncManager(this);

        final String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};

        // Runtime permissions exist from API 23; below that, locationPermitted is not updated
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks only when neither permission is held. The positive choice requests both with
            // code 0, and the negative does nothing.
            if (!hasPermission(permissions[0]) && !hasPermission(permissions[1])) {

                // Ask for the location permission
                DialogListener confirmListener = new DialogListener() {
                    @Override
                    public void onPositive() {
                        requestPermissions(
                                permissions,
                                0);
                    }

                    @Override
                    public void onNegative() {
                        return;
                    }
                };

                showConfirmDialog(confirmListener, HtmlTexts.locationConsentMessage, HtmlTexts.okLabel);

                // Set to false at once; the dialog's result does not update it here.
                locationPermitted = false;
            } else {
                locationPermitted = true;
            }
        }

        LocationManager manager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        // gpsEnabled records whether the GPS provider is on, for other classes.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = false;
            DialogListener confirmListener = new DialogListener() {
                @Override
                public void onPositive() {
                    Intent localizationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(localizationIntent);
                }

                @Override
                public void onNegative() {
                    Intent localizationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(localizationIntent);
                }
            };

            // Either dialog choice opens the location settings screen.
            showConfirmDialog(confirmListener, Html.fromHtml("Merci d'allumer la localisation avec le GPS."), HtmlTexts.okLabel);
        } else {
            gpsEnabled = true;
        }
    }
}
