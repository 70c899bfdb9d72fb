/*
 * Renders a comment list in a RecyclerView where each row wraps either a FeedComment or a View
 * supplied by the caller. A header View given through setFirstView is placed at index 0 when
 * setDataList runs. For that row, onBindViewHolder shows the header in the row's FrameLayout
 * instead of the comment layout. Comment rows fill name, text and picture, and copy the adapter's
 * OnClickListener into the holder. The holder's touch and click handlers then call that listener
 * with the comment bound at the moment the event fires.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.ArrayList;
import java.util.List;

public class FeedCommentAdapter extends BaseRecyclerAdapter<FeedCommentAdapter.Data, FeedCommentAdapter.ViewHolder>
{
    private OnClickListener adapterClickListener;
    private GlobalContents globalContents;
    /**
     * Header row kept by the adapter; it only reaches the list on the next setDataList call, so
     * setFirstView has to be called before setDataList.
     */
    private Data firstView;

    public FeedCommentAdapter(Context context)
    {
        globalContents = GlobalContents.getGlobalContents(context);
    }

    public void setFirstView(Data view)
    {
        this.firstView = view;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_comment, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // Only position 0 is checked for a custom view; every other position is bound as a comment
        // and reads its feedComment.
        if(position == 0 && dataList.get(position).customView != null)
        {
            View child = dataList.get(position).customView;
            // Android lets a View have only one parent, and addView throws if the child is still
            // attached. A header shown earlier in another recycled holder is therefore detached
            // before it is moved here.
            ViewGroup parent = (ViewGroup)child.getParent();

            if(parent != null)
                parent.removeView(child);

            viewHolder.customView.setVisibility(View.VISIBLE);
            viewHolder.commentLayout.setVisibility(View.GONE);
            // Clearing first keeps the frame to a single child when this holder displayed the
            // header before.
            viewHolder.customView.removeAllViews();
            viewHolder.customView.addView(child);
        }
        else
        {
            viewHolder.customView.setVisibility(View.GONE);
            viewHolder.commentLayout.setVisibility(View.VISIBLE);
            // The holder reads clickListener only when an event fires, so each bind refreshes it
            // to the adapter's current listener.
            viewHolder.clickListener = adapterClickListener;

            FeedComment feedComment = dataList.get(position).feedComment;

            viewHolder.feedComment = feedComment;
            viewHolder.commentPersonName.setText(feedComment.getName());
            viewHolder.commentText.setText(feedComment.getText());
            // The name is passed along with the URL and the target view to the shared
            // GlobalContents image loader.
            globalContents.getImageLoader(feedComment.getImage(), viewHolder.personImage, feedComment.getName());
        }
    }

    @Override
    public void setDataList(List<Data> dataList)
    {
        // Inserts into the caller's own list, so the list passed in grows by one; for example,
        // three comments become four rows with the header at index 0.
        if(firstView != null)
            dataList.add(0, firstView);

        super.setDataList(dataList);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView commentPersonName;
        public TextView commentText;
        public ImageView personImage;
        public Context context;
        public FeedComment feedComment;
        public TextView options;
        public OnClickListener clickListener;
        public FrameLayout customView;
        public View commentLayout;

        public ViewHolder(View itemView)
        {
            super(itemView);

            commentPersonName = (TextView)itemView.findViewById(R.id.commentMemberName);
            commentText = (TextView)itemView.findViewById(R.id.commentText);
            personImage = (ImageView)itemView.findViewById(R.id.image);
            options = (TextView)itemView.findViewById(R.id.options);
            customView = (FrameLayout)itemView.findViewById(R.id.customView);
            commentLayout = itemView.findViewById(R.id.commentLayout);

            // Acts on ACTION_UP and returns false, so the touch is not consumed and the view's
            // default touch handling still runs.
            options.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                        clickListener.onOptionsClick(feedComment, options);

                    return false;
                }
            });

            commentPersonName.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                        clickListener.onPersonClick(feedComment);

                    return false;
                }
            });

            // A plain click on the picture reports the comment currently bound to this holder.
            personImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clickListener.onPersonPictureClick(feedComment);
                }
            });

            context = itemView.getContext();
        }

        public Context getContext()
        {
            return context;
        }
    }

    public static class Data
    {
        public FeedComment feedComment;
        public View customView;

        public Data(View customView)
        {
            this.customView = customView;
        }

        public Data(FeedComment feedComment)
        {
            this.feedComment = feedComment;
        }

        /**
         * Wraps each comment in a Data in the same order; an empty input gives an empty list.
         */
        public static List<Data> makeList(List<FeedComment> feedComments)
        {
            List<Data> datas = new ArrayList<Data>();

            for(FeedComment feedComment : feedComments)
                datas.add(new Data(feedComment));

            return datas;
        }
    }

    public void setAdapterClickListener(OnClickListener adapterClickListener)
    {
        this.adapterClickListener = adapterClickListener;
    }

    /**
     * Callbacks reported by comment rows; onOptionsClick also receives the options TextView that
     * was tapped.
     */
    public interface OnClickListener
    {
        public void onPersonClick(FeedComment feedComment);
        public void onOptionsClick(FeedComment feedComment, View view);
        public void onPersonPictureClick(FeedComment feedComment);
    }
}
