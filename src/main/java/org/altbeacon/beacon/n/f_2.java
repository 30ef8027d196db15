package org.altbeacon.beacon.n;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

public class f_2 extends AsyncTask<Void, Void, Void> {
    private Context a;
    private org.altbeacon.beacon.distance.DistanceConfigFetcher b;
    private a_2 c;

    public f_2(Context context, String url, a_2 callback) {
        this.a = context;
        this.b = new org.altbeacon.beacon.distance.DistanceConfigFetcher(url, this.d());
        this.c = callback;
    }

    private String b() {
        // Fully qualified because the nested interface a_2 hides the outer class name here.
        return org.altbeacon.beacon.n.a_2.e().toString();
    }

    private String c() {
        return this.a.getPackageName();
    }

    private String d() {
        // Semicolon-separated: library name, version, package name, android_id, then the device
        // string.
        return "Android Beacon Library;" + this.e() + ";" + this.c() + ";" + this.a() + ";" + this.b();
    }

    @Override
    protected Void doInBackground(Void... params) {
        this.b.request();
        // Without a callback the DistanceConfigFetcher work still runs and its results are dropped.
        if(this.c != null) {
            this.c.a(this.b.getResponseString(), this.b.getException(), this.b.getResponseCode());
        }

        return null;
    }

    private String a() {
        return Settings.Secure.getString(this.a.getContentResolver(), "android_id");
    }

    private String e() {
        return "2.17.1";
    }

    interface a_2 {
        void a(String response, Exception exception, int responseCode);
    }

}
