/*
 * Shows the account screen. On each resume it fills in the email from register.settings and the
 * contract number from register.contract, then wires two buttons that swap in other fragments
 * through register.replaceFragments. The password button passes the email to ResetPasswordFragment
 * as an argument, which puts that fragment in password-reset mode. The contract button opens
 * ContractFragment. It also sets the shared header labels and clears the bottom button area with a
 * BlankFragment.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class AccountFragment extends RegisterFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.moncompte, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The email is final so the password button's listener below can pass it on as the "email"
        // argument.
        final String email = register.settings.get("email");
        TextView emailView = (TextView) register.findViewById(R.id.emailcompte);
        TextView numMapa = (TextView) register.findViewById(R.id.mapaDrive);
        emailView.setText(email);

        String contract = register.contract.get("contrat");

        // A missing or empty contract shows the noRenseigne string; otherwise the number gets a
        // "MUA " prefix, so "123456789012" shows as "MUA 123456789012".
        if (contract == null || contract.isEmpty()) {
            numMapa.setText(register.getResources().getString(R.string.noRenseigne));
        }
        else {
            numMapa.setText("MUA " + contract);
        }

        Button btnModPass = register.findViewById(R.id.btnModPass);
        Button btnContrat = register.findViewById(R.id.btnContrat);
        btnModPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fr = new ResetPasswordFragment();
                Bundle args = new Bundle();
                args.putString("email", email);
                fr.setArguments(args);
                register.replaceFragments(fr, AccountFragment.this);
            }
        });

        btnContrat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register.replaceFragments(new ContractFragment(), AccountFragment.this);
            }
        });
        register.sectionLabel.setText(HtmlTexts.myAccountTitle);
        register.carLabel.setText(HtmlTexts.appNameTitle);
        register.showButtonsFragment(new BlankFragment());
    }

}
