package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

/**
 * Rules page shown before the pastille synchronisation; its one button moves on to SynchroFragment.
 * The arguments are passed on, so SynchroFragment knows whether it was opened from settings.
 */
public class ReglesFragment extends RegisterFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.regles, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        register.sectionLabel.setText(HtmlTexts.appNameTitle);
        register.carLabel.setText(HtmlTexts.scorAutoLogo);

        TextView info = (TextView) register.findViewById(R.id.reglesInfo);
        info.setText(HtmlTexts.pastilleInfo);

        final View.OnClickListener OnNext = new View.OnClickListener() {

            public void onClick(View view) {
                SynchroFragment s = new SynchroFragment(ReglesFragment.this);
                s.setArguments(getArguments());
                register.replaceFragments(s, ReglesFragment.this);
            }
        };
        SingleButtonFragment syncButton = new SingleButtonFragment(OnNext);
        register.showButtonsFragment(syncButton);
    }

}
