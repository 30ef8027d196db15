/*
 * Builds the FAQ screen from the bundled FAQL.json asset. onResume sets the header, clears the
 * button area and parses the asset. loadTopics then turns it into one FaqListAdapter.FaqGroup per
 * topic, and the groups are handed to an expandable list.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.AppConfig;
import fr.dorriria.amomdrive.cloud.FaqListAdapter;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqFragment extends RegisterFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        return inflater.inflate(R.layout.faq, parent, false);
    }

    /**
     * Expects {"FAQ": [{"topic": name, "questions": [objects]}]}. Each question object is added
     * unchanged as a child of its topic's group, and each group is keyed by its position in the
     * array.
     */
    private void loadTopics(JSONObject json, SparseArray<FaqListAdapter.FaqGroup> groups) {
        try {
            JSONArray topics = json.getJSONArray("FAQ");
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = (JSONObject) topics.get(i);
                String topicName = topic.getString("topic");

                FaqListAdapter.FaqGroup group = new FaqListAdapter.FaqGroup(topicName);

                JSONArray questions = (JSONArray) topic.get("questions");

                for (int j = 0; j < questions.length(); j++) {
                    JSONObject question = (JSONObject) questions.get(j);
                    group.children.add(question);
                }

               groups.append(i,group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        register.sectionLabel.setText(HtmlTexts.faqTitle);
        register.carLabel.setText("");
        register.showButtonsFragment(new BlankFragment());

        // Any failure reading or parsing the asset leaves the list without an adapter, so the
        // screen shows no questions.
        try {
            JSONObject faq = new JSONObject(AppConfig.readAsset(register, "FAQL.json"));
            SparseArray<FaqListAdapter.FaqGroup> groups = new SparseArray<>();
            loadTopics(faq, groups);
            ExpandableListView listView = register.findViewById(R.id.listView);
            FaqListAdapter adapter = new FaqListAdapter(register, groups);
            listView.setAdapter(adapter);
        } catch (Exception ex) { }
    }
}
