/*
 * Extends the per-trip processing of `TripStats` and updates a shared stats map after each trip.
 * It uses trip values the superclass sets: `lastDistance`, `dureeTrajet`, `score`, `locations` and
 * `weekChanged`. Trips inside a Friday-evening-to-Monday-morning window add to a current weekend
 * slot. The next trip outside that window closes the weekend: it writes a CSV row, may shift a
 * four-weekend history and may raise a notification. When the contract map allows reporting, the
 * trip also goes into twelve monthly slots counted from the contract start month. Those slots feed
 * semester averages and progression, and the year's CSV report is rewritten each time. The map is
 * mutated in place and exposed through `getStats`.
 */
package fr.dorriria.amomdrive.cloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

import fr.dorriria.amomdrive.R;

public class WeeklyStatsTracker extends TripStats {
    /**
     * Keyed lists and numbers with the shapes created by `initStats`. `finishSegment` casts them
     * back, so the keys and types must match exactly.
     */
    private HashMap<String, Object> stats;
    /**
     * String map; the code reads `overrideContratDate`, `valide`, `notifDeb`, `notifExp`,
     * `dateDebut` and `contrat` from it.
     */
    private HashMap<String, String> contract;
    private HashMap<String, String> userInfo;

    /**
     * A closed weekend with more distance than this is shifted into the history slots 0 to 3. A
     * shorter one is still written to its CSV row and cleared, but it never enters the history.
     */
    private static final Double distanceThreshold = 20.0;

    public WeeklyStatsTracker(Context context, HashMap<String, String> userData, HashMap<String, Double> saveNumber, JSONArray drivingTips, JSONArray suppleTips, HashMap<String, Object> savedStats, HashMap<String, String> contratInfo) {
        super(context, userData, saveNumber, drivingTips, suppleTips);
        stats = savedStats;
        contract = contratInfo;
        userInfo = userData;
    }

    /**
     * Twelve zeroed slots per monthly list, five per weekend list (index 4 is the open weekend),
     * and two progression entries, one per contract half-year.
     */
    private void initStats() {
        ArrayList<Double> scoreFID = new ArrayList<>();
        ArrayList<Double> distanceFID = new ArrayList<>();
        ArrayList<Double> tempsFID = new ArrayList<>();
        ArrayList<Double> weActive = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            scoreFID.add(0.0);
            distanceFID.add(0.0);
            tempsFID.add(0.0);
            weActive.add(0.0);
        }

