/*
 * Feeds an ExpandableListView from a SparseArray of FAQ groups, where each group has a title and a
 * list of JSON objects holding a question and an answer. Group rows show the title in a
 * CheckedTextView that is checked while the group is expanded. Child rows show the question and
 * toggle the answer on tap. Positions are used directly as SparseArray keys, so the groups must be
 * stored under keys 0 to count-1.
 */
package fr.dorriria.amomdrive.cloud;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import fr.dorriria.amomdrive.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter to display FAQ entries in an expandable list of clickable groups
 */
public class FaqListAdapter extends BaseExpandableListAdapter {
    public LayoutInflater inflater;
    private final SparseArray<FaqGroup> groups;
    public FaqListAdapter(Activity act, SparseArray<FaqGroup> groups) {
        this.groups = groups;
        inflater = act.getLayoutInflater();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    /**
     * Every id is 0 and hasStableIds returns false, so the list does not use ids to track rows.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Each row starts with its answer closed, including a recycled one.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONObject faqElement = (JSONObject) getChild(groupPosition, childPosition);
        final View finalConvertView;
        String question = "";
        String reponse = "";
        // Reuses the recycled row when one is given; otherwise inflates a new row with no parent.
        if (convertView == null) {
            finalConvertView = inflater.inflate(R.layout.listrow_details, null);
        } else {
            finalConvertView = convertView;
        }
        // A failed read keeps whatever was read before it, so a missing answer still shows the
        // question, and a missing question leaves both texts empty.
        try {
            question = faqElement.getString("question");
            reponse = faqElement.getString("reponse");
        }catch(Exception e) {}
        TextView question_textview = finalConvertView.findViewById(R.id.question);
        final TextView reponse_textview = finalConvertView.findViewById(R.id.reponse);
        question_textview.setText(question);
        reponse_textview.setText(reponse);
        reponse_textview.setVisibility(View.GONE);
        // The listener covers the whole row and is replaced on each bind, so a tap always toggles
        // the answer view of the item shown there now.
        finalConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reponse_textview.getVisibility() == View.GONE) {
                    reponse_textview.setVisibility(View.VISIBLE);
                } else {
                    reponse_textview.setVisibility(View.GONE);
                }
            }
        });

        return finalConvertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Needs the root of the listrow_group layout to be a CheckedTextView, as the casts below
        // require.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_group, null);
        }
        FaqGroup group = (FaqGroup) getGroup(groupPosition);
        ((CheckedTextView) convertView).setText(group.title);
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }
    @Override
    public boolean hasStableIds() {
        return false;
    }
    /**
     * Returning false keeps the list's own child-click callback from firing; answers open through
     * the row's click listener instead.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    /**
     * The title can be changed; children is a final list that the caller fills, each entry being
     * expected to hold "question" and "reponse" strings.
     */
    public static class FaqGroup {
        public String title;
        public final List<JSONObject> children = new ArrayList<>();
        public FaqGroup(String title) {
            this.title = title;
        }
    }
}
