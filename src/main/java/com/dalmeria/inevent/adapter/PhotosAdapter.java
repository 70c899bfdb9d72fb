package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.inevent.FullScreenPhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;

/**
 * Adapter for the photos RecyclerView.
 */
public class PhotosAdapter extends BaseRecyclerAdapter<Photo, PhotosAdapter.ViewHolder> {
    private GlobalContents globalContents;
    private OnClickListener<ViewHolder> outerOnClickListener;

    private Activity activity;

    public PhotosAdapter(Activity activity) {
        this.activity = activity;
        globalContents = GlobalContents.getGlobalContents(activity);
    }

    /**
     * Creates the ViewHolder for each item.
     *
     * @param parent RecyclerView
     * @param viewType Important if there are multiple types of views in the adapter
     * @return ViewHolder
     */
    @Override
    public PhotosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photos, parent, false);
        return(new PhotosAdapter.ViewHolder(view, onClickListener));
    }

    /**
     * Binds each item to the ViewHolder.
     *
     * @param holder ViewHolder
     * @param position Position of the item in the dataList
     */
    @Override
    public void onBindViewHolder(PhotosAdapter.ViewHolder holder, final int position) {
        holder.currentPosition = position;

        // Getting the Photos
        final Photo photo = dataList.get(position);

        holder.imageView.setImageResource(R.drawable.event_cover);
        globalContents.getImageLoader(photo.getUrl(), holder.imageView);
    }

    /**
     * ViewHolder for the PhotosAdapter
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int currentPosition;
        OnClickListener<ViewHolder> onClickListener;

        ImageView imageView;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.onClickListener = onClickListener;

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(PhotosAdapter.this.activity, FullScreenPhotoActivity.class);
            i.putExtra("position", currentPosition);
            PhotosAdapter.this.activity.startActivity(i);
        }
    }
}
