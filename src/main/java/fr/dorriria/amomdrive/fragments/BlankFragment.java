/*
 * Inflates the whitefragment layout as a plain RegisterFragment screen; it adds no behaviour of
 * its own beyond supplying that view.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;

public class BlankFragment extends RegisterFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whitefragment, container, false);
    }

}
