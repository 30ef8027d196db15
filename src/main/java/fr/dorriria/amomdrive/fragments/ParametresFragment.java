/*
 * Settings screen hosted by the register activity. Each resume titles the header, clears the
 * bottom button area and shows the stored data-consent flag in the checkbox. It also wires two
 * buttons that open ScoreCoFragment or ReglesFragment in place of this screen. Both targets get
 * the same non-null arguments bundle, which ScoreCoFragment treats as "opened from settings"
 * rather than as part of the sign-up flow.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class ParametresFragment extends RegisterFragment {
    CheckBox rgpdCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.parametres, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Swaps in BlankFragment as the bottom area, so this screen shows no single action button.
        register.showButtonsFragment(new BlankFragment());
        register.sectionLabel.setText(HtmlTexts.settingsTitle);
        register.carLabel.setText(HtmlTexts.appNameTitle);

        // Views are looked up on the host activity, not on this fragment's own view, and again on
        // every resume.
        Button ScoreCoButton = (Button) register.findViewById(R.id.ac);
		Button Regles = (Button) register.findViewById(R.id.arbre3);
		rgpdCheckBox = (CheckBox) register.findViewById(R.id.rgpdOk);

		// The checkbox only mirrors the stored acknowledgement; nothing in this class writes a
		// change back to prefs.
		rgpdCheckBox.setChecked(register.prefs.isDonneesAck());
		// ScoreCoFragment only tests whether arguments exist, so the key and value do not matter
		// there. The one final bundle is captured by both click listeners.
		final Bundle args = new Bundle();
		args.putString("paramètres", "paramètres");
		
		ScoreCoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Fragment scoreco = new ScoreCoFragment();
					scoreco.setArguments(args);
                // Passing this fragment lets the host swap it out for the new screen.
                register.replaceFragments(scoreco, ParametresFragment.this);
			}
		});

		Regles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Fragment regles = new ReglesFragment();
					regles.setArguments(args);
                register.replaceFragments(regles, ParametresFragment.this);
			}
		});
	}
}
