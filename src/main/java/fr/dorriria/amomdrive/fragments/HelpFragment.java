/*
 * Lists four fixed help entries and opens the matching screen when one is tapped. FAQ, terms and
 * legal notices open inside the app, and the privacy policy opens through an ACTION_VIEW intent.
 */
package fr.dorriria.amomdrive.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class HelpFragment extends RegisterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater,  container,savedInstanceState);
		View view = inflater.inflate(R.layout.aide, container, false);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		register.carLabel.setText("");
		register.sectionLabel.setText(HtmlTexts.helpTitle);
		register.showButtonsFragment(new BlankFragment());
		ListView listView = (ListView) register.findViewById(R.id.list);

		// The order here fixes the click positions handled below. Adding or moving a label
		// requires changing the matching index check.
		String[] values = new String[] {"FAQs", "Conditions g\u00e9n\u00e9rales d'utilisation", "Mentions L\u00e9gales", "Politique de confidentialit\u00e9"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(register, android.R.layout.simple_list_item_1, android.R.id.text1, values);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng)
			{
				if (myItemInt == 0)
				{
					register.replaceFragments(new FaqFragment(),HelpFragment.this);
				}

				if (myItemInt == 1)
				{
					// The "menu" argument makes TermsFragment's arguments non-null. That switches
					// it to its help mode, with a single button that goes back instead of the
					// accept and refuse pair.
					Bundle bundle = new Bundle();
					bundle.putString("menu", "aide");
					Fragment cgv = new TermsFragment();
					cgv.setArguments(bundle);
					register.replaceFragments(cgv,HelpFragment.this);
				}
				if (myItemInt == 2)
				{
					register.replaceFragments(new LegalFragment(),HelpFragment.this);
				}
				if (myItemInt == 3)
				{
					// The address comes from the privacyPolicyAdress string resource.
					// startActivity throws ActivityNotFoundException if no app can view it.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicyAdress)));
					startActivity(browserIntent);
				}
			}
		});


	}


}
