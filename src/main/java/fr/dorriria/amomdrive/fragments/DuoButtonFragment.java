/*
 * Shows a two-button bar whose click handlers are supplied at construction. On each resume it
 * looks up the next2 and no buttons in the host activity and attaches the two listeners to them.
 */
package fr.dorriria.amomdrive.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;

public class DuoButtonFragment extends RegisterFragment {
    private View.OnClickListener firstListener;
    private View.OnClickListener secondListener;
    private Button firstButton;
    private Button secondButton;

    @SuppressLint("ValidFragment")
    DuoButtonFragment(View.OnClickListener firstListener, View.OnClickListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.duo_button_view, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        firstButton = register.findViewById(R.id.next2);
        secondButton = register.findViewById(R.id.no);
        // Listeners are attached only when both are present; if either is null, neither button
        // gets one.
        if (null != firstListener && null != secondListener) {
            firstButton.setOnClickListener(firstListener);
            secondButton.setOnClickListener(secondListener);
        }
    }
}
