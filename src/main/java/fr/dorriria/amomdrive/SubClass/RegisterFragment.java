package fr.dorriria.amomdrive.SubClass;

import android.content.Context;

import androidx.fragment.app.Fragment;

import fr.dorriria.amomdrive.Register;

/**
 * Base for fragments hosted by Register.
 */
public class RegisterFragment extends Fragment {
    protected Register register;

    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // register stays null when attached to any other host.
        if (pContext instanceof Register) {
            register = (Register) pContext;
        }
    }
}
