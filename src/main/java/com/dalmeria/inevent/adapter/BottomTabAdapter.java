/*
 * Backs a bottom tab bar with one view per Data entry, each a Tab.Type with a label and an icon
 * string resource. The public selected field marks the active tab. getView paints that tab's label
 * and icon in the active color and all others in the regular text color, and setSelected changes
 * the choice and redraws.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;

import java.util.ArrayList;
import java.util.List;

public class BottomTabAdapter extends BaseAdapter {

    private Activity activity;
    private GlobalContents globalContents;
    /**
     * Compared with == against each row's type in getView; while it is null, no tab is
     * highlighted.
     */
    public Tab.Type selected = null;

    private List<Data> dataList;

    public BottomTabAdapter(Activity activity) {

        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
        dataList = new ArrayList<>();
    }

    public void setDataList(List<Data> dataList) {

        this.dataList = dataList;
        // This invalidates rather than changes, so attached views drop the old data. selected is
        // kept even if the new list lacks that type.
        notifyDataSetInvalidated();
    }

    public void addToDataList(Data data) {

        dataList.add(data);
        notifyDataSetChanged();

        // Only this method picks a default; setDataList leaves selected untouched.
        if (selected == null) { // sets the first value as default

            selected = data.type;
        }
    }

    public void setSelected(Tab.Type selected) {

        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    @Override
    public Data getItem(int position) {

        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    public Tab.Type getType(int pos) {

        return dataList.get(pos).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            // Inflated with no parent, so the root's layout params from XML are not applied.
            // Reusing convertView skips only this step; the lookups below still run on every call.
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_bottom_tab, null);
        }

        TextView tabText = (TextView)convertView.findViewById(R.id.tabText);
        TextView tabIcon = (TextView)convertView.findViewById(R.id.tabIcon);

        Data data = dataList.get(position);

        tabText.setText(data.text);
        // icon is a string resource id, shown as a glyph in a TextView.
        tabIcon.setText(data.icon);

        if (data.type == selected) {

            tabText.setTextColor(activity.getResources().getColor(R.color.activeItemBottomBar));
            tabIcon.setTextColor(activity.getResources().getColor(R.color.activeItemBottomBar));
        }
        else {

            tabText.setTextColor(activity.getResources().getColor(R.color.textRegular));
            tabIcon.setTextColor(activity.getResources().getColor(R.color.textRegular));
        }



        return convertView;
    }

    public static class Data {

        public Tab.Type type;
        public String text;
        public int icon;

        public Data(Tab.Type type, String text, int icon) {

            this.type = type;
            this.text = text;
            this.icon = icon;
        }
    }
}
