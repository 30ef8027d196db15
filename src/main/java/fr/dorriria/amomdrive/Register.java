/*
 * Hosts the account-related screens in one activity and picks which fragment to show from a "menu"
 * string passed as an intent extra. onCreate reads that key and loads the matching fragment into
 * the main container or the conLogContainer slot, then puts a BlankFragment into the buttonView
 * slot. onBackPressed branches on the same menu value: it pops the back stack while more than one
 * entry remains, and otherwise leaves for MainActivity or SignIn or sends the task to the
 * background. Leaving the settings screen triggers the data-consent check, which may ask for
 * confirmation and then saves the choice through CloudSyncManager before navigating away.
 */
package fr.dorriria.amomdrive;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.FirebaseApp;

import fr.dorriria.amomdrive.SubClass.BaseActivity;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.DrivingNotifier;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.fragments.AccountFragment;
import fr.dorriria.amomdrive.fragments.FaqFragment;
import fr.dorriria.amomdrive.fragments.HelpFragment;
import fr.dorriria.amomdrive.fragments.HomeFragment;
import fr.dorriria.amomdrive.fragments.BlankFragment;
import fr.dorriria.amomdrive.fragments.ParametresFragment;
import fr.dorriria.amomdrive.fragments.ResetPasswordFragment;
import fr.dorriria.amomdrive.fragments.RgpdFragment;

public class Register extends BaseActivity {

    public TextView carLabel = null;
    public TextView sectionLabel = null;
    public int termsRefusalCount = 0;
    /**
     * Screen selector read from the intent in onCreate; it stays empty when no extra is given and
     * is matched case-insensitively everywhere.
     */
    public String menu = "";

