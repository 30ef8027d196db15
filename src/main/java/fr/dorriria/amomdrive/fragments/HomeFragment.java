/*
 * Shows the start screen with sign-up and sign-in buttons. Sign-up swaps in SignUpFragment through
 * register.replaceFragments, while sign-in opens the SignIn activity.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SignIn;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class HomeFragment extends RegisterFragment {

    private Button  signUpButton;

    private Button  signInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // The bottom button area is cleared while the view is being created, before this
        // fragment's layout is returned.
        register.showButtonsFragment(new BlankFragment());
        return inflater.inflate(R.layout.connlog, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Header labels and listeners are set again on each resume because the host activity's
        // labels are also changed by the other fragments.
        register.sectionLabel.setText(HtmlTexts.discoverTitle);
        register.carLabel.setText(HtmlTexts.appNameTitle);
        signInButton = (Button) register.findViewById(R.id.signIn);
        signUpButton = (Button) register.findViewById(R.id.signUp);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignUpFragment signUpFragment = new SignUpFragment();
                // Passing this fragment lets replaceFragments put the sign-up screen in its place.
                register.replaceFragments(signUpFragment, HomeFragment.this);
            }
        });
        signInButton = (Button) register.findViewById(R.id.signIn);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register.openActivity(SignIn.class);
            }
        });
    }
}
