package fr.dorriria.amomdrive.cloud;

import android.content.Context;
import android.location.Location;

import fr.dorriria.amomdrive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Detect each movement segment(consecutive locations).
 * Each movement segment is considered to be either a fully completed trip
 * or the continuation of a previous trip.
 * Write a new entry in raw data file for each new location.
 * For each new location, compute the current driving mode.
 */

public class TripStats {

    /**
     * When not 0, used instead of the segment start time to date the segment.
     */
    public static long fixedTimeMillis = 0;

    /*Factor to compute fuel consumption or CO2 emission.*/
    protected double co2Factor = 0;
    protected double lastDayOfYear = 0;
    private EnergyType energyType;
    private enum EnergyType {
        UNKNOWN,
        ESSENCE,
        DIESEL,
        HYBRIDE,
        ELECTRIQUE
    }

    /*Total trip duration and length*/
    protected double totalDuration = 0;
    protected double totalDistance = 0;
    double lastDistance = 0;

    /*true when the driver begins a new week.*/
    protected boolean weekChanged = false;
    protected double lastWeek;
    protected double lastMonth;
    protected double weekOfMonth;
    protected double weekTrips, dayTrips, nightTrips;
    protected double weekHours, lastWeekHours, averageWeekHours, nightHours;
    private double monthTripTime = 0;
    protected double weekDistance, lastWeekDistance, averageWeekDistance;
    protected double brakeScore, turnScore, weekScore, lastWeekScore, averageScore;
    protected double weekCo2 = 0, lastWeekCo2 = 0, averageWeekCo2 = 0;
    protected double co2Offset = 0, co2Balance = 0;
    protected double weekEco = 0, lastWeekEco = 0, averageEco = 0;
    protected double economy = 0;


    /*Temporary ( per segment) data*/

    /** Raw data*/
    protected List<Location> locations = new ArrayList<>();
    protected List<Long> timestamps = new ArrayList<>();
    private long lastTimestamp = 0;

    /** Detected events */
    protected List<Double> bearings = new ArrayList<>(); /*route orientation in radians*/
    protected List<Integer> speedClasses = new ArrayList<>(); /*detected driving mode per location*/
    protected List<Double> speeds = new ArrayList<>(); /*average speed used to detect driving mode change*/
    protected List<Double> lateralG = new ArrayList<>();
    protected List<Double> longitudinalG = new ArrayList<>();
    protected List<Double> totalG = new ArrayList<>();
    protected List<Boolean> flags = new ArrayList<>();

    /** Counters per driving mode*/
    protected List<Double> counts = new ArrayList<>();
    protected List<Double> positiveAccelCounts = new ArrayList<>();
    protected List<Double> hardBrakeCounts = new ArrayList<>();
    protected List<Double> hardTurnCounts = new ArrayList<>();
    protected List<Double> distances = new ArrayList<>();
    protected List<Double> accelSquares = new ArrayList<>();
    protected List<Double> fuel = new ArrayList<>();

    /** Currently confirmed driving mode*/
    protected double sameClassCount = 0;
    protected int previousSpeedClass = 0;

    /*Points and distance since the last stop*/
    protected long pointsSinceStop = 0;
    protected double distanceSinceStop = 0;

    /*Global score computed from the segments stats.*/
    protected double score;
    /*Duration in seconds of the segment, without the stationary driving mode.*/
    protected double dureeTrajet;

    /*Driving tips and supplemental tips*/
    protected JSONArray adviceArray;
    protected JSONArray adviceDetailsArray;

    /*Environment.*/
    protected Context context;



