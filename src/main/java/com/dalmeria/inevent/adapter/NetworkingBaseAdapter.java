/*
 * Keeps every loaded item in backupDataList and shows a tag-filtered subset in dataList.
 * setTagFilter rebuilds dataList from the backup and remembers the tags, so later additions are
 * filtered the same way. An empty tag list lifts the filter and shows the backup again.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NetworkingBaseAdapter<D, T extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<D, T> {

    protected List<D> backupDataList = new ArrayList<>();

    private List<Tag> activeTags;
    private Context activeContext;

    @Override
    public void setDataList(List<D> dataList) {
        super.setDataList(dataList);
        this.backupDataList = dataList;
    }

    @Override
    public void addToDataList(List<D> dataList) {
        // While a filter is active, the new items join a fresh copy of the backup and the filter
        // is re-run, so only matching items appear.
        if (activeTags != null) {
            List<D> merged = new ArrayList<>(backupDataList);
            merged.addAll(dataList);
            backupDataList = merged;
            setTagFilter(activeTags, activeContext);
            return;
        }
        super.addToDataList(dataList);
        this.backupDataList = this.dataList;
    }

    @Override
    public void addToDataList(D data) {
        if (activeTags != null) {
            addToDataList(Collections.singletonList(data));
            return;
        }
        super.addToDataList(data);
        this.backupDataList = this.dataList;
    }

    public void setTagFilter(List<Tag> filteredTags, Context context) {
        if (filteredTags.size() > 0) {
            activeTags = new ArrayList<>(filteredTags);
            activeContext = context;
            dataList = new ArrayList<>();
            for (D item : backupDataList) {
                boolean hasAnyTag = false;
                // Items that are neither Person nor PersonChat never match. Example: a backup of
                // [Ann tagged A, Bob tagged B] with filter [A] leaves dataList as [Ann].
                if (item instanceof Person) {
                    hasAnyTag = ((Person) item).hasAnyOfTags(filteredTags, context);
                }
                else if (item instanceof PersonChat) {
                    hasAnyTag = ((PersonChat) item).getPerson().hasAnyOfTags(filteredTags, context);
                }
                if (hasAnyTag) dataList.add(item);
            }
        }
        else {
            activeTags = null;
            activeContext = null;
            dataList = backupDataList;
        }
        notifyDataSetChanged();
    }

    /**
     * Empties both lists but keeps any active filter, which still applies to later additions.
     */
    public void clear() {
        backupDataList = new ArrayList<>();
        dataList = new ArrayList<>();
    }

}
