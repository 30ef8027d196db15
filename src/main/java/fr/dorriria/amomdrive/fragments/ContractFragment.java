/*
 * Lets the user enter a contract number and birth date, or view them once validated. onResume
 * prefills both fields from register.contract and reads its "valide" flag into valid. When valid,
 * the fields are locked and the single button just opens MainActivity. Otherwise the button runs
 * validateAndSave, which either asks to continue without a contract or checks both fields, then
 * calls saveContract to write them to register.contract, register.settings and prefs.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.EventEditText;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class ContractFragment extends RegisterFragment {

    /**
     * Set only in onResume from the stored "valide" value, where "1" in any case means true; read
     * by the button listener and by the field locking below.
     */
    private Boolean valid = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.modify_contrat, parent, false);
    }

    @Override
    public void onResume() {

        super.onResume();
        final EventEditText contract = (EventEditText) register.findViewById(R.id.num_mapa);
        final EventEditText dob = (EventEditText) register.findViewById(R.id.dateNaissance);
        String savedContract = register.contract.get("contrat");
        String savedBirthDate = register.contract.get("dateNaissance");
        // Fields are prefilled and valid is read only when a contract entry exists; otherwise both
        // fields stay empty and valid stays false.
        if (savedContract != null) {
            contract.setText(savedContract);
            dob.setText(savedBirthDate);
            valid = register.contract.get("valide").equalsIgnoreCase("1");
        }

        // Begin listening for app button presses
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (valid) {
                    register.openActivity(MainActivity.class);
                } else {
                    String contrat = contract.getText().toString().trim();
                    validateAndSave(contrat, dob.getText().toString().trim());
                }
            }
        };
        // The same button instance is reused by the editor actions below, so hiding and reshowing
        // it keeps its label and listener.
        final SingleButtonFragment button = new SingleButtonFragment(getResources().getString(R.string.valider), listener);
        register.showButtonsFragment(button);

        // Touching either field replaces the button with a BlankFragment, and a next or back key
        // brings it back; the done action does nothing.
        EventEditText.EditorActions actions = new EventEditText.EditorActions() {
            @Override
            public void onDoneAction() {
            }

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
        contract.setActions(actions);
        dob.setActions(actions);

        // A validated contract cannot be edited: both fields lose focus and cursor and take the
        // background color, and the date hint view is hidden.
        if (valid) {
            contract.setFocusable(false);
            contract.setFocusableInTouchMode(false);
            contract.setCursorVisible(false);

            dob.setFocusable(false);
            dob.setFocusableInTouchMode(false);
            dob.setCursorVisible(false);

            contract.setBackground(getResources().getDrawable(R.color.colorBackground));
            dob.setBackground(getResources().getDrawable(R.color.colorBackground));

            TextView textView = (TextView) register.findViewById(R.id.date);
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void validateAndSave(String contrat, String dob) {
        // An empty contract number is accepted only through the dialog: continue saves an empty
        // contract and an empty date, and cancel leaves everything unchanged.
        if (contrat.isEmpty()) {
            register.showChoiceDialog(new DialogListener() {
                @Override
                public void onPositive() {
                    saveContract("", "");
                }

                @Override
                public void onNegative() {
                }
            }, HtmlTexts.loyaltyText, HtmlTexts.continueLabel, HtmlTexts.cancelLabel);
        }
        else {
            // Requires exactly 12 characters with at least one digit: "ABCDEFGHIJK1" passes, while
            // "12345678901" (11 characters) and "ABCDEFGHIJKL" fail.
            if (!contrat.matches("^(?=.*[0-9]).{12}$")) {
                String message = getResources().getString(R.string.mauvaisContrat);
                Toast.makeText(register, message, Toast.LENGTH_LONG).show();
                return;
            }

            // The birth date must be non-empty and pass isInvalidDate; each failure shows a long
            // toast and saves nothing.
            if (isInvalidDate(dob) || dob.isEmpty()) {
                String message = getResources().getString(R.string.mauvaiseDate);
                Toast.makeText(register, message, Toast.LENGTH_LONG).show();
                return;
            }

            saveContract(contrat, dob);
        }
    }
    /**
     * Writes a fresh contract record: valide is reset to "0", notif takes the current time in
     * milliseconds, and every other notification and link flag restarts at "0".
     */
    private void saveContract(String contrat, String dob) {
        register.contract.put("email", register.settings.get("email"));
        register.contract.put("contrat", contrat);
        register.contract.put("dateNaissance", dob);
        register.contract.put("valide", "0");
        register.contract.put("notif", Long.toString(System.currentTimeMillis()));
        register.contract.put("notif7JShowed", "0");
        register.contract.put("notifDeb", "0");
        register.contract.put("notifMED", "0");
        register.contract.put("notifExp", "0");
        register.contract.put("dateNaissanceNotif", "0");
        register.contract.put("linkedContrat", "0");
        register.prefs.setContrat(register.contract);

        // The contract and date are mirrored into settings so that map holds them too before it is
        // saved.
        register.settings.put("contrat", contrat);
        register.settings.put("dateNaissance", dob);
        register.prefs.setUserStatic(register.settings);

        // The contract is kept in both contract and settings; this flag is set only after both have
        // been saved.
        register.prefs.setSetContrat(true);

        // MainActivity is opened only after all three saves above have run.
        register.openActivity(MainActivity.class);
    }

    // True when the text is not a dd/mm/yyyy date or names a day the month does not have.
    private boolean isInvalidDate(String date) {

        // Accepts a day of 1-31 and a month of 1-12, each with an optional leading zero, and a
        // year from 1900 to 2099, separated by slashes; "5/3/1990" passes and "05-03-1990" fails.
        if (!date.matches("^(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)$"))
            return true;

        String[] dateToks = date.split("/");
        int[] toksInt = {0, 0, 0};

        for (int i = 0; i < 3; i++) {
            try {
                toksInt[i] = Integer.valueOf(dateToks[i]);
            } catch (Exception e) {
                return true;
            }
        }

        // Months 1, 3, 5, 7, 8, 10 and 12 allow 31 days, February allows 29 when the year divides
        // by 4 and 28 otherwise, and the rest allow 30. So 31/04/2000 and 29/02/2023 are invalid,
        // while 29/02/2024 is valid.
        if (toksInt[1] == 1 || toksInt[1] == 3 || toksInt[1] == 5 || toksInt[1] == 7 || toksInt[1] == 8 || toksInt[1] == 10 || toksInt[1] == 12) {
            if (toksInt[0] > 31)
                return true;
        }
        else if (toksInt[1] == 2) {
            if (toksInt[2] % 4 == 0) {
                if (toksInt[0] > 29)
                    return true;
            }
            else {
                if (toksInt[0] > 28)
                    return true;
            }
        }
        else {
            if (toksInt[0] > 30)
                return true;
        }

        return false;
    }
}
