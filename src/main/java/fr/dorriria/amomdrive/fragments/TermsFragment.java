/*
 * Shows the terms text loaded from an HTML asset, in one of two modes chosen by whether arguments
 * were given. With no arguments it is a registration step: accepting records "cgv" in the stored
 * user map and moves to ChoiceFragment. Refusing warns once and then offers to close the activity.
 * With arguments, as HelpFragment sets them, it only shows the text with one button that goes
 * back.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TermsFragment extends RegisterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater,  container,savedInstanceState);
		View view = inflater.inflate(R.layout.cgv, container, false);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(getArguments() == null)
		{
			register.sectionLabel.setText(HtmlTexts.discoverTitle);
			register.carLabel.setText(HtmlTexts.appNameTitle);
		}else{
			register.carLabel.setText("");
			register.sectionLabel.setText(HtmlTexts.cguTitle);
		}

		android.view.View.OnClickListener refusClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The count lives on the host activity. The first refusal gets the plain message,
				// and later ones get the quit confirmation, even after this fragment has been
				// replaced.
				if(register.termsRefusalCount == 0)
				{
					register.showMessageDialog(HtmlTexts.termsNotAcceptedMessage, HtmlTexts.okLabel);
					register.termsRefusalCount = 1;

				}else{
					register.showConfirmDialog(new DialogListener() {

						@Override
						public void onNegative() {

						}

						@Override
						public void onPositive() {
							// Only the positive choice acts; the negative one leaves the user on
							// this screen.
							register.finish();
						}}, HtmlTexts.refusedTermsMessage, HtmlTexts.okLabel);
				}
			}
		};

		android.view.View.OnClickListener nextClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getArguments() == null)
				{
					register.settings = register.prefs.getUserStatic();
					register.settings.put("cgv", "validées");
					register.prefs.setUserStatic(register.settings);

					register.replaceFragments(new ChoiceFragment(),TermsFragment.this);
				}else{
					register.onBackPressed();
				}
			}
		};

		if(getArguments() == null)
		{
			DuoButtonFragment duo = new DuoButtonFragment(nextClickListener, refusClickListener);
			register.showButtonsFragment(duo);
		}else{
			String buttonLabel = register.getResources().getString(R.string.valider);
			SingleButtonFragment button = new SingleButtonFragment(buttonLabel, nextClickListener);
			register.showButtonsFragment(button);
		}

	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		TextView CGUText = (TextView) getView().findViewById(R.id.CGU);

		try {
			InputStream is = getActivity().getAssets().open("CGU.html");
			// available() is taken as the full file size, and a single read fills the buffer. The
			// bytes are then decoded with the platform default charset.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			CGUText.setText(Html.fromHtml(new String(buffer)));

		} catch (FileNotFoundException fnf)
		{
			// On failure the stack trace is printed, and the text view keeps whatever the layout
			// set.
			fnf.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}


	}

}
