/*
 * Scans Bluetooth LE advertisements for beacons whose sixteen bytes from offset 9 match
 * `AppConfig.uuidHexBytes`, and reads the four bytes after them as two 16-bit numbers, major and
 * minor. The constructor picks the mode. With a `StatusListener`, `start()` runs one bounded scan
 * on `scanThread`, keeps the strongest matching beacon and reports its id string. With a
 * `TimestampListener` and a target id, `loopRunnable` parses that id and repeats short scans,
 * reporting when the target was last seen. The scan callback writes `bestRssi`, `major`, `minor`,
 * `beaconId` and `lastSeenTime`, which the worker threads read; `stop()` clears the volatile flag
 * that ends both loops.
 */
package fr.dorriria.amomdrive.cloud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothBeaconScanner {

    private StatusListener statusListener;

    /**
     * Volatile because `stop()` runs on the caller's thread while the worker loops poll this flag.
     */
    private volatile boolean scanning = false;
    /**
     * Set only by the tracking constructor; it decides which thread `start()` launches.
     */
    private boolean icSmartMode = false;

    public int minor;
    public int major;

    /**
     * Starts far below any reported signal strength, so the first matching advertisement always
     * replaces it in discovery mode.
     */
    private int bestRssi = -10000;
    /**
     * In discovery mode this holds the best id found, or stays "none" when nothing matched. In
     * tracking mode it holds the target id given to the constructor.
     */
    private String beaconId = "none";
    /**
     * Epoch milliseconds of the last sighting of the tracked major/minor pair; it stays 0 until
     * the first sighting.
     */
    private long lastSeenTime = 0;

    private TimestampListener listener;
    private SessionPrefs settings;

    /**
     * `Integer.toHexString` sign-extends a byte, so a negative byte gives eight digits and only
     * the last two are kept, e.g. (byte)0xC3 gives "ffffffc3" and then "c3". A single digit is
     * padded, e.g. 5 gives "05", so the result is always two lowercase hex digits.
     */
    private String hexOf(byte value) {
        String s = Integer.toHexString(value);
        if (s.length() == 8) {
            s = s.substring(6);
        } else if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Each `Thread` object can be started only once, so a second call on the same instance throws
     * `IllegalThreadStateException`.
     */
    public void start() {
        scanning = true;
        if (icSmartMode) {
            loopThread.start();
        } else {
            scanThread.start();
        }
    }

    /**
     * Expects the six-field form built by `formatId`; fields 2 and 3 are skipped. For example,
     * "01:2c:FF:FF:00:0a" gives major 1*256+44 = 300 and minor 0*256+10 = 10. The default "none"
     * is not hex, so it throws `NumberFormatException`.
     */
    public void parseIds() {
        String[] parts = beaconId.split(":");
        int majorHigh = Integer.parseInt(parts[0], 16);
        int majorLow = Integer.parseInt(parts[1], 16);
        int minorHigh = Integer.parseInt(parts[4], 16);
        int minorLow = Integer.parseInt(parts[5], 16);
        major = majorHigh * 256 + majorLow;
        minor = minorHigh * 256 + minorLow;
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // compare the 16 UUID bytes of the advertisement
            boolean uuidMatches = true;
            // Compares scan-record bytes 9 to 24 with the configured table. The first mismatch
            // ends the check, and a record too short to index also counts as no match.
            for (int position = 0; position < 16; position++) {
                try {
                    // Uses the same two-digit normalisation as `hexOf`, so negative bytes compare
                    // correctly.
                    int recordValue = scanRecord[position + 9];
                    String actual = Integer.toHexString(recordValue);
                    if (actual.length() == 8)
                        actual = actual.substring(6);
                    else if (actual.length() == 1)
                        actual = "0" + actual;
                    if (!actual.equalsIgnoreCase(AppConfig.uuidHexBytes[position])) {
                        uuidMatches = false;
                        break;
                    }
                } catch (Exception ex) {
                    uuidMatches = false;
                    break;
                }
            }
            if (uuidMatches) {
                try {
                    // Bytes 25 to 28 follow the UUID; `unsignedValue` turns each into a value from
                    // 0 to 255.
                    int majorA = unsignedValue(scanRecord[25]);
                    int majorB = unsignedValue(scanRecord[26]);
                    int minorA = unsignedValue(scanRecord[27]);
                    int minorB = unsignedValue(scanRecord[28]);

                    // Tracking mode only stamps the time when both numbers equal the parsed
                    // target. Discovery mode instead keeps whichever advertisement has the highest
                    // RSSI so far.
                    if (listener != null) {
                        if (major == majorA * 256 + majorB && minor == minorA * 256 + minorB) {
                            lastSeenTime = System.currentTimeMillis();
                        }
                    } else if (bestRssi < rssi) {
                        bestRssi = rssi;
                        major = majorA * 256 + majorB;
                        minor = minorA * 256 + minorB;

                        // For example, bytes 01 2C 00 0A give "01:2c:FF:FF:00:0a", which
                        // `parseIds` can read back.
                        beaconId = formatId(scanRecord[25], scanRecord[26], scanRecord[27], scanRecord[28]);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    };

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // If the adapter is off, it asks to enable it and waits 1.5 s before scanning.
                if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    btAdapter.enable();
                    Thread.sleep(1500);
                }
            } catch (Exception ex) {
            }

            // Runs 21 ticks (elapsed 0 to 20) of about 600 ms each and reports progress 1 to 21,
            // unless `stop()` ends it early.
            int elapsed = 0;
            // The scan starts when `step` is 0 and stops once `step` passes 7, that is after 9
            // ticks. `step` then resets, so scanning restarts on the next tick. The `finally`
            // still resets `step` when the `continue` path is taken.
            int step = 0;
            while (elapsed <= 20 && scanning) {
                try {
                    if (step == 0) {
                        btAdapter.startLeScan(scanCallback);
                    }
                    Thread.sleep(300);
                } catch (Exception ex) {
                }
                elapsed++;
                statusListener.onProgress(elapsed);

                if (step > 7) {
                    try {
                        btAdapter.stopLeScan(scanCallback);
                    } catch (Exception ignore) {
                        continue;
                    } finally {
                        step = 0;
                    }
                } else {
                    step++;
                }
                try {
                    Thread.sleep(300);
                } catch (Exception ignore) {
                }
            }
            try {
                btAdapter.stopLeScan(scanCallback);
            } catch (Exception ignore) {
            }

            // After `stop()` no result is delivered, so `onResult` fires only when the scan ran to
            // its end.
            if (scanning) {
                statusListener.onResult(beaconId);
            }
            scanning = false;
        }
    };
    private Thread scanThread = new Thread(scanRunnable);

    private Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // `major` and `minor` must be parsed before the first scan, because the callback
            // compares against them.
            parseIds();
            while (scanning) {
                try {
                    // When Bluetooth is off and the settings flag is set, the loop only waits 1.5
                    // s; unlike `scanRunnable`, it never enables the adapter.
                    if (btAdapter.getState() == BluetoothAdapter.STATE_OFF && settings.isDonneesAck()) {
                        Thread.sleep(1500);
                    }
                } catch (Exception ignore) {
                }
                try {
                    // Each cycle is a 300 ms scan window and a 500 ms pause. The listener gets
                    // `lastSeenTime` every cycle even when it has not changed.
                    btAdapter.startLeScan(scanCallback);
                    Thread.sleep(300);
                } catch (Exception ignore) {
                }
                if (listener != null) {
                    listener.onTimestamp(lastSeenTime);
                }
                try {
                    btAdapter.stopLeScan(scanCallback);
                    Thread.sleep(500);
                } catch (Exception ignore) {
                }
            }
            scanning = false;
        }
    };
    private Thread loopThread = new Thread(loopRunnable);

    /**
     * Keeps the low byte's two hex digits and parses them, e.g. (byte)0xC3 gives "ffffffc3", then
     * "c3", then 195; a positive byte such as 5 parses directly.
     */
    private int unsignedValue(byte b) {
        String hex = Integer.toHexString(b);
        if (hex.length() == 8) {
            hex = hex.substring(6);
        }
        return Integer.parseInt(hex, 16);
    }

    /**
     * The two "FF" fields are fixed; `parseIds` reads only fields 0, 1, 4 and 5.
     */
    private String formatId(byte majorHigh, byte majorLow, byte minorHigh, byte minorLow) {
        return hexOf(majorHigh) + ":" + hexOf(majorLow) + ":FF:FF:" +
                hexOf(minorHigh) + ":" + hexOf(minorLow);
    }

    /**
     * Discovery mode: `icSmartMode` stays false, so `start()` runs `scanRunnable`.
     */
    public BluetoothBeaconScanner(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Tracking mode: `targetId` must be in `formatId` form, because `loopRunnable` parses it at
     * startup.
     */
    public BluetoothBeaconScanner(TimestampListener listener, String targetId, SessionPrefs settings) {
        this.beaconId = targetId;
        this.listener = listener;
        this.icSmartMode = true;
        this.settings = settings;
    }

    /**
     * The running loop sees the flag at its next check, within one scan cycle.
     */
    public void stop() {
        scanning = false;
    }

    public interface TimestampListener {
        void onTimestamp(long timestamp);
    }

    public interface StatusListener {
        void onProgress(int progress);

        void onResult(String id);
    }
}
