/*
 * Information screen in the register flow. Each resume sets the header, fills three text views
 * with hint messages, and installs a next button that replaces this screen with ScoreCoFragment.
 * No arguments are passed, so ScoreCoFragment opens in its sign-up mode and its save runs the
 * sign-up call.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class SyncInfoFragment extends RegisterFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.passynchro, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        register.sectionLabel.setText(HtmlTexts.appNameTitle);
        register.carLabel.setText(HtmlTexts.scorAutoLogo);

        TextView text1 = (TextView) register.findViewById(R.id.text1);
        TextView text2 = (TextView) register.findViewById(R.id.text2);
        TextView text3 = (TextView) register.findViewById(R.id.text3);

        text1.setText(HtmlTexts.noPastilleMessage);
        text2.setText(HtmlTexts.recordTripHint);
        text3.setText(HtmlTexts.subscribeHint);

        // The listener is built again on each resume; the button fragment gets only this listener
        // and no label text.
        final View.OnClickListener OnNext = new View.OnClickListener() {

            public void onClick(View view) {
                register.replaceFragments(new ScoreCoFragment(), SyncInfoFragment.this);
            }
        };
        SingleButtonFragment nextButton = new SingleButtonFragment(OnNext);
        register.showButtonsFragment(nextButton);

    }

}
