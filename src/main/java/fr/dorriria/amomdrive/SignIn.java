/*
 * Shows the sign-in form, prefilled from stored preferences, and runs the login through
 * CloudSyncManager. Each click trims the fields and checks they are non-empty before acting; the
 * forgot-password link stores the address and opens Register with the forgotMDP menu. A successful
 * sign-in is followed by a data-consent check: if it passes, MainActivity opens, otherwise
 * Register opens with the DATAACK menu. The error callbacks hide the progress indicator and either
 * show a message or, for an unconfirmed account, route to Register's mustConfirm screen.
 */
package fr.dorriria.amomdrive;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobilehelper.util.ThreadUtils;
import com.google.firebase.FirebaseApp;

import fr.dorriria.amomdrive.SubClass.BaseActivity;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;

public class SignIn extends BaseActivity {

    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * Kept as a field so the success callback can call checkRgpd on the same instance that
     * performed the sign-in.
     */
    private CloudSyncManager authService;

    private TextView forgotPasswordLink;

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then Register is opened.
        super.onBackPressed();
        this.openActivity(Register.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.signin);
        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_login_btn);
        forgotPasswordLink = findViewById(R.id.login_forgot_pass);

        // Prefills both fields from stored preferences, so a returning user may only need to press
        // the button.
        emailInput.setText(prefs.getEmail());
        passwordInput.setText(prefs.getPassword());

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                if (!email.isEmpty()) {
                    Bundle extras = new Bundle();
                    extras.putString("menu", "forgotMDP");
                    extras.putString("email", email);
                    // The address is saved to preferences and also passed in the extras; Register
                    // reads it under "email", and the menu key selects the reset screen.
                    settings.put("email", email);
                    prefs.setUserStatic(settings);
                    openActivityWithExtras(Register.class, extras);
                }else {
                    Toast.makeText(getApplicationContext(), "Champ e-mail vide.", Toast.LENGTH_LONG).show();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();

                // Both fields must be non-empty after trimming; a blank value only shows a toast
                // and sends no request.
                if (!(email.isEmpty() || password.isEmpty())) {
                    signIn(email, password);
                }else {
                    Toast.makeText(getApplicationContext(), "Champ e-mail ou mot de passe vide.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void signIn(String email, String password) {

        // Credentials go into the shared settings map and are stored before the request starts,
        // whether or not the sign-in later succeeds.
        settings.put("email", email);
        settings.put("password", password);

        prefs.setUserStatic(settings);

        showProgress();

        authService = new CloudSyncManager(this);
        authService.signIn(new CloudSyncManager.AuthCallback() {
            @Override
            public void onVerifyError(Exception ex) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Toast.makeText(SignIn.this, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                });
            }

            @Override
            public void onRetryError(Exception ex) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ex.printStackTrace();
                        Toast.makeText(SignIn.this, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                        hideProgress();
                    }
                });
            }

            @Override
            public void onSuccess() {
                // Any failure of the consent check is treated as missing consent and sends the
                // user to Register's consent screen instead of MainActivity.
                CloudSyncManager.TaskCallback callback = new CloudSyncManager.TaskCallback() {
                    @Override
                    public void onSuccess() {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                openActivity(MainActivity.class);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        Bundle extras = new Bundle();
                        extras.putString("menu", "DATAACK");
                        openActivityWithExtras(Register.class, extras);
                    }
                };
                authService.checkRgpd(callback);
            }

            @Override
            public void onSignInError(final Exception ex) {
                hideProgress();
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Error kinds are recognised by substrings of the exception message. A
                            // wrong password or unknown user gives the mismatch message, an
                            // unconfirmed account opens the confirmation screen, and anything else
                            // gives the generic communication error.
                            if (ex.getMessage().contains("NotAuthorizedException") || ex.getMessage().contains("UserNotFoundException")) {
                                Toast.makeText(SignIn.this, getResources().getString(R.string.mismatch), Toast.LENGTH_LONG).show();
                        } else if (ex.getMessage().contains("UserNotConfirmedException")) {
                                Bundle extras = new Bundle();
                                extras.putString("menu", "mustConfirm");
                                openActivityWithExtras(Register.class, extras);
                            } else {
                                ex.printStackTrace();
                                Toast.makeText(SignIn.this, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            }

            @Override
            public void onCodeSent(String msg) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Toast.makeText(SignIn.this, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
