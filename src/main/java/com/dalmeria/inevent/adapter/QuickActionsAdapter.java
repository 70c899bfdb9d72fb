/*
 * Shows a fixed menu of quick actions, each row holding a title and an icon glyph given as string
 * resource IDs. The caller supplies the whole list through setDataList, and getType tells it which
 * action a tapped position stands for.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.ArrayList;
import java.util.List;

public class QuickActionsAdapter extends BaseAdapter {

    public enum Type { QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL }

    private List<Data> dataList = new ArrayList<>();
    private Activity activity;
    private GlobalContents globalContents;

    public QuickActionsAdapter(Activity activity) {
        this.activity = activity;
        globalContents = GlobalContents.getGlobalContents(activity);
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        // Signals that the old data is invalid rather than merely changed, so the list redraws all
        // its rows.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Data getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The ID is just the position, so it does not stay with an item if the list is reordered.
        return i;
    }

    public Type getType(int pos) { return dataList.get(pos).type; }

    /**
     * Both title and picture hold string resource IDs. The picture is shown as text in a TextView,
     * not as a drawable.
     */
    public static class Data {

        public Type type;
        public int title;
        public int picture;

        public Data (Type type, int text, int picture) {
            this.type = type;
            this.title = text;
            this.picture = picture;
        }

    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_more, null);
        }

        TextView title = (TextView) view.findViewById(R.id.moreTitle);
        TextView picture = (TextView) view.findViewById(R.id.morePicture);

        Data data = dataList.get(i);
        // setText(int) loads a string resource; a value that is not a valid string ID throws
        // Resources.NotFoundException.
        title.setText(data.title);
        picture.setText(data.picture);

        return view;
    }

}
