package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<I, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected List<I> dataList = new ArrayList<>();
    protected OnClickListener<T> onClickListener;

    public void addToDataList(I data) {

        synchronized (syncLock) {
            dataList.add(data);
            if (originalValues != null) {
                originalValues.add(data);
            }
        }
        notifyDataSetChanged();
    }

    public void removeFromDataList(I data) {
        // The position has to be read before removing. If data is absent, pos is -1 and
        // notifyItemRemoved is still called with it.
        int pos = dataList.indexOf(data);

        synchronized (syncLock) {
            dataList.remove(data);
        }
        notifyItemRemoved(pos);
    }


    public void addToDataList(List<I> data) {

        appendToDataList(data);
        notifyDataSetChanged();
    }

    /**
     * Builds a new list instead of adding in place, so a list the caller passed to setDataList is
     * left untouched. It does not notify; addToDataList does.
     */
    public void appendToDataList(List<I> data) {

        synchronized (syncLock) {
            List<I> newDataList = new ArrayList<>();
            newDataList.addAll(dataList);
            newDataList.addAll(data);
            dataList = newDataList;
            if (originalValues != null) {
                originalValues.addAll(data);
            }
        }
    }

    public void setDataList(List<I> list) {

        synchronized (syncLock) {
            dataList = list == null ? new ArrayList<I>() : list;
            originalValues = null;
        }
        notifyDataSetChanged();
    }

    public List<I> getDataList() {
        return dataList;
    }

    @Override
    public int getItemCount() {

        return dataList == null ? 0 : dataList.size();
    }

    public I getItem(int pos) {

        return dataList.get(pos);
    }



    private BaseRecyclerAdapter<I, T>.AdapterFilter filter;
    /**
     * It is reset by setDataList and extended when data is appended, so the filter always works on
     * the current data.
     */
    private List<I> originalValues; // unfiltered copy of the data, taken on the first filtering
    private final Object syncLock = new Object();

    public Filter getFilter() {
        if (filter == null) {
            filter = new AdapterFilter();
        }
        return filter;
    }

    /**
     * <p>An array filter constrains the content of the adapter Strings to only
     * those which start with a given prefix. If the whole adapter String or
     * any of its space-separated words starts with the prefix, the
     * adapter String is kept, otherwise it is removed from the adapter.</p>
     *
     * <p>Recall that an adapter filter is used to improve search and selection
     * in widgets offering completion and selection facilities such as
     * {@link android.widget.AutoCompleteTextView} for instance.</p>
     */
    private class AdapterFilter extends Filter {

        /**
         * Runs on the Filter's worker thread. It only reads snapshots copied under syncLock, and
         * dataList is swapped on the UI thread in publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            final List<I> source;
            synchronized (syncLock) {
                if (originalValues == null) {
                    originalValues = new ArrayList<I>(dataList); // copy the current data to the original values list
                }
                source = originalValues;
            }

            if (prefix == null || prefix.length() == 0) {

                ArrayList<I> list; // no prefix: all original values
                synchronized (syncLock) {
                    list = new ArrayList<I>(source);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<I> values;
                synchronized (syncLock) {
                    values = new ArrayList<I>(source);
                }

                final int count = values.size();
                final ArrayList<I> newValues = new ArrayList<I>();

                for (int i = 0; i < count; i++) {
                    final I value = values.get(i);
                    // Matching uses each item's toString(), so item types need a meaningful
                    // toString. The lower-cased prefix is matched case-insensitively. For example,
                    // "ann lee" matches the prefix "le" through its second word.
                    final String valueText = value.toString().toLowerCase();

                    if (valueText.startsWith(prefixString)) { // First match against the whole, non-splitted value
                        newValues.add(value);
                    } else { // then match against each word
                        final String[] words = valueText.split(" ");

                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // This replaces the list, so indices and positions seen before the filter ran no
            // longer apply.
            dataList = ((List<I>) results.values); // the data list is now the filtered list
            notifyDataSetChanged(); // inform the adapter of what has happened to the data
        }
    }

    public void setOnClickListener(OnClickListener<T> onClickListener) {

        this.onClickListener = onClickListener;
    }

    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onItemClick(View v, T viewHolder);
    }
}
