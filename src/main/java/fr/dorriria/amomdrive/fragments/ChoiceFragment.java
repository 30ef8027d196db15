/*
 * Shows the choice screen in the registration flow and wires its views each time it resumes. It
 * sends the user either to the sync rules screen or, after recording that they have no pastille,
 * to the sync info screen. Views are looked up through the host held in register rather than
 * through this fragment's own view.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class ChoiceFragment extends RegisterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater,  container,savedInstanceState);
		View view = inflater.inflate(R.layout.choix, container, false);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		register.sectionLabel.setText(HtmlTexts.appNameTitle);
		register.carLabel.setText(HtmlTexts.scorAutoLogo);
		Button syncButton = (Button) register.findViewById(R.id.synchro);
		Button pasPastilleButton = (Button) register.findViewById(R.id.pasPastilleBouton2);
		TextView question1 = (TextView) register.findViewById(R.id.text1);
		TextView question2 = (TextView) register.findViewById(R.id.text2);

		// One listener serves both question texts, and each opens the same pastille info dialog.
		android.view.View.OnClickListener infoClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register.showMessageDialog(HtmlTexts.pastilleInfo, HtmlTexts.okLabel);
			}
		};

		question1.setClickable(true);
		question2.setClickable(true);
		question1.setOnClickListener(infoClick);
		question2.setOnClickListener(infoClick);

		pasPastilleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reloads the whole user map first, so the other stored fields survive when
				// "pastille" is added and saved back.
				register.settings = register.prefs.getUserStatic();
				register.settings.put("pastille", "none");
				register.prefs.setUserStatic(register.settings);
				register.replaceFragments(new SyncInfoFragment(), ChoiceFragment.this);
			}
		});

		syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register.replaceFragments(new ReglesFragment(), ChoiceFragment.this);
			}
		});

		// Replaces the button area with a new BlankFragment on every resume.
		register.showButtonsFragment(new BlankFragment());
	}

}
