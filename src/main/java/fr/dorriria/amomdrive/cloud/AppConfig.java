/*
 * Holds app-wide constants and a helper that loads a text asset as a UTF-8 string. The default
 * tips JSON is built once when the class is initialised, and the advice code uses it as its
 * placeholder list.
 */
package fr.dorriria.amomdrive.cloud;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;

public class AppConfig {
    public static final Double movingSpeedThreshold = 2.7777777777777777;
    public static final Double minDisplayedSpeed = 1.9444444444444444;
    public static final String[] uuidHexBytes = {"50", "43", "FA", "08", "AC", "AE", "49", "A4", "BC", "2E", "F8", "3F", "44", "0D", "40", "5E"};// bytes of appUuid in hexadecimal
    public static final UUID appUuid = UUID.fromString("5043FA08-ACAE-49A4-BC2E-F83F440D405E");
    /**
     * Computed by buildDefaultTipsJson when the class loads, giving the string of a one-element
     * JSON array.
     */
    public static final String defaultTipsJson = buildDefaultTipsJson();


    /**
     * Returns the asset's contents decoded as UTF-8, with the buffer sized from available(). When
     * opening or reading fails, it prints the stack trace and returns null.
     */
    public static String readAsset(Context c, String path) {
        String json = null;
        try {
            InputStream is = c.getAssets().open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    private static String buildDefaultTipsJson() {
        JSONArray jsa = new JSONArray();
        jsa.put("Pas de conseils pour l'instant");
        return jsa.toString();
    }
}