        ArrayList<Double> scoreWE = new ArrayList<>();
        ArrayList<Double> distanceWE = new ArrayList<>();
        ArrayList<Double> tempsWE = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            scoreWE.add(0.0);
            distanceWE.add(0.0);
            tempsWE.add(0.0);
        }
        Double distanceSem = 0.0;
        Double scoreSem = 0.0;
        Double yearFid = 0.0;
        ArrayList<Double> progression = new ArrayList<>();
        progression.add(0.0);
        progression.add(0.0);

        stats.put("scoreFID", scoreFID);
        stats.put("distanceFID", distanceFID);
        stats.put("tempsFID", tempsFID);
        stats.put("scoreWE", scoreWE);
        stats.put("_distanceWE", distanceWE);
        stats.put("tempsWE", tempsWE);
        stats.put("distanceSemestrePrecedent", distanceSem);
        stats.put("scoreSemestrePrecedent", scoreSem);
        stats.put("progression", progression);
        stats.put("weWasActive", weActive);
        stats.put("yearFid", yearFid);

    }

    @Override
    protected void finishSegment(long start, long end, int startDistance, int endDistance) {
        // The superclass runs first so the trip fields read below hold this segment's values.
        super.finishSegment(start, end, startDistance, endDistance);
        // With no recorded locations the segment adds nothing. `weekChanged` is still cleared so a
        // pending week change is not carried over.
        if (locations.isEmpty()) {
            weekChanged = false;
            return;
        }
        Calendar today = Calendar.getInstance();

        // A non-zero `fixedTimeMillis` replaces the segment start time as the trip date.
        if(fixedTimeMillis != 0L)
            today.setTimeInMillis(fixedTimeMillis);
        else
            today.setTimeInMillis(start);
        today.setTimeZone(TimeZone.getDefault());

        int hr = today.get(Calendar.HOUR_OF_DAY);
        int day = today.get(Calendar.DAY_OF_YEAR);
        int week = today.get(Calendar.WEEK_OF_YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        int year = today.get(Calendar.YEAR);
        int endMonth = month;
        boolean monthChanged = Math.abs(endMonth - lastMonth) != 0;
        // Rebuilds the structure when the map is new or its monthly lists were emptied, so the
        // casts and index accesses below always find their slots.
        if(stats.isEmpty()){
            initStats();
        }else if(((ArrayList<Double>) stats.get("distanceFID")).isEmpty()){
            initStats();
        }
        ArrayList<Double> scoreFID = (ArrayList<Double>) stats.get("scoreFID");
        ArrayList<Double> distanceFID = (ArrayList<Double>) stats.get("distanceFID");
        ArrayList<Double> tempsFID = (ArrayList<Double>) stats.get("tempsFID");
        Double scoreSem = (Double) stats.get("scoreSemestrePrecedent");
        Double yearFid = (Double) stats.get("yearFid");
        Double distanceSem = (Double) stats.get("distanceSemestrePrecedent");
        ArrayList<Double> progression = (ArrayList<Double>) stats.get("progression");
        ArrayList<Double> scoreWE = (ArrayList<Double>) stats.get("scoreWE");
        ArrayList<Double> distanceWE = (ArrayList<Double>) stats.get("_distanceWE");
        ArrayList<Double> tempsWE = (ArrayList<Double>) stats.get("tempsWE");
        ArrayList<Double> weActive = (ArrayList<Double>) stats.get("weWasActive");


        //** Calculo Weekend
        boolean weActiv = false;
        int dayNumber = today.get(Calendar.DAY_OF_WEEK);
        // The weekend window runs from Friday after 19:59 to Monday before 06:00.
        if ((dayNumber == Calendar.FRIDAY && hr > 19) || dayNumber == Calendar.SATURDAY || dayNumber == Calendar.SUNDAY || (dayNumber == Calendar.MONDAY && hr < 6)) {
            // Distance adds up, and the score is a time-weighted mean. For example, a slot with
            // score 60 over 600 and a trip with score 80 over 300 gives (60*600+80*300)/900 =
            // 66.7, with time 900. The guard avoids dividing by zero when both times are 0.
            distanceWE.set(4, distanceWE.get(4) + lastDistance);
            if((tempsWE.get(4) + dureeTrajet) > 0) {
                scoreWE.set(4, (scoreWE.get(4) * tempsWE.get(4) + score * dureeTrajet) / (tempsWE.get(4) + dureeTrajet));
                tempsWE.set(4, tempsWE.get(4) + dureeTrajet);
            }
        } else {
            // Only a trip outside the window that finds data in slot 4 closes the weekend; weekday
            // trips with slot 4 empty skip this block.
            if (distanceWE.get(4) > 0) {
                if (distanceWE.get(4) > distanceThreshold) {  //shift
                    for (int i = 0; i < 4; i++) {
                        distanceWE.set(i, distanceWE.get(i+1));
                        scoreWE.set(i, scoreWE.get(i+1));
                        tempsWE.set(i, tempsWE.get(i+1));
                    }
                }
                // Counts history weekends with a score below 40; a score of 0 means no data and is
                // not counted. After a shift, slot 3 is the weekend just closed.
                int nbAverageWe = 0;
                boolean bad = false;
                for (int i = 0; i < 4; i++) {
                    if (scoreWE.get(i) < 40 && scoreWE.get(i) != 0) {
                        nbAverageWe++;
                    }
                }
                // The alert needs at least two such weekends and a week change flagged by the
                // superclass; `weekChanged` is cleared at the end of every call.
                if(nbAverageWe > 1 && weekChanged){
                    bad = true;
                    String msg = context.getResources().getString(R.string.we);
                    DrivingNotifier notifier = new DrivingNotifier(context, msg);
                    notifier.alertIfLocalizationOff();
                    notifier.recordDetection();
                    notifier.broadcastNotification();
                }
                // `weActiv` only feeds the monthly weekend counter in the reporting block below.
                if (bad) {
                    weActiv = true;
                }
                // The row is labelled with the week before the closing trip's week, and then slot
                // 4 is emptied for the next weekend.
                appendWeekEnd(year, week - 1, scoreWE.get(4), distanceWE.get(4), tempsWE.get(4));
                distanceWE.set(4, 0.0);
                scoreWE.set(4, 0.0);
                tempsWE.set(4, 0.0);
            }
        }
        stats.put("_distanceWE", distanceWE);
        stats.put("scoreWE", scoreWE);
        stats.put("tempsWE", tempsWE);
        stats.put("weWasActive", weActive);

        Log.e("MESSAGE","AVANT");
        if(!contract.isEmpty()) {
            Log.e("MESSAGE","AVANT EMPTY");
            // A missing override date is stored as `Double.toString(0)`, i.e. "0.0", the same
            // string the next check compares against.
            if (contract.get("overrideContratDate") == null)
                contract.put("overrideContratDate", Double.toString(0));
            boolean overrideContrat = !contract.get("overrideContratDate").equalsIgnoreCase(Double.toString(0)) && contract.get("valide").equalsIgnoreCase("0");
            int contractStartMonth, contractStartYear;
            //--Actualizar mis variables basadas en fecha de contrato o override

            //** Reporting Mensual
            if ((contract.get("notifDeb").equalsIgnoreCase("0") && contract.get("notifExp").equalsIgnoreCase("0") && contract.get("valide").equalsIgnoreCase("1")) || overrideContrat) {
                Log.e("MESSAGE","APRES");
                if(overrideContrat){
                    Calendar overrideDate = Calendar.getInstance();
                    // The override date is stored as a millisecond count in string form and
                    // rounded to a long.
                    overrideDate.setTimeInMillis(Math.round(Double.valueOf(contract.get("overrideContratDate"))));
                    contractStartMonth = overrideDate.get(Calendar.MONTH);
                    contractStartYear = overrideDate.get(Calendar.YEAR);
                }else{
                    // `dateDebut` is split on "/" with the month in field 1 and the year in field
                    // 2; a month of 3 becomes index 2.
                    contractStartMonth = (Integer.valueOf(contract.get("dateDebut").split("/")[1]))-1; // Calendar begins at 0, so make the adjustment here
                    contractStartYear = Integer.valueOf(contract.get("dateDebut").split("/")[2]);
                }
                // month index counted from the contract start month
                int mensual = ((today.get(Calendar.MONTH) - contractStartMonth)+12) % 12;
                endMonth = mensual;
                // Start year plus the number of whole twelve-month blocks since the start month.
                // With start index 8 and month index 1 one year later, floor((1-8+12)/12) = 0, so
                // it is still the start year.
                Double currentYearFid = contractStartYear + Math.floor((today.get(Calendar.MONTH) - contractStartMonth + ((year - contractStartYear)*12)) / 12.0);
                SessionPrefs settings = new SessionPrefs(context.getApplicationContext());
                // `endMonth` becomes the 1-to-12 position in the contract year. In the first month
                // (position 12) the checks below read slots 10 and 11, which still hold last
                // year's data because the year reset comes later in this call.
                if(endMonth == 0){
                    endMonth = 12;
                }
                // Runs at most once per month position, since `SessionPrefs` remembers the last
                // one. Position 1 is skipped because it has no earlier slot to compare with.
                if(endMonth > 1 && settings.getNotifMensu() != endMonth) {
                    settings.setNotifMensu(endMonth);
                    String msg = "";
                    // Compares the two slots just before the current month: a score of 70 or more
                    // counts as good, below 40 counts as poor, and the later slot must have more
                    // than 100 of distance. When no branch matches, `msg` stays empty and nothing
                    // is sent.
                    if (scoreFID.get(endMonth - 2) < 70 && scoreFID.get(endMonth - 1) >= 70 && distanceFID.get(endMonth - 1) > 100) {
                        msg = context.getResources().getString(R.string.bon1);
                    } else if (scoreFID.get(endMonth - 2) >= 70 && scoreFID.get(endMonth - 1) >= 70 && distanceFID.get(endMonth - 1) > 100) {
                        msg = context.getResources().getString(R.string.bon2);
                    } else if (scoreFID.get(endMonth - 2) >= 70 && scoreFID.get(endMonth - 1) < 70 && distanceFID.get(endMonth - 1) > 100) {
                        msg = context.getResources().getString(R.string.pasBon1);
                    } else if (scoreFID.get(endMonth - 2) < 70 && scoreFID.get(endMonth - 1) < 70 && scoreFID.get(endMonth - 1) >= 40 && distanceFID.get(endMonth - 1) > 100) {
                        msg = context.getResources().getString(R.string.pasBon2);
                    } else if (scoreFID.get(endMonth - 2) >= 70 && scoreFID.get(endMonth - 1) < 40 && distanceFID.get(endMonth - 1) > 100) {
                        msg = context.getResources().getString(R.string.pasBon3);
                    }
                    if (!msg.equalsIgnoreCase("")) {
                        DrivingNotifier notifier = new DrivingNotifier(context, msg);
                        notifier.alertIfLocalizationOff();
                        notifier.recordDetection();
                        notifier.broadcastNotification();
                    }
                }
                // Same time-weighted mean as the weekend slot, applied to the current month's
                // slot.
                distanceFID.set(mensual, distanceFID.get(mensual) + lastDistance);
                if(tempsFID.get(mensual) + dureeTrajet > 0) {
                    scoreFID.set(mensual, (score * dureeTrajet + scoreFID.get(mensual) * tempsFID.get(mensual)) / (tempsFID.get(mensual) + dureeTrajet));
                    tempsFID.set(mensual, tempsFID.get(mensual) + dureeTrajet);
                }
                if(weActiv){
                    weActive.set(mensual, weActive.get(mensual) + 1);
                }
                // Second-half totals (slots 6 to 11) are taken before any reset, so they still
                // cover the year that may be ending.
                Double scoreSemAct = 0.0, segundosSemAct = 0.0, distanceSemAct = 0.0;
                for (int i = 6; i < 12; i++) {
                    scoreSemAct +=  scoreFID.get(i) * tempsFID.get(i);
                    segundosSemAct += tempsFID.get(i);
                    distanceSemAct += distanceFID.get(i);
                }
                // `yearFid` starts at 0.0, so the first reporting call always takes this branch.
                // Later calls take it only when the contract year changes.
                if (Math.abs(yearFid - currentYearFid) > 0) {
                    // A new year reached in the first half makes the finished second half the
                    // previous-semester baseline; an empty second half sets the baseline to 0.
                    // Reaching the new year straight into the second half keeps the stored
                    // baseline.
                    if (mensual < 6) {
                        if (segundosSemAct != 0) {
                            scoreSem = scoreSemAct / segundosSemAct;
                        } else {
                            scoreSem = 0.0;
                            distanceSemAct = 0.0;
                        }
                    }else{
                        distanceSemAct = distanceSem;
                    }
                    // All months are cleared, which also erases this trip's earlier addition, so
                    // the trip is added again below.
                    for (int i = 0; i < 12; i++) {
                        tempsFID.set(i, 0.0);
                        distanceFID.set(i, 0.0);
                        scoreFID.set(i, 0.0);
                        weActive.set(i, 0.0);
                    }
                    progression.set(0, 0.0);
                    progression.set(1, 0.0);
                    yearFid = currentYearFid;
                    distanceFID.set(mensual, distanceFID.get(mensual) + lastDistance);
                    if(tempsFID.get(mensual) + dureeTrajet > 0) {
                        scoreFID.set(mensual, (score * dureeTrajet + scoreFID.get(mensual) * tempsFID.get(mensual)) / (tempsFID.get(mensual) + dureeTrajet));
                        tempsFID.set(mensual, tempsFID.get(mensual) + dureeTrajet);
                    }
                    if(weActiv){
                        weActive.set(mensual, weActive.get(mensual) + 1);
                    }
                    distanceSem = distanceSemAct;
                }
                // First-half totals are taken after any reset, so they always belong to the
                // current contract year.
                Double scoreSemAnt = 0.0, segundosSemAnt = 0.0, distanceSemAnt = 0.0;
                for (int i = 0; i < 6; i++) {
                    scoreSemAnt += scoreFID.get(i) * tempsFID.get(i);
                    segundosSemAnt += tempsFID.get(i);
                    distanceSemAnt += distanceFID.get(i);
                }
                // Progression is the percentage change from the baseline, e.g. a first-half
                // average of 66 against a baseline of 60 gives (66/60-1)*100 = 10. In the second
                // half the first-half average becomes the baseline, and progression[1] compares
                // the second half with it.
                if (mensual < 6) {
                    if (segundosSemAnt != 0 && scoreSem != 0) {
                        progression.set(0, ((scoreSemAnt / segundosSemAnt) / scoreSem - 1) * 100);
                    }
                } else {
                    if (segundosSemAnt != 0) {
                        scoreSem = scoreSemAnt / segundosSemAnt;
                        distanceSem = distanceSemAnt;
                    } else {
                        scoreSem = 0.0;
                        distanceSem = 0.0;
                    }
                    if (segundosSemAct != 0 && scoreSem != 0) {
                        progression.set(1, ((scoreSemAct / segundosSemAct) / scoreSem - 1) * 100);
                    }
                }
                stats.put("progression",progression);
                stats.put("scoreSemestrePrecedent",scoreSem);
                stats.put("distanceSemestrePrecedent",distanceSem);
                stats.put("distanceFID",distanceFID);
                stats.put("scoreFID",scoreFID);
                stats.put("tempsFID",tempsFID);
                stats.put("weWasActive",weActive);
                stats.put("yearFid",yearFid);
                // Rewrites the whole year's report on every trip.
                writeReport(distanceFID, scoreFID, tempsFID, today.get(Calendar.MONTH), contractStartMonth, year, contractStartYear, weActive, progression);
            }
        }
        // Cleared after every processed segment, so the weekend alert can fire at most once per
        // week change.
        weekChanged = false;
    }

    /**
     * Returns the live map, not a copy; later trips keep changing it.
     */
    public HashMap<String, Object> getStats(){
        return stats;
    }

    /**
     * `anio` is the contract year computed as in `finishSegment`, and it names the file. The file
     * is deleted and then fifteen rows are appended: twelve months, two half-years and the full
     * year. Each row has the score divided by 20 to one decimal (e.g. 75 gives 3.8), the
     * progression or "NA", the weekend count, the rounded distance and the time divided by 60.
     * `ligne` needs at least 15 entries.
     */
    public void writeReport(ArrayList<Double> distanceFID, ArrayList<Double> scoreFID, ArrayList<Double> tempsFID, int calendarMonth, int contractStartMonth, int currentYear, int contractStartYear, ArrayList<Double> weActive, ArrayList<Double> progression) {
        String anio = String.format(Locale.US,"%.0f",contractStartYear + Math.floor(((calendarMonth + (currentYear - contractStartYear) * 12) - contractStartMonth) / 12.0));
        String contrato = contract.get("contrat");
        String ligne[] = context.getResources().getStringArray(R.array.ligneReporting);
        // The file holds only the current report.
        new File(context.getApplicationContext().getFilesDir(), "reporting/" + anio + ".csv").delete();
        Double distTot = 0.0, segundosTot = 0.0, scoreSemPond = 0.0, weActiveSem = 0.0, distTot2 = 0.0, segundosTot2 = 0.0, scoreSemPond2 = 0.0, weActiveSem2 = 0.0, scoreSemTot = 0.0;
        for (int i = 0; i < 6; i++) {
            scoreSemPond += scoreFID.get(i) * tempsFID.get(i);
            segundosTot += tempsFID.get(i);
            distTot += distanceFID.get(i);
            weActiveSem += weActive.get(i);
        }
        Double scoreSemMoy = 0.0;
        if (segundosTot != 0) {
            scoreSemMoy = scoreSemPond / segundosTot;
        }
        Double scoreSemMoy2 = 0.0;
        for (int i = 6; i < 12; i++) {
            scoreSemPond2 += scoreFID.get(i) * tempsFID.get(i);
            segundosTot2 += tempsFID.get(i);
            distTot2 += distanceFID.get(i);
            weActiveSem2 += weActive.get(i);
        }
        if (segundosTot2 != 0) {
            scoreSemMoy2 = scoreSemPond2 / segundosTot2;
        }


        Double distTotFY = distTot + distTot2;
        Double segundosTotFY = segundosTot + segundosTot2;
        Double weActiveTot = weActiveSem + weActiveSem2;
        if (segundosTotFY != 0) {
            // Works out to the summed weighted score over all months divided by the total time, so
            // months with more time weigh more.
            scoreSemTot = ((scoreSemMoy * segundosTot) + (scoreSemMoy2 * segundosTot2)) / segundosTotFY;
        }
        for (int i = 0; i < 12; i++) {
            appendReportLine(anio, contrato + ";" + ligne[contractStartMonth] + ";" + ligne[i] + ";" + String.format(Locale.US,
                            "%.1f", scoreFID.get(i) / 20.0) + ";NA;"
                    + String.format(Locale.US,"%.0f", weActive.get(i)) + ";" + String.format(Locale.US,
                    "%.0f", distanceFID.get(i)) + ";" + String.format(Locale.US,
                    "%.1f", tempsFID.get(i) / 60.0) + "\n");
        }
        appendReportLine(anio, contrato + ";" + ligne[contractStartMonth] + ";" + ligne[12] + ";" + String.format(Locale.US,
                "%.1f", scoreSemMoy / 20.0) + ";" + String.format(Locale.US,
                "%.1f", progression.get(0)) + ";" + String.format(Locale.US,
                "%.0f", weActiveSem) + ";" + String.format(Locale.US,
                "%.0f", distTot) + ";" + String.format(Locale.US,
                "%.1f", segundosTot / 60.0) + "\n");
        appendReportLine(anio, contrato + ";" + ligne[contractStartMonth] + ";" + ligne[13] + ";" + String.format(Locale.US,
                "%.1f", scoreSemMoy2 / 20.0) + ";" + String.format(Locale.US,
                "%.1f", progression.get(1)) + ";" + String.format(Locale.US,
                "%.0f", weActiveSem2) + ";" + String.format(Locale.US,
                "%.0f", distTot2) + ";" + String.format(Locale.US,
                "%.1f", segundosTot2 / 60.0) + "\n");
        appendReportLine(anio, contrato + ";" + ligne[contractStartMonth] + ";" + ligne[14] + ";" + String.format(Locale.US,
                "%.1f", scoreSemTot / 20.0) + ";NA;" + String.format(Locale.US,
                "%.0f", weActiveTot) + ";" + String.format(Locale.US,
                "%.0f", distTotFY) + ";" + String.format(Locale.US,
                "%.1f", segundosTotFY / 60.0) + "\n");
    }

    /**
     * Creates the directory if needed and appends to `<anio>.csv`; any exception is caught and not
     * reported.
     */
    private void appendReportLine(String fileName, String data) {
        String path = context.getApplicationContext().getFilesDir().toString() + "/reporting";
        File f = new File(path);
        f.mkdirs();
        path = path + "/" + fileName + ".csv";
        File file = new File(path);
        try {
            FileOutputStream stream = new FileOutputStream(file,true);
            stream.write(data.getBytes());
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Appends one row per closed weekend, holding the user's email, year, week number, score,
     * distance and time. It goes to a file named week-year, so repeated closes in the same week
     * add to the same file. Errors are only logged under the "weekEnd" tag.
     */
    private void appendWeekEnd(int year, int numSemanaFull, Double score, Double km, Double tiempo) {
        String data = userInfo.get("email") + ";" + year + ";" + numSemanaFull + ";" + score + ";" + km + ";" + tiempo + "\n";
        String path = context.getApplicationContext().getFilesDir().toString() + "/weekEnd";
        File f = new File(path);
        f.mkdirs();
        path = path + "/" + numSemanaFull + "-" + year + ".csv";
        File file = new File(path);
        try {
            FileOutputStream stream = new FileOutputStream(file, true);
            stream.write(data.getBytes());
            stream.close();
        } catch (Exception e) {
            Log.e("weekEnd", e.toString());
        }
    }
}
