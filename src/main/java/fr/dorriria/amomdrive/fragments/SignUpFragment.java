/*
 * First registration form: email, password twice, and an optional contract number with a birth
 * date. The action button, made in onCreateView, runs validateForm. That checks that the passwords
 * match, then the email, then password strength, in that order. submitRegistration then handles
 * the contract pair, and only after that does saveAndSignUp write the four values into
 * register.settings, store them in prefs and move to TermsFragment. onResume clears the stored and
 * in-memory user data, so each visit starts empty.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.SubClass.EventEditText;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.HtmlTexts;
import fr.dorriria.amomdrive.cloud.Patterns;

public class SignUpFragment extends RegisterFragment {
    private EventEditText emailField;
    private EventEditText passwordField;
    private EventEditText confirmPasswordField;
    private EventEditText birthDateField;
    private EventEditText contractField;
    /**
     * Kept in a field so the editor callbacks can restore this same button after a field loses
     * editing.
     */
    private SingleButtonFragment registerButtonAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View.OnClickListener OnNext = new View.OnClickListener() {

            public void onClick(View view) {
                validateForm();
            }
        };
        // The single-argument constructor passes no label text.
        registerButtonAction = new SingleButtonFragment(OnNext);
        register.showButtonsFragment(registerButtonAction);
        return inflater.inflate(R.layout.register, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        register.sectionLabel.setText(HtmlTexts.discoverTitle);
        register.carLabel.setText(HtmlTexts.appNameTitle);

        // Both the stored user and the in-memory map are reset before the form is filled, so
        // values from an earlier attempt do not carry over.
        register.prefs.setUserStatic(null);
        register.settings.clear();
        register.sectionLabel.setText(HtmlTexts.discoverTitle);
        register.carLabel.setText(HtmlTexts.appNameTitle);

        confirmPasswordField = (EventEditText) register.findViewById(R.id.reg_pass2);
        emailField = (EventEditText) register.findViewById(R.id.email);
        passwordField = (EventEditText) register.findViewById(R.id.reg_pass1);
        birthDateField = (EventEditText) register.findViewById(R.id.dateNaissance);
        contractField = (EventEditText) register.findViewById(R.id.num_mapa);

        // Only the confirmation field is emptied; the other fields keep whatever text they hold.
        confirmPasswordField.setText("");

        // While a field is being edited the action button is replaced by BlankFragment, and
        // restored on next or back. The done action leaves the bottom area unchanged.
        EventEditText.EditorActions eventButtons = new EventEditText.EditorActions() {
            @Override
            public void onNextAction() {
                register.showButtonsFragment(registerButtonAction);
            }

            @Override
            public void onFocusTouched() {
                register.showButtonsFragment(new BlankFragment());
            }

            @Override
            public void onKeyBack() {
                register.showButtonsFragment(registerButtonAction);
            }

            @Override
            public void onDoneAction() {

            }
        };
        emailField.setActions(eventButtons);
        passwordField.setActions(eventButtons);
        confirmPasswordField.setActions(eventButtons);
        birthDateField.setActions(eventButtons);
        contractField.setActions(eventButtons);
        emailField.setActions(eventButtons);

    }

    private void validateForm() {
        // Values are trimmed first, so leading or trailing spaces count neither in the match check
        // nor in the no-whitespace rule below.
        String email = emailField.getText().toString().trim();
        String password1 = passwordField.getText().toString().trim();
        String password2 = confirmPasswordField.getText().toString().trim();
        // The order of checks decides which toast the user sees: a mismatch first, then a bad
        // email, then a weak password.
        if (password1.equals(password2)) {
            boolean isGoodEmail = email.matches(Patterns.emailPattern.toString());
            // Password rule: at least 8 characters, no whitespace, and at least one digit, one
            // lowercase and one uppercase letter. For example "Abcdefg1" passes and "abcdefg1"
            // fails for lack of an uppercase letter.
            boolean isGoodPassword = password1.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$");
            if (isGoodEmail == false) {
                Toast.makeText(register, register.getString(R.string.pasEmail), Toast.LENGTH_LONG).show();
            } else if (isGoodPassword == false) {
                Toast.makeText(register, register.getString(R.string.pasMDP), Toast.LENGTH_LONG).show();
            } else {
                submitRegistration(email, password1);
            }
        } else {
            Toast.makeText(register, register.getString(R.string.mdpIdentiques), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With an empty contract number, birth date and contract are skipped and saved as empty
     * strings, but only after the user confirms with "continue". "Cancel" does
     * nothing.
     */
    private void submitRegistration(final String email, final String password) {
        String contract = contractField.getText().toString().trim();
        String birthDate = birthDateField.getText().toString().trim();
        if (contract.isEmpty()) {
            register.showChoiceDialog(new DialogListener() {
                                         @Override
                                         public void onNegative() {
                                         }

                                         @Override
                                         public void onPositive() {
                                             saveAndSignUp(email, password, "", "");
                                         }
                                     },
                    HtmlTexts.loyaltyText,
                    HtmlTexts.continueLabel,
                    HtmlTexts.cancelLabel);

        } else {
            // Contract must be exactly 12 characters, at least one of them a digit. For example
            // "ABCDEFGHIJK1" passes and "12345" fails.
            boolean isGoodContract = contract.matches("^(?=.*[0-9]).{12}$");
            // Once a contract is given, the birth date is required and must also pass the calendar
            // check.
            boolean BadDate = isInvalidBirthDate(birthDate) || birthDate.isEmpty();

            if (!isGoodContract) {
                Toast.makeText(register, getResources().getString(R.string.mauvaisContrat), Toast.LENGTH_LONG).show();
            } else if (BadDate) {
                Toast.makeText(register, getResources().getString(R.string.mauvaiseDate), Toast.LENGTH_LONG).show();
            } else {
                saveAndSignUp(email, password, contract, birthDate);
            }
        }
    }

    private void saveAndSignUp(String email, String password, String contract, String birthDate) {
        // An empty contract and birth date are stored as empty strings, not null.
        register.settings.put("email", email);
        register.settings.put("password", password);
        register.settings.put("contrat", contract);
        register.settings.put("dateNaissance", birthDate);
        register.prefs.setUserStatic(register.settings);
        register.replaceFragments(new TermsFragment(), SignUpFragment.this);
    }

    private boolean isInvalidBirthDate(String dateToValidate) {
        String dateArray[];
        // The format is day/month/four-digit year, with an optional leading zero on day and month
        // and a year starting 19 or 20. Any other separator or layout is rejected at once.
        if (dateToValidate.matches("^(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)$")) {
            dateArray = dateToValidate.split("/");
        } else {
            return true;
        }
        // The regex allowed only digits between the slashes, so the three parts parse as ints.
        int dateInt[] = {0, 0, 0};
        int a = 0;
        while (a < 3) {
            try {
                dateInt[0] = Integer.valueOf(dateArray[0]).intValue();
                dateInt[1] = Integer.valueOf(dateArray[1]).intValue();
                dateInt[2] = Integer.valueOf(dateArray[2]).intValue();
            } catch (Exception e) {
                return true;
            }
            a++;
        }

        // Day limits by month: 31 for months 1, 3, 5, 7, 8, 10 and 12; 30 for the other months
        // except February. For example day 31 in month 4 is rejected.
        if (dateInt[1] == 1 || dateInt[1] == 3 || dateInt[1] == 5 || dateInt[1] == 7 || dateInt[1] == 8 || dateInt[1] == 10 || dateInt[1] == 12) {
            if (dateInt[0] > 31) {
                return true;
            }
        } else if (dateInt[1] == 2) {
            // February allows day 29 whenever the year divides by 4 and at most 28 otherwise.
            if (dateInt[2] % 4 == 0) {
                if (dateInt[0] > 29) {
                    return true;
                }
            } else {
                if (dateInt[0] > 28) {
                    return true;
                }
            }
        } else {
            if (dateInt[0] > 30) {
                return true;
            }
        }
        return false;
    }

}