    private void showForgotPasswordFragment(String email) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        // The reset fragment receives the address typed on the sign-in screen under the "email"
        // argument key.
        args.putString("email", email);
        fragment.setArguments(args);
        transaction.replace(R.id.container, fragment, "");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Compares the stored consent flag with the settings checkbox. If they match, it only
     * navigates back. If the user unticked the box, a dialog asks before saving. If the user
     * ticked it, the choice is saved straight away.
     */
    private void handleRgpdConsent() {
        // findViewById returns null when the settings view is not on screen; the exception that
        // follows is caught in onBackPressed, which then falls back to plain back navigation.
        final CheckBox rgpd = (CheckBox) this.findViewById(R.id.rgpdOk);
        final boolean initialState = prefs.isDonneesAck();

        if (initialState != rgpd.isChecked()) {
            if (!rgpd.isChecked()) {
                showChoiceDialog(new DialogListener() {
                    @Override
                    public void onNegative() {
                        submitRgpd(rgpd);
                    }

                    @Override
                    public void onPositive() {
                        rgpd.setChecked(!rgpd.isChecked());
                    }
                }, HtmlTexts.dataRefusalMessage, HtmlTexts.cancelLabel, HtmlTexts.okLabel);
            } else {
                submitRgpd(rgpd);
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // Nothing changed: go back one fragment when more than one entry is stacked, otherwise
            // return to MainActivity.
            getSupportFragmentManager().popBackStack();
        } else {
            this.openActivity(MainActivity.class);
            finish();
        }
    }

    private void showHelpFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment helpFragment = new HelpFragment();
        transaction.replace(R.id.conLogContainer, helpFragment, "");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showConnectionLogFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment homeFragment = new HomeFragment();
        transaction.replace(R.id.conLogContainer, homeFragment, "");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showAccountFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, new AccountFragment(), "");
        transaction.addToBackStack(null);
        transaction.commit();
    }


    private void showSettingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment settingsFragment = new ParametresFragment();
        transaction.replace(R.id.conLogContainer, settingsFragment, "");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (menu.equalsIgnoreCase("monCompte") || menu.equalsIgnoreCase("aide")) {
            // The threshold is greater than one because the first screen shown in onCreate is
            // itself on the back stack. For example, opening the account screen pushes one entry,
            // so back with a count of 1 goes to MainActivity instead of popping to an empty
            // container.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
            } else {
                this.openActivity(MainActivity.class);
                finish();
            }

        } else if (menu.equalsIgnoreCase("forgotMDP")) {
            // The forgotten-password flow returns to SignIn once only its first fragment remains.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
            } else {
                this.openActivity(SignIn.class);
                finish();
            }
        } else if (menu.equalsIgnoreCase("paramètres")) {
            // Leaving settings runs the consent check. Any exception there, such as a missing
            // checkbox, falls back to stack navigation or to backgrounding the task.
            try {
                handleRgpdConsent();
            } catch (Exception e) {
                e.printStackTrace();
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    moveTaskToBack(true);
                    finish();
                }
            }

        } else if (menu.equalsIgnoreCase("DATAACK")) {
            // The consent screen reached after sign-in always returns to SignIn, whatever is
            // stacked.
            this.openActivity(SignIn.class);
            finish();
        } else {
            // Covers the default and mustConfirm cases. When the reset-password fragment fills the
            // main container, as with mustConfirm, the task is only backgrounded and the activity
            // is not finished.
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResetPasswordFragment) {
                moveTaskToBack(true);
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    moveTaskToBack(true);
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activityregister);

        try {
            // getExtras returns null when the intent carries no extras; the catch then leaves menu
            // empty, which selects the default screen.
            menu = getIntent().getExtras().getString("menu", "");
        } catch (Exception ignored) {
        }

        if (menu.isEmpty()) {
            // With no menu, a logged-in user goes to MainActivity and anyone else sees the
            // connection screen.
            if (this.prefs.isLoggedIn())
                this.openActivity(MainActivity.class);
            else
                showConnectionLogFragment();
        } else if (menu.equalsIgnoreCase("monCompte")) {
            showAccountFragment();
        } else if (menu.equalsIgnoreCase("paramètres")) {
            showSettingsFragment();
        } else if (menu.equalsIgnoreCase("aide")) {
            showHelpFragment();
        } else if (menu.equalsIgnoreCase("forgotMDP")) {
            showForgotPasswordFragment(getIntent().getExtras().getString("email"));
        } else if (menu.equalsIgnoreCase("mustConfirm")) {
            // A BlankFragment origin matches none of the special cases in replaceFragments, so
            // this takes its last branch: a plain replace of the main container.
            replaceFragments(new ResetPasswordFragment(), new BlankFragment());
        } else if (menu.equalsIgnoreCase("DATAACK")) {
            replaceFragments(new RgpdFragment(), new BlankFragment());
        } else {
            showConnectionLogFragment();
        }

        carLabel = this.findViewById(R.id.voiture2);
        sectionLabel = this.findViewById(R.id.section_labelTop);

        // The button bar slot starts with a BlankFragment whatever screen was chosen above.
        showButtonsFragment(new BlankFragment());

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Chooses how to show contentFragment based on the fragment that asked. From home, settings or
     * help (except help opening the FAQ), it covers conLogContainer with a BlankFragment and
     * replaces the main container. Help opening the FAQ adds the FAQ over conLogContainer. Any
     * other origin just replaces the main container. Every path adds one back-stack entry, so one
     * back press undoes it.
     */
    public void replaceFragments(Fragment contentFragment, Fragment originFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (originFragment instanceof HomeFragment || originFragment instanceof ParametresFragment || (originFragment instanceof HelpFragment && !(contentFragment instanceof FaqFragment))) {
            transaction.add(R.id.conLogContainer, new BlankFragment());
            transaction.replace(R.id.container, contentFragment, "");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (originFragment instanceof HelpFragment && contentFragment instanceof FaqFragment) {
            transaction.add(R.id.conLogContainer, contentFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            transaction.replace(R.id.container, contentFragment, "");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public void showButtonsFragment(Fragment frag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Not added to the back stack, so back presses never undo a button bar change.
        transaction.replace(R.id.buttonView, frag, "");
        transaction.commit();
    }

    private void submitRgpd(CheckBox rgpd) {
        showProgress();
        // Sent to the server as the string "1" for consent given and "0" for refused.
        String rgpdOk = rgpd.isChecked() ? "1" : "0";

        new CloudSyncManager(this).saveRgpd(new CloudSyncManager.TaskCallback() {
            @Override
            public void onFailure(Exception e) {
                // Posted to the UI thread because the progress, toast and fragment calls must run
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Toast.makeText(Register.this, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                        // Even after a failed save the user leaves the settings screen, by the
                        // same navigation as on success.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                            getSupportFragmentManager().popBackStack();
                        } else {
                            openActivity(MainActivity.class);
                            finish();
                        }
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onSuccess() {
                Log.e("RGPD", "res: " + prefs.isDonneesAck());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        try {
                            // The notification text is chosen from the stored consent flag as read
                            // at this point, after the save reported success.
                            String notifMessage = prefs.isDonneesAck() ? getApplicationContext().getResources().getString(R.string.AMAMODrive)
                                    : getApplicationContext().getResources().getString(R.string.pasActif);
                            new DrivingNotifier(Register.this, notifMessage).postStatusNotification();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                            getSupportFragmentManager().popBackStack();
                        } else {
                            openActivity(MainActivity.class);
                            finish();
                        }
                    }
                });
            }
        }, rgpdOk);
    }
}