    /**
     * Object constructor.
     *
     * @param context    Environment.
     * @param saveObjets Existing data
     * @param saveNumber Existing numeric values
     * @param drivingTips Existing driving tips
     * @param suppleTips Existing supple tips
     */
    public TripStats(Context context, HashMap<String, String> saveObjets, HashMap<String, Double> saveNumber, JSONArray drivingTips, JSONArray suppleTips) {
        this.context = context;
        this.adviceArray = drivingTips;
        this.adviceDetailsArray = suppleTips;
        // Every key read here must be present. A missing numeric key fails when unboxed to double.
        co2Factor = Double.valueOf(saveObjets.get("co2V7"));
        // The stored number indexes the enum in declaration order, so reordering EnergyType
        // changes what saved values mean.
        energyType = EnergyType.values()[Integer.valueOf(saveObjets.get("energieVehicule"))];
        lastWeek = saveNumber.get("lastWeek");
        lastMonth = saveNumber.get("lastMonth");
        weekOfMonth = saveNumber.get("semaineMois");
        weekTrips = saveNumber.get("trajetSemaine");
        dayTrips = saveNumber.get("trajetJour");
        nightTrips = saveNumber.get("trajetNuit");
        monthTripTime = saveNumber.get("tempsTrajetMois");
        weekHours = saveNumber.get("heureSemaine");
        averageWeekHours = saveNumber.get("heureSemaineMoyenne");
        lastWeekHours = saveNumber.get("heureSemaineDerniere");
        nightHours = saveNumber.get("heureNuit");
        weekDistance = saveNumber.get("distanceSemaine");
        lastWeekDistance = saveNumber.get("distanceSemaineDerniere");
        averageWeekDistance = saveNumber.get("distanceSemaineMoyenne");
        turnScore = saveNumber.get("noteVirage");
        brakeScore = saveNumber.get("noteFreinage");
        weekCo2 = saveNumber.get("co2Semaine");
        averageWeekCo2 = saveNumber.get("co2SemaineMoyenne");
        lastWeekCo2 = saveNumber.get("co2SemaineDerniere");
        weekScore = saveNumber.get("scoreSemaine");
        lastWeekScore = saveNumber.get("scoreSemaineDerniere");
        averageScore = saveNumber.get("scoreMoyenne");
        economy = saveNumber.get("economique");
        weekEco = saveNumber.get("ecoSemaine");
        lastWeekEco = saveNumber.get("ecoSemaineDerniere");
        averageEco = saveNumber.get("ecoMoyenne");
        co2Offset = saveNumber.get("co2Compense");
        co2Balance = saveNumber.get("co2Solde");
        // The only optional key: the remote scores record does not hold it, and 0 starts a new day.
        if (saveNumber.get("lastDayOfYear") != null) lastDayOfYear = saveNumber.get("lastDayOfYear");
    }


    /*
     * Compute lateral and longitudinal accelerations for the last location.
     */
    private void computeAccelerations() {

        double g = 9.81;

        /*Compute the acceleration components for the last location if there is previous location.*/
        int nLoc = bearings.size();
        if (nLoc >= 2) {
            double v0 = locations.get(nLoc - 2).getSpeed();
            double v = locations.get(nLoc - 1).getSpeed();
            // Location times are in milliseconds, so this gives seconds. A zero interval leaves
            // the tangential acceleration at 0 instead of dividing by zero.
            double t = Math.abs(locations.get(nLoc - 1).getTime() - locations.get(nLoc - 2).getTime()) * 0.001;
            double r = 0;
            double accNormal = 0, accTangential = 0;
            // Below 5 m/s, or with no bearing change, lateral acceleration stays 0 and r is
            // written as 0.
            if (v0 > 5 && bearings.get(nLoc - 1).doubleValue() != bearings.get(nLoc - 2).doubleValue()) {
                // The turn radius comes from the arc covered, v0 * t, divided by the bearing
                // change, and the lateral acceleration is v0² / r. For example, 10 m/s for 1 s
                // with a 0.1 rad change gives r = 100 m and 1 m/s², about 0.10 g. asin(sin(x))
                // folds the bearing difference into [-π/2, π/2], so a wrap across north does not
                // read as a near full circle.
                r = Math.abs(v0 * t / Math.asin(Math.sin(Math.abs(bearings.get(nLoc - 1) - bearings.get(nLoc - 2)))));
                if (r == 0) accNormal = 0;
                else accNormal = v0 * v0 / r;
            }
            if (t != 0)
                accTangential = (v - v0) / t;

            double accMagnitude = Math.sqrt(accNormal * accNormal + accTangential * accTangential);
            lateralG.add(accNormal / g);
            longitudinalG.add(accTangential / g);
            totalG.add(accMagnitude / g);


            afterAcceleration();
        }
    }

    private void afterAcceleration() {
    }

    private void beforeAdd() {
    }

    /**
     * Called after all raw data has been deleted.
     */
    private void notifyReset() {
        onReset();
    }

    public void onReset() {
    }

