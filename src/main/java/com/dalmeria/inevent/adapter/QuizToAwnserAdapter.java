/*
 * Shows quiz answer options as a single-choice list of cards, each with its option text and, when
 * the option has an image, a photo loaded through GlobalContents. selectedPosition holds the one
 * chosen row. A tap on a card reports the holder to the supplied listener, then selectPosition
 * rebinds the old and new rows so onBindViewHolder redraws their highlight and text color. A tap
 * on the photo opens it full screen instead.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuizToAwnserAdapter extends BaseRecyclerAdapter<QuizToAwnserAdapter.Data, QuizToAwnserAdapter.ViewHolder>{

    private OnClickListener onClickListener;
    /**
     * Row index of the chosen option, or -1 before any tap, so a fresh adapter highlights nothing.
     */
    private int selectedPosition = -1;
    private GlobalContents globalContents;

    public QuizToAwnserAdapter(OnClickListener onClickListener, ToolbarActivity activity) {
        super();
        this.onClickListener = onClickListener;
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.quiz_with_images_item, parent, false);
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Data data = dataList.get(position);
        holder.data = data;
        // The selected flag is set on every bind, false included, so a recycled holder that last
        // showed the chosen row loses its highlight.
        boolean selected = selectedPosition == position;
        holder.itemView.setSelected(selected);
        // The photo view is shown only when GlobalContents exists and the option has a non-empty
        // image value, so text-only options take no image space.
        if (holder.photo != null){
            if (globalContents != null && holder.data.option != null
                    && holder.data.option.image != null
                    && !holder.data.option.image.isEmpty()) {
                holder.photo.setVisibility(View.VISIBLE);
                globalContents.getImageLoader(holder.data.option.image, holder.photo, 5.0f);
            } else {
                holder.photo.setVisibility(View.GONE);
            }
        }
        holder.text.setText(data.option.text);
        Context ctx = holder.text.getContext();
        if (ctx != null) {
            // The chosen row uses actionBarBackground and the rest use textRegular; both cases are
            // set for the same recycling reason as the selected flag.
            holder.text.setTextColor(ContextCompat.getColor(ctx, selected ? R.color.actionBarBackground : R.color.textRegular));
        }
    }

    /**
     * Rebinds the previous row first so it drops its highlight, then records and rebinds the new
     * one; choosing row 3 after row 1 redraws row 1 plain and row 3 highlighted, and tapping row 3
     * again leaves it selected.
     */
    private void selectPosition(int position){
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    public static class Data{
        public Quiz.Option option;
        public Quiz quiz;

        public Data(Quiz.Option option, Quiz quiz){
            this.option = option;
            this.quiz = quiz;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnClickListener<ViewHolder> onClickListener;
        public TextView text;
        public ImageView photo;
        public CardView card;
        public FrameLayout innerLayout;
        public Data data;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            text = (TextView) itemView.findViewById(R.id.text);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            card = (CardView) itemView.findViewById(R.id.card);
            innerLayout = (FrameLayout) itemView.findViewById(R.id.innerLayout);
            // From API 21 the selectable foreground goes on the inner FrameLayout; on older
            // versions it goes on the CardView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                innerLayout.setForeground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.selectable_card_item));
            } else {
                card.setForeground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.selectable_card_item));
            }
            // Reads data at tap time, so it opens the image of whichever option was last bound to
            // this holder, passing it as photoUrl with a display flag.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null && view.getContext() != null) {
                        Intent intent = new Intent(view.getContext(), FullScreenSinglePhotoActivity.class);
                        intent.putExtra("photoUrl", data.option.image);
                        intent.putExtra("display", true);
                        view.getContext().startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            onClickListener.onItemClick(view, this);
            selectPosition(this.getLayoutPosition());
        }
    }
}
