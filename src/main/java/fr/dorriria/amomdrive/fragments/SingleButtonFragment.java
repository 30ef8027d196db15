/*
 * Shows one bottom button whose click listener and optional label are supplied at construction,
 * attaching both to the register_register_btn view on each resume.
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

@SuppressLint("ValidFragment")
public class SingleButtonFragment extends RegisterFragment {
    private View.OnClickListener listener;
    private Button button;
    /**
     * An empty label, the default from the one-argument constructor, keeps the text the layout
     * gives the button.
     */
    private String buttonText = "";

    @SuppressLint("ValidFragment")
    public SingleButtonFragment(View.OnClickListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ValidFragment")
    public SingleButtonFragment(String buttonText, View.OnClickListener listener) {
        this.listener = listener;
        this.buttonText = buttonText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.mono_button_view, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        button = register.findViewById(R.id.register_register_btn);
        // The listener is attached again on every resume because the button is looked up again in
        // the host activity each time.
        button.setOnClickListener(listener);
        if (!buttonText.isEmpty()) button.setText(buttonText);
    }
}