    /**
     * Add a new location to the list of raw data, update bearing, driving mode
     * and accelerations, and write it to the raw data file.
     *
     * @param location The location to record.
     * @param before   Flag stored alongside the location.
     */
    public void addLocation(Location location, boolean before) {
        /*Ignore a location identical to the one before the last, with a timestamp not newer.*/
        if (locations.size() > 1) {
            Location beforeLast = locations.get(locations.size() - 2);
            boolean same = location.getTime() <= beforeLast.getTime()
                    && location.getLatitude() == beforeLast.getLatitude() && location.getLongitude() == beforeLast.getLongitude()
                    && location.getBearing() == beforeLast.getBearing() && location.getSpeed() == beforeLast.getSpeed();
            if (same) return;
        }
        long now = System.currentTimeMillis();
        // The wall clock time must be newer than the second last stored timestamp. timestamps
        // feeds the trip duration in finishSegment, so it has to keep moving forward.
        if (timestamps.size() > 1) {
            if (now <= timestamps.get(timestamps.size() - 2)) return;
        }

        timestamps.add(now);
        flags.add(before);
        beforeAdd();

        locations.add(location);
        /*Store the location in raw data before calculation.*/
        writeRawData(locations.get(0).getTime(), formatLocation(location) + "\n", context);

        int n = locations.size();
        addBearing(n);
        addSpeedClass(location);
        computeAccelerations();

        if (n > 1) {
            double t = (locations.get(n - 1).getTime() - locations.get(n - 2).getTime()) * 0.001;
            totalDuration += t;
            // Speed is in m/s, so this adds kilometres. It uses the earlier point's speed over the
            // interval that follows it.
            totalDistance += t * locations.get(n - 2).getSpeed() * 0.001;
        }
    }


    /**
     * Add the bearing (in radians) matching the current raw data count.
     *
     * @param n Current raw data number
     */
    private void addBearing(int n) {

        /*Set a valid reference bearing.*/
        switch (n) {
            // No bearing is added for the second location, which keeps bearings one entry behind
            // locations from then on.
            case 0:
                break;
            case 1:
                bearings.add(Math.toRadians(locations.get(n - 1).getBearing()));
                break;
            case 2:
                break;
            /*Keep the older bearing when the middle one looks like an isolated deviation while moving.*/
            default:
                double firstBearing = Math.toRadians(locations.get(n - 3).getBearing());
                double middleBearing = Math.toRadians(locations.get(n - 2).getBearing());
                double thirdBearing = Math.toRadians(locations.get(n - 1).getBearing());
                // The middle bearing is replaced only when all of these hold: the third bearing is
                // back within 0.1 rad of the first, the middle one strayed by more than 0.1 rad,
                // the stray out and back is about the same size, and the vehicle moves faster than
                // 1 m/s.
                boolean backToStart = Math.abs(Math.asin(Math.sin(thirdBearing - firstBearing))) < 0.1;
                boolean middleDeviates = Math.abs(Math.asin(Math.sin(middleBearing - firstBearing))) > 0.1;
                boolean deviationConsistent = Math.abs(Math.asin(Math.sin(middleBearing - firstBearing))) - Math.abs(Math.asin(Math.sin(thirdBearing - middleBearing))) < 0.1;
                boolean moving = locations.get(n - 1).getSpeed() > 1;
                if (backToStart & middleDeviates & deviationConsistent & moving)
                    bearings.add(firstBearing);
                else
                    bearings.add(middleBearing);
        }
    }


    /**
     * Update driving modes and styles counters
     *
     * @param location New location
     */
    private void addSpeedClass(Location location) {
        // m/s is converted to km/h here. For example, 10 m/s gives 36 km/h, which falls in class
        // 2.
        double currentSpeed = location.getSpeed() * 3.6;
        if (speeds.size() == 0)
            speeds.add(currentSpeed);
        else if (speeds.size() <= 100)
            speeds.add((speeds.get(speeds.size() - 1) * speeds.size() + currentSpeed) / (speeds.size() + 1));
        else
            speeds.add(Math.abs(speeds.get(speeds.size() - 1) - speeds.get(speeds.size() - 101) / 100 + currentSpeed / 100));
        /*Classify the average speed into a driving mode (5 = stationary).*/
        double currentSpeedAverage = speeds.get(speeds.size() - 1);
        int currentSpeedClass;
        // Class bounds in km/h: up to 5 is class 5 (stationary), 5 to 25 is 0, 25 to 35 is 1, 35
        // to 85 is 2, above 85 is 3. Index 4 is never a class here; finishSegment uses it for the
        // trip total.
        if (currentSpeedAverage <= 5)
            currentSpeedClass = 5;
        else if (currentSpeedAverage > 5 && currentSpeedAverage <= 25)
            currentSpeedClass = 0;
        else if (currentSpeedAverage > 25 && currentSpeedAverage <= 35)
            currentSpeedClass = 1;
        else if (currentSpeedAverage > 35 && currentSpeedAverage <= 85)
            currentSpeedClass = 2;
        else currentSpeedClass = 3;
        if (previousSpeedClass == currentSpeedClass)
            sameClassCount++;//Counting for the same class
        else sameClassCount = 0;//Init the counter for the new class.
        previousSpeedClass = currentSpeedClass;
        if (currentSpeedClass != 5) {
            /*Just add driving mode selected without intermediate driving modes.*/
            if (sameClassCount > 120)
                speedClasses.add(currentSpeedClass);
            else {
                if (sameClassCount == 120) {
                    /*Once the driving mode is confirmed, relabel the preceding points with it.*/
                    speedClasses.add(currentSpeedClass);
                    // At the exact confirmation count, up to 120 earlier labels are overwritten
                    // with the confirmed class, so the lead in to a mode is counted in that mode.
                    for (int i = Math.max(speedClasses.size() - 121, 0); i < speedClasses.size() - 1; i++)
                        speedClasses.set(i, currentSpeedClass);
                } else speedClasses.add(0);
            }
        } else {
            /*Just add driving mode selected without intermediate driving modes.*/
            if (sameClassCount > 300)
                speedClasses.add(currentSpeedClass);
            else {
                if (sameClassCount == 300) {
                    /*Once the driving mode is confirmed, relabel the preceding points with it.*/
                    speedClasses.add(currentSpeedClass);
                    // The same relabelling as above, over up to 300 earlier points for the
                    // stationary class.
                    for (int i = Math.max(speedClasses.size() - 301, 0); i < speedClasses.size() - 1; i++)
                        speedClasses.set(i, currentSpeedClass);
                } else speedClasses.add(0);
            }
        }
        afterSpeedClass();
    }


