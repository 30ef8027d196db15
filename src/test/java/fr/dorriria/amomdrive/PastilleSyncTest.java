/*
 * Runs the pastille pairing screen by two routes, the settings menu and sign-up, up to the end of
 * a Bluetooth LE scan. The scan runs on a thread held by the screen's scanner. The test waits
 * until that thread has registered a callback with the shadow adapter and feeds it adverts built
 * by advert. scanEnds then joins the thread through reflection and idles the main looper so the
 * result reaches the screen. The first test checks which advert is kept and stored; the second
 * checks that an empty scan offers scanning again or going on without a pastille.
 */
package fr.dorriria.amomdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import fr.dorriria.amomdrive.Services.MinutePing;
import fr.dorriria.amomdrive.cloud.AppConfig;
import fr.dorriria.amomdrive.cloud.BluetoothBeaconScanner;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.SessionPrefs;
import fr.dorriria.amomdrive.fragments.ChoiceFragment;
import fr.dorriria.amomdrive.fragments.BlankFragment;
import fr.dorriria.amomdrive.fragments.ScoreCoFragment;
import fr.dorriria.amomdrive.fragments.SynchroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

/** Pairing a pastille: the rules page, then a BLE scan for the app's iBeacon UUID. */
@RunWith(RobolectricTestRunner.class)
public class PastilleSyncTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SessionPrefs prefs = new SessionPrefs(app);

    @Test
    public void settingsPairTheStrongestPastilleInRange() throws Exception {
        // A user with no pastille yet; logged in and with location granted, the settings route
        // scans as soon as synchroLE is pressed.
        user();
        prefs.setLoggedIn(true);
        shadowOf(app).grantPermissions(FINE);
        Register register = Robolectric.buildActivity(Register.class, new Intent(app, Register.class).putExtra("menu", "paramètres")).setup().get();
        // arbre3 opens the pastille rules page, whose text is checked next.
        click(register, R.id.arbre3);
        assertEquals(HtmlTexts.pastilleInfo.toString(), ((TextView) register.findViewById(R.id.reglesInfo)).getText().toString());
        click(register, R.id.register_register_btn);
        click(register, R.id.synchroLE);

        // the radio's part: adverts heard during the scan, a stronger one of another beacon among them
        ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The callback is registered off the test thread, so this polls the shadow adapter until
        // one appears.
        TestSupport.waitFor(() -> !radio.getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = radio.getLeScanCallbacks().iterator().next();
        scan.onLeScan(null, -40, advert(new UUID(1, 2), 1, 1));
        // Two adverts carry the app UUID: -60 is stronger than -80, so major 0xAB and minor 0x102
        // win; the three-byte packet holds no beacon data.
        scan.onLeScan(null, -80, advert(AppConfig.appUuid, 0x1234, 7));
        scan.onLeScan(null, -60, advert(AppConfig.appUuid, 0xAB, 0x102));
        scan.onLeScan(null, -70, new byte[] {2, 1, 6});
        scanEnds(register);
        assertTrue(radio.getLeScanCallbacks().isEmpty()); // the radio stops listening once the result is in
        // The stored id carries the winning advert's major 0xAB and minor 0x102.
        assertEquals("00:ab:FF:FF:01:02", prefs.getUserStatic().get("pastille"));
        assertEquals(app.getString(R.string.pastilleSynchronisee), ShadowToast.getTextOfLatestToast());
        // Pairing also marks the pastille as waiting to sync and starts MinutePing and the
        // dashboard.
        assertTrue(prefs.getPastilleToSync());
        assertNotNull(TripTest.started(MinutePing.class));
        assertNotNull(TripTest.started(MainActivity.class));
    }

    @Test
    public void signUpWithNoPastilleFoundScansAgainOrGoesOnWithout() throws Exception {
        user();
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Puts the sign-up choice screen in place; idling commits the fragment change before the
        // clicks.
        register.replaceFragments(new ChoiceFragment(), new BlankFragment());
        shadowOf(Looper.getMainLooper()).idle();
        click(register, R.id.synchro);
        click(register, R.id.register_register_btn);
        click(register, R.id.synchroLE);
        // Permission is not granted yet, so the first press asks for fine location only.
        assertArrayEquals(new String[] {FINE}, shadowOf(register).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(FINE);
        // With permission granted, a second press starts a scan that is fed no adverts.
        click(register, R.id.synchroLE);
        scanEnds(register);
        assertEquals(HtmlTexts.pastilleNotFoundMessage.toString(), TripTest.dialog());
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button scans again; when that scan ends, a new not-found dialog instance
        // appears.
        TripTest.press(DialogInterface.BUTTON_NEGATIVE);
        scanEnds(register);
        assertNotSame(notFound, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(HtmlTexts.pastilleNotFoundMessage.toString(), TripTest.dialog());
        // The positive button goes on without a pastille: the id stays "none", and the eco score
        // screen follows.
        TripTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("none", prefs.getUserStatic().get("pastille"));
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScoreCoFragment);
    }

    private void user() {
        HashMap<String, String> user = new HashMap<>();
        user.put("email", "driver@example.com");
        user.put("pastille", "none");
        prefs.setUserStatic(user);
    }

    /** Waits for the scan the screen started (21 windows of about 600 ms) to end, and lets its answer reach the screen. */
    private static void scanEnds(Register register) throws Exception {
        // scanner and scanThread are private, so they are read through reflection from the
        // fragment now in container; renaming either field breaks this helper.
        Field scanner = SynchroFragment.class.getDeclaredField("scanner");
        Field thread = BluetoothBeaconScanner.class.getDeclaredField("scanThread");
        scanner.setAccessible(true);
        thread.setAccessible(true);
        Thread scan = (Thread) thread.get(scanner.get(register.getSupportFragmentManager().findFragmentById(R.id.container)));
        // Waits up to 60 s for the thread, then fails if it is still running.
        scan.join(60000);
        assertFalse(scan.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Register register, int id) {
        register.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon advertisement as the radio hands it on: flags, Apple's prefix, UUID, major, minor, power. */
    private static byte[] advert(UUID uuid, int major, int minor) {
        // Nine header bytes, 16 UUID bytes, two shorts and one power byte fill the 30 bytes
        // exactly. ByteBuffer writes them big-endian by default, and major and minor are cut to 16
        // bits.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }
}
