/*
 * Shared base for the app's screens: onCreate builds a non-cancelable progress dialog, loads
 * SessionPrefs and copies its user settings and contract maps into public fields, installs the
 * default font interceptor and locks portrait orientation. Subclasses then use the open helpers to
 * move to another screen and close this one, and the dialog helpers to show light-themed alerts
 * whose button clicks go back through a DialogListener. A permission result brings up a consent
 * message when neither fine nor background location is granted.
 */
package fr.dorriria.amomdrive.SubClass;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.SessionPrefs;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.HashMap;

/**
 * Common base for screens: progress dialog, session prefs with settings and contract, fixed portrait
 * orientation and shared dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built in onCreate and null before it; the show and hide helpers catch the resulting
     * exception.
     */
    private ProgressDialog progressDialog;
    public HashMap<String, String> contract;
    public HashMap<String, String> settings;
    public SessionPrefs prefs;

    /**
     * Starts pClass and finishes the current screen, so Back from the new screen does not return
     * here.
     */
    public void openActivity(Class pClass) {
        Intent i = new Intent(this, pClass);
        startActivity(i);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Dismisses only a showing dialog; any exception, such as a null dialog before onCreate, is
     * swallowed so callers need not check state first.
     */
    public void hideProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The isShowing check makes repeated calls show one dialog; since it is not cancelable, the
     * user cannot close it and hideProgress must be called.
     */
    public void showProgress() {
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(BaseActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.pDialogDefault));
        progressDialog.setCancelable(false);
        prefs = new SessionPrefs(this.getApplicationContext());
        // Runs on every screen creation, so ViewPump is initialised again each time; a failure is
        // printed, reported to Crashlytics, and the screen still opens.
        try {
            // Installs the default font through the view inflation interceptor
            ViewPump.Builder builder = ViewPump.builder();
            builder.addInterceptor(new CalligraphyInterceptor(
                    new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Calibri.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()));
            ViewPump.init(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Settings and contract are read after prefs is built; subclasses can use them only after
        // calling super.onCreate.
        settings = prefs.getUserStatic();
        contract = prefs.getContrat();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        // The request code and result arrays are not read; the check uses the current grant state,
        // so the message shows only when both fine and background location are denied, whichever
        // request just finished.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            showMessageDialog(HtmlTexts.locationConsentMessage, HtmlTexts.okLabel);
        }
    }

    public void openActivityWithExtras(Class pClass, Bundle pBundle) {
        Intent i = new Intent(this, pClass);
        i.putExtras(pBundle);
        startActivity(i);
        finish();
    }

    /**
     * pNeutralLabel goes on the positive button with an empty handler, so the click only closes
     * the dialog, which AlertDialog does by default.
     */
    public void showMessageDialog(Spanned pMessage, Spanned pNeutralLabel) {
        // All dialogs here share the device-default light theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(pMessage);
        builder.setPositiveButton(pNeutralLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int pId) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only a positive button is set, so onNegative is never called; closing the dialog by Back or
     * an outside touch calls neither method.
     */
    public void showConfirmDialog(final DialogListener pDialogListener, Spanned pMessage, Spanned pPositiveLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(pMessage);
        builder.setPositiveButton(pPositiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int pId) {
                pDialogListener.onPositive();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each button forwards to one listener method, and the dialog closes after either.
     */
    public void showChoiceDialog(final DialogListener pDialogListener, Spanned pMessage, Spanned pPositiveLabel, Spanned pNegativeLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(pMessage);
        builder.setPositiveButton(pPositiveLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pId) {
                pDialogListener.onPositive();
            }
        });
        builder.setNegativeButton(pNegativeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pId) {
                pDialogListener.onNegative();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The ImageView becomes the whole dialog body; it must not already have a parent, since
     * setView adds it to the dialog's layout.
     */
    public void showImageDialog(ImageView image, Spanned pNeutralLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setView(image);
        builder.setPositiveButton(pNeutralLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int pId) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean hasPermission(String pPermission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, pPermission) == PackageManager.PERMISSION_GRANTED;
    }
}
