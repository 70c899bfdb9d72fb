/*
 * Binds simple text-and-picture items to a RecyclerView, using the list and click listener
 * inherited from BaseRecyclerAdapter. Each bind loads the image through GlobalContents and sets
 * the label. When drawInitials is set, the item text is passed to the loader as well. Clicks on a
 * row are forwarded to the inherited listener together with the holder. An optional background
 * color is applied when holders are created.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

public class SimplePictureTextAdapter extends BaseRecyclerAdapter<SimplePictureTextAdapter.Data, SimplePictureTextAdapter.ViewHolder> {

    private final GlobalContents globalContents;
    private boolean drawInitials;
    private Context context;
    /**
     * -1 means no custom background; any other value is treated as a color resource id.
     */
    private int itemBackgroundColor = -1;

    public SimplePictureTextAdapter(Context context, boolean drawInitials) {
        globalContents = GlobalContents.getGlobalContents(context);
        this.context = context;
        this.drawInitials = drawInitials;
    }

    @Override
    public SimplePictureTextAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_picture_text_adapter, parent, false);
        // The listener is captured when the holder is built, so a holder keeps whichever listener
        // was set at that moment.
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(SimplePictureTextAdapter.ViewHolder holder, int position) {

        Data data = dataList.get(position);

        if (drawInitials)
            globalContents.getImageLoader(data.image, holder.picture, data.text);
        else
            globalContents.getImageLoader(data.image, holder.picture);

        holder.text.setText(data.text);
    }

    /**
     * Only affects holders created after this call, because the background is set in the
     * ViewHolder constructor; rows that already exist keep their old background.
     */
    public void setItemBackgroundColor(int resId) {
        itemBackgroundColor = resId;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BaseRecyclerAdapter.OnClickListener<SimplePictureTextAdapter.ViewHolder> onClickListener;

        public ImageView picture;
        public TextView text;

        public ViewHolder(View itemView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(itemView);

            itemView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            // Reads the outer adapter's current setting; ContextCompat resolves the resource id
            // into an actual color value.
            if (itemBackgroundColor != -1) {
                Drawable drawableBackground = new ColorDrawable(ContextCompat.getColor(context, itemBackgroundColor));
                itemView.setBackground(drawableBackground);
            }

            picture = (ImageView) itemView.findViewById(R.id.picture);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener was provided.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }
    }

    public static class Data {
        public String text;
        public String image;

        public Data(String text, String image) {
            this.text = text;
            this.image = image;
        }
    }
}
