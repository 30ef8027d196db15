/*
 * Picks at most one driving tip and one smoothness tip from a trip's scores. The constructor
 * stores four score lists, turns the two earlier tip arrays into string lists, and parses the
 * advice JSON into paired lists of advice variants and threshold arrays for four categories.
 * selectTips compares each score with every threshold and gathers matching advice not already
 * held. It adds one candidate per category, then keeps a single random tip in each list. The
 * getters return those lists as JSON, falling back to the default placeholder array when a list is
 * empty.
 */
package fr.dorriria.amomdrive.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Driving advice evaluation.
 * Implements the selection logic for driving tips.
 */
public class DrivingAdvice {
    private static final String logTag = "f";
    private String jsonData;

    private List<Double> environment;
    private ArrayList<String> suppleTips;
    private ArrayList<String> drivingTips;
    private List<Double> suppleScores;
    private List<Double> tSuppleScores;
    private List<Double> brakeScores;
    private List<Double> turnScores;
    private ArrayList<String[]> suppleAdvice = new ArrayList<>();
    private ArrayList<String[]> tSuppleAdvice = new ArrayList<>();
    private ArrayList<String[]> turnAdvice = new ArrayList<>();
    private ArrayList<String[]> brakeAdvice = new ArrayList<>();
    private ArrayList<Double[]> suppleThresholds = new ArrayList<>();
    private ArrayList<Double[]> tSuppleThresholds = new ArrayList<>();
    private ArrayList<Double[]> turnThresholds = new ArrayList<>();
    private ArrayList<Double[]> brakeThresholds = new ArrayList<>();
    /**
     * Chooses both which variant of a matched advice is used and which candidate is added, through
     * seed % size; for example, seed 7 with three variants picks index 1.
     */
    private int seed=0;

    /**
     * Parsing runs here, so the advice and threshold lists are ready before selectTips is called.
     * Both tip arrays must be non-null, because parseTips calls length() on them.
     */
    public DrivingAdvice(String adviceJsonData, JSONArray existingTips, JSONArray suppleTips,
                         List<Double> supleScoresList, List<Double> tsupleScoresList,
                         List<Double> brakeScoresList, List<Double> turnScoresList,
                         List<Double> envParams, int evalSeed)
    {
        suppleScores = supleScoresList;
        tSuppleScores = tsupleScoresList;
        brakeScores = brakeScoresList;
        turnScores = turnScoresList;
        drivingTips = parseTips(existingTips);
        this.suppleTips = parseTips(suppleTips);
        jsonData = adviceJsonData;
        environment = envParams;
        seed = evalSeed;
        parseJson();
    }

    /**
     * Concatenates the array's entries with no separator and skips any entry that getString
     * rejects; a null array yields the fixed fallback text instead.
     */
    public static String joinStrings(JSONArray arr) {
        if (arr==null) {
            return "Perdu";
        }
        String res ="";
        for(int i=0; i<arr.length(); i++) {
            try {
                res+=arr.getString(i);
            }catch(Exception e) {}
        }
        return res;
    }

    /**
     * Entries that getString cannot read are skipped. One copy of the default placeholder is
     * removed, so it does not count as a real tip.
     */
    private ArrayList<String> parseTips(JSONArray tips) {
        ArrayList<String> oldTipsList = new ArrayList<>();
        for(int i=0; i<tips.length(); i++) {
            try {
                String tip = tips.getString(i);
                oldTipsList.add(tip);
            }catch(Exception e) {}
        }
        oldTipsList.remove("Pas de conseils pour l'instant");
        return oldTipsList;
    }

    /**
     * Advice data that is not a JSON object is logged and leaves every list empty, so selectTips
     * then adds no new tip.
     */
    private void parseJson()
    {
        try {
            JSONObject rep = new JSONObject(jsonData);
            // Advice and thresholds are read from the same array for each key, so index j of an
            // advice list matches index j of its threshold list.
            suppleAdvice= parseAdvices(rep, "conseilsSouplesse");
            tSuppleAdvice= parseAdvices(rep, "conseilsTSouple");
            turnAdvice=parseAdvices(rep, "conseilVirage");
            brakeAdvice=parseAdvices(rep, "conseilFreinage");
            suppleThresholds=parseThresholds(rep, "conseilsSouplesse");
            tSuppleThresholds=parseThresholds(rep, "conseilsTSouple");
            turnThresholds=parseThresholds(rep, "conseilVirage");
            brakeThresholds=parseThresholds(rep, "conseilFreinage");
        }catch(Exception e) {
            Log.e(logTag, "advice data: " + e);
        }
    }

    /**
     * When no smoothness tip is held, returns the placeholder array parsed from
     * AppConfig.defaultTipsJson; otherwise returns a new array holding the tips.
     */
    public JSONArray getSuppleTipsJson() {
        JSONArray jsa = null;
        if (suppleTips.isEmpty()) {
            try {
                jsa = new JSONArray(AppConfig.defaultTipsJson);
            }catch (Exception e2) {}
        }
        else {
            jsa = new JSONArray();
            for (String tip : suppleTips) {
                jsa.put(tip);
            }
        }
        return jsa;
    }