    private void afterSpeedClass() {
    }


    /**
     * Compute the per driving mode counters over the recorded locations
     * and finish a segment after each gap longer than 360 s.
     */
    public void computeStats() {

        // The loop runs over totalG, which is shorter than locations, so locations.get(i + 1)
        // stays in range.
        int n = totalG.size();

        /*create or update values counters for this segment.*/
        for (int i = 0; i < 6; i++) {
            counts.add(0d);
            positiveAccelCounts.add(0d);
            hardBrakeCounts.add(0d);
            hardTurnCounts.add(0d);
            accelSquares.add(0d);
            distances.add(0d);
            /*Fuel or CO2 consumed*/
            fuel.add(0d);
        }
        /*Do nothing if there is no data in the current segment.*/
        if (locations.size() == 0)
            return;

        long start = locations.get(0).getTime();//Set the begining time of the segment
        /*Last value at which acceleration events are counted*/
        int lastFreinage = -10;
        int lastVirage = -10;
        int lastStart = 0;//Location of the begining of the segment

        /*Analyze each location part of the segment.*/
        for (int i = 0; i < n; i++) {

            pointsSinceStop += 1;
            /*A gap of more than 360 s ends the current segment.*/
            double dt = (locations.get(i + 1).getTime() - locations.get(i).getTime()) * 0.001;
            // A gap over 360 s closes the data before it as its own segment, but only if that
            // stretch passed the same size test as the final segment. Otherwise the counters
            // gathered so far are dropped. The gap itself adds no distance or fuel.
            if (dt > 360) {
                if (pointsSinceStop > 61 && distanceSinceStop > 0.3) {
                    int nextStart = i + 1;
                    finishSegment(start, locations.get(i).getTime(), lastStart, i);
                    start = locations.get(i + 1).getTime();
                    lastStart = nextStart;
                } else clearCounters();
                pointsSinceStop = 0;
                distanceSinceStop = 0;
                dt = 0;
            }

            int speedClass = speedClasses.get(i);


            /*Update counter for this speed class.*/
            counts.set(speedClass, counts.get(speedClass) + 1);


            /*Cumulate stats per class.*/

            double linear_acceleration = Math.min(Math.abs(longitudinalG.get(i)), 0.6);
            accelSquares.set(speedClass, accelSquares.get(speedClass) + linear_acceleration * linear_acceleration);

            // Above 0.15 g forward counts as a positive acceleration event.
            if (longitudinalG.get(i) > 0.15) positiveAccelCounts.set(speedClass, positiveAccelCounts.get(speedClass) + 1);

            /*Count hard brakes at least 10 points apart.*/
            if (longitudinalG.get(i) < -0.4 && i > lastFreinage + 10) {
                hardBrakeCounts.set(speedClass, hardBrakeCounts.get(speedClass) + 1);
                lastFreinage = i;
            }

            /*Count hard turns peaking at i - 3, at least 10 points apart.*/
            if (i > 5) {
                // The centre term is subtracted. sum3 is positive only when the six neighbours
                // outweigh the peak at i - 3. Turns are counted at i - 3, more than 10 points
                // apart, and above 0.4 g.
                double sum3 = lateralG.get(i - 6) + lateralG.get(i - 5) + lateralG.get(i - 4) - lateralG.get(i - 3) + lateralG.get(i - 2) + lateralG.get(i - 1) + lateralG.get(i);
                if (lateralG.get(i - 3) > 0.4 && sum3 > 0 && i - 3 > lastVirage + 10) {
                    hardTurnCounts.set(speedClass, hardTurnCounts.get(speedClass) + 1);
                    lastVirage = i - 3;
                }
            }
            double speed = locations.get(i).getSpeed();
            // dist is in metres; distances and distanceSinceStop store kilometres.
            double dist = dt * speed;
            distances.set(speedClass, distances.get(speedClass) + dist / 1000);

            /*CO2 ou consommation essence.*/
            switch (energyType) {
                case ESSENCE:
                    // Combustion fuel is an idle rate per hour of elapsed time plus a term in
                    // speed squared times kilometres. The total is scaled by co2Factor. Other
                    // energy types use distance times co2Factor only.
                    double fc = dt / 3600 * 39.93;
                    fc += Math.pow(speed, 2) * 8.180000000000001e-05 * (dist / 1000);
                    fuel.set(speedClass, (fuel.get(speedClass) + co2Factor * fc));
                    break;
                case DIESEL:
                    fc = dt / 3600 * 44.59;
                    fc += Math.pow(speed, 2) * 5.900000000000001e-05 * (dist / 1000);
                    fuel.set(speedClass, (fuel.get(speedClass) + co2Factor * fc));
                    break;
                default:
                    fuel.set(speedClass, (fuel.get(speedClass) + dt * speed * co2Factor / 1000d));
                    break;
            }
            distanceSinceStop += speed * dt / 1000d;
        }


        /*
         * The segment is kept only with more than 61 points and more than 0.3 km.
         */
        if (pointsSinceStop > 61 && distanceSinceStop > 0.3) {
            finishSegment(start, locations.get(locations.size() - 1).getTime(), lastStart, n);
        } else clearCounters();
        pointsSinceStop = 0;
        distanceSinceStop = 0;
    }

