/*
 * Runs two flows on one code-entry screen, chosen by whether arguments were passed. Without
 * arguments it confirms a new sign-up with an emailed six-digit code. With them, such as the
 * "email" argument AccountFragment supplies, it runs a password reset and shows the two
 * new-password fields. The button checks the code, then either calls confirmSignUp with
 * verificationCallback or passes the code and new password to the ForgotPasswordContinuation held
 * by resetCallback. Both callbacks hide the progress indicator and open MainActivity, SignIn or
 * Register; a resend button repeats the matching request behind a two-minute countdown.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobilehelper.util.ThreadUtils;

import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.Register;
import fr.dorriria.amomdrive.SignIn;
import fr.dorriria.amomdrive.SubClass.EventEditText;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;

public class ResetPasswordFragment extends RegisterFragment {

    /**
     * Created again on each resume, bound to the host activity.
     */
    CloudSyncManager accountService;
    /**
     * Set when the button is pressed in reset mode, and read by resetCallback.onReset to store the
     * password after a successful reset.
     */
    String newPassword = "";
    /**
     * Kept so onDestroy can stop the countdown once the fragment goes away.
     */
    CountDownTimer resendTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.code, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        accountService = new CloudSyncManager(register);
        RelativeLayout confirm1 = (RelativeLayout)  register.findViewById(R.id.new_pass11);
        RelativeLayout confirm2 = (RelativeLayout)  register.findViewById(R.id.newPass22);
        final EventEditText newPass1 = (EventEditText)  register.findViewById(R.id.new_pass1);
        final EventEditText newPass2 = (EventEditText)  register.findViewById(R.id.new_pass2);
        final EventEditText code = (EventEditText)  register.findViewById(R.id.code);
        String buttonText;

        // No arguments means sign-up confirmation: the password rows stay as laid out and the
        // button reads finaliserInscription.
        if (getArguments() == null)
        {
            buttonText = register.getResources().getString(R.string.finaliserInscription);
            register.sectionLabel.setText(register.getResources().getString(R.string.verificationemail));
        }
        else
        {
            // Reset mode reveals both password rows and makes the code field's keyboard action
            // move on to the next field.
            confirm1.setVisibility(View.VISIBLE);
            confirm2.setVisibility(View.VISIBLE);
            code.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            register.sectionLabel.setText(register.getResources().getString(R.string.modifierMDP));
            buttonText = register.getResources().getString(R.string.valider);
            // Requests the reset code when the screen first resumes; a return from reading the
            // mail keeps the code already sent. The continuation needed by the button arrives
            // later through resetCallback.
            if (resetCallback.getContinuation() == null) {
                register.showProgress();
                accountService.forgotPassword(resetCallback);
            }
        }
        register.carLabel.setText("");

        // Begin listening for app button presses
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String userConfirmation = code.getText().toString().trim();
                if (!isValidCode(userConfirmation))
                {
                    Toast.makeText(register, register.getResources().getString(R.string.codeMauvais), Toast.LENGTH_LONG).show();
                    return;
                }
                // Arguments are read again at click time, so the button follows the same mode that
                // was chosen above.
                if (getArguments() == null){
                    register.showProgress();
                    accountService.confirmSignUp(userConfirmation, verificationCallback);
                }
                else
                {
                    newPassword = newPass1.getText().toString().trim();
                    final String confirmPass = newPass2.getText().toString().trim();
                    if (!validatePasswords(newPassword,  confirmPass)) return;
                    // The continuation exists only after the reset request has answered; without
                    // it the press is reported as UserNotFoundException, which shows notFound and
                    // opens Register.
                    if (resetCallback.getContinuation() != null)
                    {
                        resetCallback.getContinuation().setVerificationCode(userConfirmation);
                        resetCallback.getContinuation().setPassword(newPassword);
                        resetCallback.getContinuation().continueTask();
                    }
                    else {
                        resetCallback.onError(new Exception("UserNotFoundException"));
                    }
                }
            }
        };

        final  SingleButtonFragment button = new SingleButtonFragment(buttonText, listener);

        // When register.menu equals "forgotMDP", ignoring case, the button area starts blank and
        // the button appears only after a field's next or back action.
        if (register.menu.equalsIgnoreCase("forgotMDP"))
            register.showButtonsFragment(new BlankFragment());
        else
            register.showButtonsFragment(button);

        Button resendCode = (Button) register.findViewById(R.id.resendCode);
        resendCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press starts a new two-minute lock on the resend button, then re-sends the
                // code for the current mode.
                resendTimer = createResendTimer((Button) v);
                resendTimer.start();
                if (getArguments() == null)
                    accountService.resendConfirmationCode(verificationCallback);
                else
                    accountService.forgotPassword(resetCallback);
            }
        });

        // Touching any of the three fields hides the button, and a next or back action shows it
        // again.
        EventEditText.EditorActions actions = new EventEditText.EditorActions()
        {
            @Override
            public void onDoneAction() {}

            @Override
            public void onNextAction() {
                register.showButtonsFragment(button);
            }

            @Override
            public void onFocusTouched() {
                register.showButtonsFragment(new BlankFragment());
            }

            @Override
            public void onKeyBack() {
                register.showButtonsFragment(button);
            }
        };
        code.setActions(actions);
        newPass1.setActions(actions);
        newPass2.setActions(actions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resendTimer != null)
            resendTimer.cancel();
    }

    private CountDownTimer createResendTimer(final Button resend){
        // Runs for 120000 ms with a tick every 1000 ms. The label shows whole seconds left, so
        // 119500 ms shows "119". The button stays unclickable until onFinish restores it with the
        // recevoirUnCode text.
        return new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                resend.setText("" + millisUntilFinished / 1000);
                resend.setClickable(false);
            }

            public void onFinish() {
                resend.setClickable(true);
                resend.setText(register.getResources().getString(R.string.recevoirUnCode));
            }
        };
    }

    private boolean isValidCode(String code){
        // Exactly six ASCII digits: "012345" passes, while "12345" and "12a456" fail.
        return code.matches("^[0-9]{6}$");
    }

    private boolean validatePasswords(String firstEnter, String secondEnter) {
        // Equality is checked first, so mismatched entries report mdpIdentiques even when both are
        // too weak.
        if (!firstEnter.equals(secondEnter)) {
            Toast.makeText(register, register.getString(R.string.mdpIdentiques), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (!firstEnter.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$")) {
            Toast.makeText(register, register.getString(R.string.pasMDP), Toast.LENGTH_LONG).show();
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Receives the outcome of confirmSignUp and resendConfirmationCode. Success opens
     * MainActivity, while verification or sign-in errors fall back to SignIn.
     */
    private CloudSyncManager.AuthCallback verificationCallback = new CloudSyncManager.AuthCallback() {

        @Override
        public void onSuccess() {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    register.hideProgress();
                    register.openActivity(MainActivity.class);
                }
            });
        }

        @Override
        public void onRetryError(Exception e) {
            register.hideProgress();
            // A code mismatch or expiry shows codeInvalide; any other error shows
            // communicationError.
            if (e.getMessage().contains("CodeMismatchException") || e.getMessage().contains("ExpiredCodeException"))
                Toast.makeText(register, register.getResources().getString(R.string.codeInvalide), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(register, register.getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onVerifyError(Exception e) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    register.hideProgress();
                    register.openActivity(SignIn.class);
                }
            });
        }

        @Override
        public void onSignInError(Exception error) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    register.hideProgress();
                    register.openActivity(SignIn.class);
                }
            });
        }

        @Override
        public void onCodeSent(String codeDetails) {
            register.hideProgress();
            // The codeDetails text is appended directly after the codeNouveau string.
            Toast.makeText(register, register.getResources().getString(R.string.codeNouveau) + codeDetails, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Receives the reset request's continuation and its outcome; the stored continuation is what
     * the button and the resume check look at.
     */
    CloudSyncManager.ForgotPasswordListener resetCallback = new CloudSyncManager.ForgotPasswordListener() {

        @Override
        public void setContinuation(ForgotPasswordContinuation continuation) {
            // super stores the continuation first, so getContinuation is non-null by the time the
            // toast says where the code went.
            super.setContinuation(continuation);
            Toast.makeText(register, register.getResources().getString(R.string.codeNouveau) + continuation.getParameters().getDestination(), Toast.LENGTH_LONG).show();
            register.hideProgress();
        }

        @Override
        public void onReset(){
            register.hideProgress();
            // The new password and the account email from the arguments are stored in prefs before
            // SignIn opens.
            register.prefs.setPassword(newPassword);
            register.prefs.setEmail(getArguments().getString("email"));
            register.openActivity(SignIn.class);
        }

        @Override
        public void onError(Exception exception) {
            register.hideProgress();
            // Errors are sorted by a substring of the message: UserNotFoundException sends the
            // user to Register, a code mismatch or expiry asks for the code again, and anything
            // else shows communicationError.
            if (exception.getMessage().contains("UserNotFoundException"))
            {
                String message = register.getResources().getString(R.string.notFound);
                Toast.makeText(register, message, Toast.LENGTH_LONG).show();
                register.openActivity(Register.class);
            }
            else if (exception.getMessage().contains("CodeMismatchException") || exception.getMessage().contains("ExpiredCodeException"))
            {
                String message = register.getResources().getString(R.string.codeInvalide);
                Toast.makeText(register, message, Toast.LENGTH_LONG).show();
            }
            else
            {
                String message = register.getResources().getString(R.string.communicationError);
                Toast.makeText(register, message, Toast.LENGTH_LONG).show();
            }
        }
    };
}