    /**
     * Must run after construction. Every score list and every threshold array needs at least four
     * entries, one for each index i from 0 to 3.
     */
    public void selectTips()
    {
        Log.e(logTag, "env: "+environment.toString());
        ArrayList<String> tipsCandidates = new ArrayList<>();

        // Smoothness: a score below entry i of advice j's thresholds makes that advice a
        // candidate. Candidates are checked against suppleTips rather than drivingTips, and one
        // advice can be added once for each index it matches.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < suppleAdvice.size(); j++)
                if (suppleScores.get(i) < suppleThresholds.get(j)[i]) {
                    String adviceString = suppleAdvice.get(j)[seed % suppleAdvice.get(j).length];
                    if (!suppleTips.contains(adviceString)) {
                        tipsCandidates.add(adviceString);
                    }
                }
        }
        // With candidates A, B and C and seed 4, index 4 % 3 = 1 adds B.
        if (!tipsCandidates.isEmpty()) {
            int index = seed % tipsCandidates.size();
            suppleTips.add(tipsCandidates.get(index));
        }
        tipsCandidates.clear();

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < tSuppleAdvice.size(); j++)
                if (tSuppleScores.get(i) < tSuppleThresholds.get(j)[i]) {
                    String adviceString = tSuppleAdvice.get(j)[seed % tSuppleAdvice.get(j).length];
                    if (!drivingTips.contains(adviceString)) {
                        tipsCandidates.add(adviceString);
                    }
                }
        }
        if (!tipsCandidates.isEmpty()) {
            int index = seed % tipsCandidates.size();
            drivingTips.add(tipsCandidates.get(index));
        }
        tipsCandidates.clear();

        // Braking scores are mapped to 1 - score/10, clamped at zero, before the comparison: a
        // score of 4 gives 0.6, and a score of 12 gives 0.0.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < brakeAdvice.size(); j++)
                if (Math.max(1.0 - brakeScores.get(i) / 10.0, 0.0) < brakeThresholds.get(j)[i]) {
                    String adviceString = brakeAdvice.get(j)[seed % brakeAdvice.get(j).length];
                    if (!drivingTips.contains(adviceString)) {
                        tipsCandidates.add(adviceString);
                    }
                }
        }
        if (!tipsCandidates.isEmpty()) {
            int index = seed % tipsCandidates.size();
            drivingTips.add(tipsCandidates.get(index));
        }
        tipsCandidates.clear();

        // Turn scores use the same mapping with 15 as the divisor, so a score of 6 gives 0.6.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < turnAdvice.size(); j++)
                if (Math.max(1.0 - turnScores.get(i) / 15.0, 0.0) < turnThresholds.get(j)[i]) {
                    String adviceString = turnAdvice.get(j)[seed % turnAdvice.get(j).length];
                    if (!drivingTips.contains(adviceString)) {
                        tipsCandidates.add(adviceString);
                    }
                }
        }
        // Unlike the other categories, the turn candidate is picked at random. Math.random stays
        // below 1, so floor(rand*size) lies in 0..size-1; with 3 candidates and rand 0.7 the index
        // is 2.
        if (!tipsCandidates.isEmpty()) {
            double rand = Math.random();
            int index = Math.round((float) Math.floor((float)(rand*tipsCandidates.size())));
            drivingTips.add(tipsCandidates.get(index));
        }
        tipsCandidates.clear();

        // Keeps one randomly chosen tip, so after this call each list holds at most one entry.
        if (drivingTips.size() > 1) {
            double rand = Math.random();
            int index = Math.round((float) Math.floor((float)(rand*drivingTips.size())));
            String advice = drivingTips.get(index);
            drivingTips.clear();
            drivingTips.add(advice);
        }
        if (suppleTips.size() > 1) {
            double rand = Math.random();
            int index = Math.round((float) Math.floor((float)(rand*suppleTips.size())));
            String advice = suppleTips.get(index);
            suppleTips.clear();
            suppleTips.add(advice);
        }
    }

    public JSONArray getDrivingTipsJson() {
        JSONArray jsa = null;
        if (drivingTips.isEmpty()) {
            try {
                jsa = new JSONArray(AppConfig.defaultTipsJson);
            }catch (Exception e2) {
            }
        }
        else {
            jsa = new JSONArray();
            for (String tip : drivingTips) {
                jsa.put(tip);
            }
        }
        return jsa;
    }

    /**
     * Reads the "seuils" array of each object under adviceTitle. A parse error ends the loop and
     * returns the arrays gathered so far, and a missing key returns an empty list.
     */
    public ArrayList<Double[]> parseThresholds(JSONObject rep, String adviceTitle) {
        ArrayList<Double[]> thresholdsTmp = new ArrayList<>();
        try {
            JSONArray cs = rep.getJSONArray(adviceTitle);
            for(int i=0; i<cs.length(); i++) {
                JSONObject jso = cs.getJSONObject(i);
                JSONArray jsa = jso.getJSONArray("seuils");
                Double[] thresholds = new Double[jsa.length()];
                for (int j = 0; j < jsa.length(); j++) {
                    thresholds[j] = jsa.getDouble(j);
                }
                thresholdsTmp.add(thresholds);

            }
        }catch(Exception e) {
        }
        return thresholdsTmp;
    }

    /**
     * Reads each object's "conseil" array of variant texts under adviceTitle, with the same early
     * stop on parse errors as parseThresholds.
     */
    public ArrayList<String[]> parseAdvices(JSONObject rep, String adviceTitle) {
        ArrayList<String[]> advicesTmp = new ArrayList<>();
        try {
            JSONArray cs = rep.getJSONArray(adviceTitle);
            for(int i=0; i<cs.length(); i++) {
                JSONObject jso = cs.getJSONObject(i);
                JSONArray jsa = jso.getJSONArray("conseil");
                String[] advices = new String[jsa.length()];
                for (int j = 0; j < jsa.length(); j++) {
                    advices[j] = jsa.getString(j);
                }
                advicesTmp.add(advices);

            }
        }catch(Exception e) {
        }
        return advicesTmp;
    }
}
