package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.view.RoundedProgressBar;

/**
 * Adapter for the people ranking RecyclerView. <code>JsonResponse</code> is used as the data
 * type of each item.
 */
public class PeopleRankingAdapter extends BaseRecyclerAdapter<JsonResponse, PeopleRankingAdapter.ViewHolder> {

    private final GlobalContents globalContents;

    public PeopleRankingAdapter(Context context) {
        globalContents = GlobalContents.getGlobalContents(context);
    }

    /**
     * Creates the ViewHolder for each item.
     *
     * @param parent RecyclerView
     * @param viewType Important if there are multiple types of views in the adapter
     * @return ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_people_ranking, parent, false);

        return(new ViewHolder(convertView, onClickListener));
    }

    /**
     * Binds each item to the ViewHolder.
     *
     * @param viewHolder ViewHolder
     * @param position Position of the item in the dataList
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        JsonResponse data = dataList.get(position);
        viewHolder.data = data;

        // Loading the person's picture
        globalContents.getImageLoader(
                data.self.get("image").getAsString(),
                viewHolder.personPicture,
                data.self.get("name").getAsString());

        int percentage = (int)(data.self.get("engagement").getAsFloat() * 100);

        viewHolder.personName.setText(data.self.get("name").getAsString());
        viewHolder.percentage.setText(percentage + "%");
        viewHolder.progressBar.setPercent(data.self.get("engagement").getAsFloat());
    }

    /**
     * ViewHolder for the PeopleRankingAdapter
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public JsonResponse data;
        public View view;

        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public ImageView personPicture;
        public TextView personName;
        public RoundedProgressBar progressBar;
        public TextView percentage;

        public ViewHolder(View itemView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.view = itemView;
            this.onClickListener = onClickListener;

            personPicture = (ImageView) itemView.findViewById(R.id.personPicture);
            personName = (TextView) itemView.findViewById(R.id.name);
            progressBar = (RoundedProgressBar) itemView.findViewById(R.id.progressBar);
            percentage = (TextView) itemView.findViewById(R.id.percentage);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }

        public Context getContext() {
            return view.getContext();
        }
    }
}