    /**
     * Reset the per driving mode counters.
     */
    protected void clearCounters() {
        /*Reinitialize values.*/
        counts.clear();
        positiveAccelCounts.clear();
        hardBrakeCounts.clear();
        hardTurnCounts.clear();
        accelSquares.clear();
        distances.clear();
        fuel.clear();

        for (int i = 0; i < 6; i++) {
            counts.add(0d);
            positiveAccelCounts.add(0d);
            hardBrakeCounts.add(0d);
            hardTurnCounts.add(0d);
            accelSquares.add(0d);
            distances.add(0d);
            /*CO2*/
            fuel.add(0d);
        }

    }


    /**
     * @return Driving tips.
     */
    public JSONArray getAdvice() {
        return adviceArray;
    }

    public JSONArray getAdviceDetails() {
        return adviceDetailsArray;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public double getDistance() {
        return totalDistance;
    }


    /**
     * @return Current stat numerals.
     */
    public HashMap<String, Double> toMap() {
        HashMap<String, Double> map = new HashMap<>();
        map.put("lastWeek", lastWeek);
        map.put("lastMonth", lastMonth);
        map.put("semaineMois", weekOfMonth);
        map.put("trajetSemaine", weekTrips);
        map.put("trajetJour", dayTrips);
        map.put("trajetNuit", nightTrips);
        map.put("tempsTrajetMois", monthTripTime);
        map.put("heureSemaine", weekHours);
        map.put("heureSemaineMoyenne", averageWeekHours);
        map.put("heureSemaineDerniere", lastWeekHours);
        map.put("heureNuit", nightHours);
        map.put("distanceSemaine", weekDistance);
        map.put("distanceSemaineDerniere", lastWeekDistance);
        map.put("distanceSemaineMoyenne", averageWeekDistance);
        map.put("noteVirage", turnScore);
        map.put("noteFreinage", brakeScore);
        map.put("co2Semaine", weekCo2);
        map.put("co2SemaineMoyenne", averageWeekCo2);
        map.put("co2SemaineDerniere", lastWeekCo2);
        map.put("scoreSemaine", weekScore);
        map.put("scoreSemaineDerniere", lastWeekScore);
        map.put("scoreMoyenne", averageScore);
        map.put("economique", economy);
        map.put("ecoSemaine", weekEco);
        map.put("ecoSemaineDerniere", lastWeekEco);
        map.put("ecoMoyenne", averageEco);
        map.put("co2Compense", co2Offset);
        map.put("co2Solde", co2Balance);
        map.put("lastDayOfYear", lastDayOfYear);

        return map;
    }


    public double getDurationMinutes() {
        return totalDuration / 60;
    }

    /**
     * Totally discard raw information.
     */
    public void reset() {
        locations.clear();
        bearings.clear();
        speedClasses.clear();
        speeds.clear();

        lateralG.clear();
        longitudinalG.clear();
        totalG.clear();

        counts.clear();
        positiveAccelCounts.clear();
        hardBrakeCounts.clear();
        hardTurnCounts.clear();
        fuel.clear();
        accelSquares.clear();
        distances.clear();

        sameClassCount = 0;

        timestamps.clear();
        totalDuration = 0;
        totalDistance = 0;

        notifyReset();
    }


    /**
     * Append a line to the raw data file of a trip.
     *
     * @param name    Debug file common name.
     * @param message Data line to write.
     * @param context Current calling context.
     */
    protected void writeRawData(Long name, String message, Context context) {
        // Write failures are ignored, so a lost line does not stop recording.
        String exportDir = context.getApplicationContext().getFilesDir().toString() + "/rawData";
        File dir = new File(exportDir);
        dir.mkdirs();
        String fileName = exportDir + "/" + Long.toString(name) + ".csv";
        File file = new File(fileName);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            byte[] data = message.getBytes();
            out.write(data);
        } catch (Exception e) {
        }
    }

