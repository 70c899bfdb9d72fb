package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;

import java.util.List;

/**
 * The tabs listed in the Menu tab: each row shows the tab's icon glyph and its title. The list is
 * handed out by getDataSet, so items may be added to it followed by notifyDataSetChanged.
 */
public class MenuAdapter extends BaseAdapter {

    private List<Tab> dataSet;
    private Activity activity;

    public MenuAdapter(List<Tab> dataSet, Activity activity) {
        this.dataSet = dataSet;
        this.activity = activity;
    }

    public List<Tab> getDataSet() {
        return dataSet;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Tab getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_menu, parent, false);
        }

        Tab tab = dataSet.get(position);
        // Tabs made by the app (not from the company's list) may carry only a title resource.
        String title = tab.getTitleLocalized();
        if (title.isEmpty() && tab.titleResId != -1) {
            title = activity.getString(tab.titleResId);
        }
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.icon)).setText(Tab.Type.findIconFontByTypeTab(tab.ref));

        return view;
    }
}
