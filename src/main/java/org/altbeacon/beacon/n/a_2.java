package org.altbeacon.beacon.n;

import android.os.Build;

public class a_2 {
    String a;
    String b;
    String c;
    String d;

    public a_2(String release, String buildId, String model, String manufacturer) {
        this.a = release;
        this.b = buildId;
        this.c = model;
        this.d = manufacturer;
    }

    public static a_2 e() {
        String release = Build.VERSION.RELEASE;
        String buildId = Build.ID;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        return new a_2(release, buildId, model, manufacturer);
    }

    /**
     * Accessor letters differ from field letters: a() is build id, b() manufacturer, c() model,
     * d() release.
     */
    public String a() {
        return this.b;
    }

    public String b() {
        return this.d;
    }

    public String c() {
        return this.c;
    }

    public String d() {
        return this.a;
    }

    @Override
    public String toString() {
        // Order is manufacturer;model;build id;release.
        return this.d+ ";" + this.c + ";" + this.b + ";" + this.a;
    }

    /**
     * Score 0 to 4, each level counted only if the ones before match: manufacturer ignoring case,
     * then model, build id, release. Same maker and model with a different build id gives 2. Null
     * fields here or in other throw NullPointerException.
     */
    public int a(a_2 other) {
        int manufacturerScore;
        if(this.d.equalsIgnoreCase(other.d)) {
            manufacturerScore = 1;
        } else {
            manufacturerScore = 0;
        }

        int modelScore = manufacturerScore;
        if(manufacturerScore == 1) {
            if(this.c.equals(other.c)) {
                modelScore = 2;
            }
        }

        int buildScore;
        if(modelScore == 2 && this.b.equals(other.b)) {
            buildScore = 3;
        } else {
            buildScore = modelScore;
        }

        int score;
        if(buildScore == 3 && this.a.equals(other.a)) {
            score = 4;
        } else {
            score = buildScore;
        }

        org.altbeacon.beacon.logging.LogManager.d("AndroidModel", "Score is %s for %s compared to %s", new Object[]{Integer.valueOf(score), this.toString(), other});
        return score;
    }

}