    protected void writeScoresDetails(Long name, String message, Context context) {
        String exportDir = context.getApplicationContext().getFilesDir().toString() + "/scoresDetails";
        File dir = new File(exportDir);
        dir.mkdirs();
        String fileName = exportDir + "/" + Long.toString(name) + ".csv";
        File file = new File(fileName);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            byte[] data = message.getBytes();
            out.write(data);
        } catch (Exception e) {
        }
    }

    public static String formatLocation(Location location) {
        String msg = "Nothing to display";
        try {
            // The 07 tag marks a raw location line, alongside the 04 to 06 summary lines.
            msg = String.format(Locale.US, "07,%d,%.2f,%.2f", location.getTime(), location.getSpeed(), location.getBearing());
        } catch (Throwable e) {
        }
        return msg;
    }


    /*
     * Finish a segment of data: compute the trip totals and scores,
     * update daily, weekly and monthly stats, select tips and write the summary.
     */
    protected void finishSegment(long start, long end, int lastStart, int lastEnd) {
        for (int i = 0; i < 4; i++) {
            /*Add driving modes values to the total trip (index 4).*/
            counts.set(4, counts.get(4) + counts.get(i));
            positiveAccelCounts.set(4, positiveAccelCounts.get(4) + positiveAccelCounts.get(i));
            hardBrakeCounts.set(4, hardBrakeCounts.get(4) + hardBrakeCounts.get(i));
            hardTurnCounts.set(4, hardTurnCounts.get(4) + hardTurnCounts.get(i));
            accelSquares.set(4, accelSquares.get(4) + accelSquares.get(i));
            distances.set(4, distances.get(4) + distances.get(i));
            switch (energyType) {
                case ESSENCE:
                case DIESEL:
                    // The multiplier is 1 at economy 90 and grows as economy falls, reaching 1.225
                    // at economy 0.
                    double facteur = 1.0 + 0.05 * (4.5 - economy / 20);
                    //Adjust the consumption to the eco driving rate.
                    fuel.set(4, (fuel.get(4) + facteur * fuel.get(i)));
                    break;
                default:
                    fuel.set(4, (fuel.get(4) + fuel.get(i)));
                    break;
            }
        }

        /*Add the stationary mode to the trip distance and fuel.*/
        distances.set(4, distances.get(4) + distances.get(5));
        lastDistance = distances.get(4);
        switch (energyType) {
            case ESSENCE:

            case DIESEL:
                double facteur = 1.0 + 0.05 * (4.5 - economy / 20);
                fuel.set(4, (fuel.get(4) + facteur * fuel.get(5)));
                break;
            default:
                fuel.set(4, (fuel.get(4) + fuel.get(5)));
                break;
        }

        for (int i = 0; i < 5; i++) {
            if (counts.get(i) > 0) {
                /*Average event per hour and penalty function.*/
                accelSquares.set(i, Math.max(1 - 2 * Math.sqrt(accelSquares.get(i) / counts.get(i)), 0));
                positiveAccelCounts.set(i, Math.max(1 - 3 * Math.sqrt(positiveAccelCounts.get(i) / counts.get(i)), 0));
                // A mode with zero points keeps its raw zeros.
                hardBrakeCounts.set(i, hardBrakeCounts.get(i) / counts.get(i) * 3600);
                hardTurnCounts.set(i, hardTurnCounts.get(i) / counts.get(i) * 3600);
            }
        }

        Calendar cal = Calendar.getInstance();
        // The segment's date comes from fixedTimeMillis when it is set, otherwise from the segment
        // start.
        if (TripStats.fixedTimeMillis != 0) cal.setTimeInMillis(TripStats.fixedTimeMillis);
        else cal.setTimeInMillis(start);
        cal.setTimeZone(TimeZone.getDefault());
        int day_number = cal.get(Calendar.DAY_OF_YEAR);
        int week_number = cal.get(Calendar.WEEK_OF_YEAR);
        int month_number = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        /*Re-initialization of daily counters.*/
        boolean dayChanged = Math.abs(day_number - lastDayOfYear) > 0;
        if (dayChanged) {
            dayTrips = 0;
            lastDayOfYear = day_number;
        }
        // Any difference in week number counts as a new week, including a year rollover, and the
        // check runs before the month check.
        boolean changedWeek = Math.abs(week_number - lastWeek) > 0;
        if (changedWeek) {
            /*Update month stats.*/
            monthTripTime += weekHours;

            weekChanged = true;
            // Alerts when both this and last week exceed 50 km and the score dropped more than 20
            // points.
            boolean badWeek = weekDistance > 50 && lastWeekDistance > 50 && weekDistance > 50 && lastWeekScore - weekScore > 20;
            if (badWeek) {
                String notifyMessage = context.getResources().getString(R.string.pasBon5);
                DrivingNotifier notifier = new DrivingNotifier(context, notifyMessage);
                notifier.alertIfLocalizationOff();
                notifier.recordDetection();
                notifier.broadcastNotification();
            }

            /*Update week stats.*/
            lastWeek = week_number;
            lastWeekHours = weekHours;
            lastWeekScore = weekScore;
            lastWeekDistance = weekDistance;
            lastWeekEco = weekEco;
            weekDistance = 0;
            weekTrips = 0;
            nightTrips = 0;
            // -1 marks the week as having no score yet. The next segment then takes its values
            // directly instead of averaging them.
            weekScore = -1; // No value available for the current week.
            weekHours = 0;
            averageWeekHours = 0;
            nightHours = 0;
            brakeScore = 0;
            turnScore = 0;
            weekEco = -1;
            economy = 0;

            try {
                /*Reset tips*/
                adviceArray = new JSONArray(AppConfig.defaultTipsJson);
                adviceDetailsArray = new JSONArray(AppConfig.defaultTipsJson);

            } catch (Exception ignored) {
            }

        }
        boolean changedMonth = Math.abs(month_number - lastMonth) > 0;
        if (changedMonth) {
            /*Update month stats and reinitialize the week number.*/
            lastMonth = month_number;
            lastWeekCo2 = weekCo2;
            weekCo2 = 0;
            averageWeekCo2 = 0;
            averageScore = 0;
            averageEco = 0;
            weekOfMonth = 1;
            // The positive balance carries into the new month's offset, capped at 50000. Then the
            // balance restarts.
            co2Offset = Math.min(Math.max(co2Balance, 0), 50000);
            co2Balance = 0;
            monthTripTime = 0;
        }

        if (locations.size() == 0) return;
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        /*Calculation of the trip duration ( without the engine stopped)*/
        int nT = Math.min(Math.min(timestamps.size(), speedClasses.size()), lastEnd);
        dureeTrajet = 0;
        // The duration uses wall clock timestamps and skips intervals whose start point is
        // stationary, so idle time is excluded.
        for (int i = lastStart + 2; i <= nT; i++) {

            /* Ignore segments with stationary driving mode to compute the trip duration.*/
            if (speedClasses.get(i - 2) == 5) continue;
            try {
                dureeTrajet += Math.abs(timestamps.get(i - 1) - timestamps.get(i - 2)) * 0.001;
            } catch (Exception ignored) {
            }
        }

        // Night covers trips that start between 22:00 and 05:59.
        if (hour > 21 || hour < 6) {
            nightTrips += 1;
            nightHours += dureeTrajet;
        }

        dayTrips += 1;
        weekTrips += 1;
        weekCo2 += fuel.get(4);
        /*Update driving hours and media (per segment).*/
        double weekHoursUpdated = dureeTrajet + weekHours;

        /*Note de une semaine*/
        double brakeNote = 100 * Math.max(1 - hardBrakeCounts.get(4) / 10d, 0);
        double turnNote = 100 * Math.max(1 - hardTurnCounts.get(4) / 15d, 0);
        // The score tops out at 100: 25 * 2 from the two ratings plus 0.25 * 200 from the two
        // notes.
        score = 25 * (accelSquares.get(4) + positiveAccelCounts.get(4)) + 0.25 * (brakeNote + turnNote);

        if (weekScore != -1) {
            //Add the current trip value to the weekly averages, weighted by duration.

            if (weekHoursUpdated > 0) {
                // These are averages weighted by driving seconds. If the week total is still 0,
                // the previous values stay.
                brakeScore = (brakeScore * weekHours + brakeNote * dureeTrajet) / weekHoursUpdated;
                turnScore = (turnScore * weekHours + turnNote * dureeTrajet) / weekHoursUpdated;
                weekScore = (weekScore * weekHours + score * dureeTrajet) / weekHoursUpdated;

                economy = (economy * weekHours + 100 * Math.max(accelSquares.get(4), 0) * dureeTrajet) / weekHoursUpdated;
            }

            /*Update weekly eco driving mark using the CO2 offset against the week CO2.*/
            if (weekCo2 == 0) weekEco = economy;
            else if (weekCo2 > 0) {
                // The offset fills the gap to 100 in proportion to the CO2 it covers. For example,
                // economy 60 with an offset of half the week's CO2 gives 60 + 40 * 0.5 = 80.
                weekEco = economy + (100 - economy) * Math.min(co2Offset / weekCo2, 1);
            }
        } else {
            brakeScore = brakeNote;
            turnScore = turnNote;
            weekScore = score;

            economy = 100 * Math.max(accelSquares.get(4), 0);
            if (co2Offset == 0) weekEco = economy;
            else {
                if (weekCo2 == 0) weekEco = 100;
                weekEco = economy + (100 - economy) * Math.min(co2Offset / weekCo2, 1);
            }

        }

        /*Update driving hours from the current segment.*/
        weekHours = weekHoursUpdated;
        /*
         * Update the month averages using a mean weighted by driving hours.
         */
        double monthTrip = weekHours + monthTripTime;
        if (monthTrip > 0) {
            // The month averages weight this week's hours against the hours of the earlier weeks
            // of the month.
            averageEco = (weekEco * weekHours + averageEco * monthTripTime) / monthTrip;
            averageScore = (weekScore * weekHours + averageScore * monthTripTime) / monthTrip;
        }

        weekDistance += distances.get(4);
        if (weekTrips > 0) {
            // These are running means over the week's trips, and weekTrips was already incremented
            // for this segment.
            averageWeekHours = (averageWeekHours * (weekTrips - 1) + dureeTrajet) / weekTrips;
            averageWeekCo2 = (averageWeekCo2 * (weekTrips - 1) + fuel.get(4)) / weekTrips;
            averageWeekDistance = (averageWeekDistance * (weekTrips - 1) + distances.get(4)) / weekTrips;
        }
        // The balance drops by each segment's fuel or CO2 and becomes the offset at the next month
        // change.
        co2Balance -= fuel.get(4);

        DrivingAdvice drivAdvice = new DrivingAdvice(AppConfig.readAsset(context, "Conseils.json"), adviceArray, adviceDetailsArray, accelSquares, positiveAccelCounts, hardBrakeCounts, hardTurnCounts, counts, week_number);
        drivAdvice.selectTips();
        adviceArray = drivAdvice.getDrivingTipsJson();
        adviceDetailsArray = drivAdvice.getSuppleTipsJson();

        writeSummary(start, end);

    }


    /**
     * writeSummary writes the segment summary to the raw data and scores details files.
     *
     * @param start Segment starting time.
     * @param end   Segment ending time.
     */
    protected void writeSummary(long start, long end) {
        // The summary goes into the same file as the segment's raw lines.
        long name = locations.get(0).getTime();

        /*
         * 04 = one line per driving mode.
         * 05 = trip counts and driving hours.
         * 06 = weekly scores and CO2 summary.
         * 07 = raw location.
         */

        for (int i = 0; i < 6; i++) {
            // Six lines are written, one per index 0 to 5, each tagged with its index and the
            // segment bounds.
            String msg = String.format(Locale.US, "04,%.0f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d\n", weekTrips, counts.get(i), positiveAccelCounts.get(i), hardBrakeCounts.get(i), hardTurnCounts.get(i), accelSquares.get(i), distances.get(i), fuel.get(i), i, start, end);
            writeRawData(name, msg, context);
            String scoresDetailsLine = String.format(Locale.US, "%d,%d,%f,%f,%f,%f,%f,%f,%f,%d,%d\n", locations.get(0).getTime(), i, distances.get(i), brakeScore, turnScore, weekScore, economy, fuel.get(i), counts.get(i), start, end);
            writeScoresDetails(name, scoresDetailsLine, context);
        }


        String msg = String.format(Locale.US, "05,%.0f,%.0f,%.0f,%.3f,%.3f,%.3f,%d,%d\n", dayTrips, weekTrips, nightTrips, weekHours, lastWeekHours, averageWeekHours, start, end);
        writeRawData(name, msg, context);
        msg = String.format(Locale.US, "06,%.0f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%d\n", weekTrips, weekScore, lastWeekScore, averageScore, weekCo2, lastWeekCo2, averageWeekCo2, economy, weekEco, lastWeekEco, averageEco, start, end);
        writeRawData(name, msg, context);
        // The counters are cleared last, so the next segment starts from zero.
        lastTimestamp = start;

        /*Reset for next segment.*/
        clearCounters();
    }







}
