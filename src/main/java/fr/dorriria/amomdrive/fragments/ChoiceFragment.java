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
		register.titleView.setText(HtmlTexts.amomDriveTitle);
		register.subtitleView.setText(HtmlTexts.scorAutoLogo);
		Button syncButton = (Button) register.findViewById(R.id.synchro);
		Button pasPastilleButton = (Button) register.findViewById(R.id.pasPastilleBouton2);
		TextView question1 = (TextView) register.findViewById(R.id.text1);
		TextView question2 = (TextView) register.findViewById(R.id.text2);

		android.view.View.OnClickListener infoClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register.showMessage(HtmlTexts.pastilleInfo, HtmlTexts.okLabel);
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
				register.userStatic = register.session.getUserStatic();
				register.userStatic.put("pastille", "none");
				register.session.setUserStatic(register.userStatic);
				register.replaceFragment(new SyncInfoFragment(), ChoiceFragment.this);
			}
		});

		syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register.replaceFragment(new ReglesFragment(), ChoiceFragment.this);
			}
		});

		register.setBottomFragment(new HomeFragment2());
	}

}
