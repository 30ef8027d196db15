/*
 * Shows the legal notices. onViewCreated renders the bundled MentionsLegales.html asset as styled
 * text. onResume sets the header and a single valider button that acts like the back key.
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
import fr.dorriria.amomdrive.cloud.HtmlTexts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LegalFragment extends RegisterFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.mentionslegales, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        register.carLabel.setText("");
        register.sectionLabel.setText(HtmlTexts.legalNoticesTitle);

        // Begin listening for app button presses

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves through the activity's back handling rather than opening a specific
                // screen.
                register.onBackPressed();
            }
        };

        String valider = register.getResources().getString(R.string.valider);

        SingleButtonFragment button = new SingleButtonFragment(valider, listener);
        register.showButtonsFragment(button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textmention = (TextView) getView().findViewById(R.id.textmentions);
        try {
            // The whole asset is read into one buffer sized by available(), then decoded with the
            // platform default charset before Html.fromHtml renders it.
            InputStream inputStream = getActivity().getAssets().open("MentionsLegales.html");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            textmention.setText(Html.fromHtml(new String(buffer)));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
