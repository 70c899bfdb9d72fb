/*
 * Shows one row per quiz option, giving its share of all votes as a percentage in the label and as
 * progress on a bar. setItems replaces the options and redraws the rows.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Quiz;

import java.util.ArrayList;
import java.util.List;

public class QuizResultAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;

    public List<Quiz.Option> data;

    public QuizResultAdapter(Activity activity) {
        this.activity = activity;
        // Starts empty, so getCount is 0 until setItems is called.
        data = new ArrayList<>();

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return data.size(); }

    @Override
    public Quiz.Option getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setItems(List<Quiz.Option> optionList) {
        // Keeps the caller's list object; a null list would make getCount throw.
        data = optionList;

        notifyDataSetChanged();
    }

    /**
     * Sums the counts over all options; getView calls it up to twice per row.
     */
    private int getTotalVotes() {
        int total = 0;

        for (Quiz.Option option : data) total += option.count;

        return total;
    }

    public static class ViewHolder {
        public TextView textOption;
        public ProgressBar barPercentage;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.adapter_quiz_result, null);

            holder = new ViewHolder();

            holder.textOption = (TextView) view.findViewById(R.id.textOption);
            holder.barPercentage = (ProgressBar) view.findViewById(R.id.barPercentage);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        int percentage = 0;

        // The zero check avoids dividing by zero when nobody has voted; every row then shows 0%.
        if (getTotalVotes() > 0) {
            // Integer division rounds down, so counts 1 and 2 (total 3) give 33% and 66%, and the
            // shown shares can add up to less than 100.
            percentage = (data.get(i).count*100)/getTotalVotes();
        }

        holder.textOption.setText(data.get(i).text + " (" + percentage + "%)");

        holder.barPercentage.setProgress(percentage);

        view.setTag(holder);

        return view;
    }

}
