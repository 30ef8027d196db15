/*
 * Shows a one-page tutorial in a ViewPager with a tab indicator, and opens Register when the
 * tutorial was already seen. The pager adapter creates a PlaceholderFragment per page and gives it
 * its 1-based page number as an argument. The fragment keeps a reference to the hosting activity
 * from onAttach, so its Next button can mark the tutorial as seen and open Register.
 */
package fr.dorriria.amomdrive;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import fr.dorriria.amomdrive.SubClass.BaseActivity;

public class Tryptique extends BaseActivity {


    /**
     * This will be used at the ViewPager and
     * provide fragments for each of the
     * sections.
     */
    private SectionsPagerAdapter pagerAdapter;

    /**
     * Will show the section contents.
     */
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_tryptique);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabDots);
        // Passing true makes the tabs refresh when the adapter changes; each tab's text comes from
        // getPageTitle, which is empty here, so the tabs carry no text.
        tabLayout.setupWithViewPager(viewPager, true);

        // The pager is set up before this check; when the tutorial was seen, Register is opened on
        // top and this activity is not finished.
        if (prefs.isTutoSeen()) {
            openActivity(Register.class);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Set in onAttach only when the host is a Tryptique and otherwise stays null; the Next
         * button reads prefs and navigation through it.
         */
        Tryptique activity;

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, which the framework restores
            // when it re-creates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Tryptique) {
                this.activity = (Tryptique) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tryptique_1, container, false);

            setupNextButton(rootView);
            return rootView;
        }

        private void setupNextButton(View rootView) {
            Button nextButton = rootView.findViewById(R.id.next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the tutorial as seen before leaving, so a later start of this activity
                    // goes straight to Register.
                    activity.prefs.setTutoSeen(true);
                    activity.openActivity(Register.class);
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Logs the 1-based section number under the literal tag "TAG".
            Log.d("TAG", Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The position is 0-based and section numbers are 1-based, so page 0 gets section 1.
         */
        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * With a count of one, getItem and getPageTitle are only asked for position 0.
         */
        @Override
        public int getCount() {
            // Only one page is shown.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 2 get an empty title and any other position gets null; only position
            // 0 is ever used.
            switch (position) {
                case 0:
                case 1:
                case 2:
                    return "";
            }
            return null;
        }
    }
}
