/*
 * Lists gamification tasks as numbered cards, each with a points tag and, for a signed-in user who
 * is not staff, a status tag. A confirmed task gets the disabled foreground and a disabled-colour
 * number. Tapping a card first reports the holder to the listener and then moves the single
 * selection. Moving the selection rebinds the old and new rows, so bind's comparison against
 * selectedPosition marks at most one row as selected.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class GamingTaskAdapter extends BaseRecyclerAdapter<GamingTaskAdapter.Data, GamingTaskAdapter.ViewHolder> {

    /**
     * -1 means no row is selected; it is compared with each bound position.
     */
    private int selectedPosition = -1;
    private OnClickListener onClickListener;
    /**
     * Read in bind to get the signed-in user; bind treats a null here the same as having no
     * signed-in user.
     */
    private GlobalContents globalContents;

    public GamingTaskAdapter(OnClickListener onClickListener, Activity toolbarActivity) {
        this.onClickListener = onClickListener;
        this.globalContents = GlobalContents.getGlobalContents(toolbarActivity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gaming_task_items, parent, false);
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        // Stores the bound Data on the holder so a click handler can reach the task through it.
        holder.data = data;
        // Sets or clears the selected state on every bind, so a recycled view does not keep the
        // selection of the row it showed before.
        holder.itemView.setSelected(selectedPosition == position);
        holder.text.setText(data.gamificationTask.getName());

        if(holder.itemView.getContext() != null) {
            // From Lollipop on, the foreground goes on the inner FrameLayout; on older versions it
            // goes on the CardView. Either way, confirmed tasks get the disabled drawable and all
            // other tasks get the selected-item drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.innerLayout.setForeground(ContextCompat.getDrawable(holder.itemView.getContext(), data.gamificationTask.isConfirmed() ? R.drawable.white_card_disabled_item : R.drawable.white_card_selected_item));
            } else {
                holder.card.setForeground(ContextCompat.getDrawable(holder.itemView.getContext(), data.gamificationTask.isConfirmed() ? R.drawable.white_card_disabled_item : R.drawable.white_card_selected_item));
            }
        }

        // The number and status text are built from the ordering view's context, and that context
        // is also passed to isStaff.
        Context context = holder.ordering.getContext();
        if (context != null) {
            holder.ordering.setTextColor(ContextCompat.getColor(context, data.gamificationTask.isConfirmed() ? R.color.textDisabled : R.color.actionBarBackground));
            // Numbers are one-based: position 0 shows "1".
            holder.ordering.setText(String.valueOf(position + 1));
        }
        // Fills pointsTag with the star glyph and the task's point value.
        GamingActivity.createTag(holder.pointsTag, R.string.md_star, String.valueOf(data.gamificationTask.getPoints()));

        Person authenticatedUser = globalContents != null ? globalContents.getAuthenticatedUser() : null;
        if(authenticatedUser != null) {

            // Staff users get no status tag at all.
            if (authenticatedUser.isStaff(context)) {
                holder.statusTag.setVisibility(View.GONE);
            } else if(context != null) {
                // The checks run in order, so a task that is both confirmed and done shows
                // "completed". A task that is done but not confirmed shows "sent", and any other
                // task shows "pending". The last two pass -1 instead of an icon resource.
                if (data.gamificationTask.isConfirmed())
                    GamingActivity.createTag(holder.statusTag, R.string.md_check, context.getString(R.string.completed));
                else if (data.gamificationTask.isDone())
                    GamingActivity.createTag(holder.statusTag, -1, context.getString(R.string.sent));
                else
                    GamingActivity.createTag(holder.statusTag, -1, context.getString(R.string.pending));
            }
        } else {
            holder.statusTag.setVisibility(View.GONE);
        }

    }

    /**
     * Rebinds the previously selected row, then the new one. For example, if row 2 is selected and
     * row 5 is tapped, rows 2 and 5 rebind, and only row 5 then matches selectedPosition.
     */
    private void selectPosition(int position){
        notifyItemChanged( selectedPosition );
        selectedPosition = position;
        notifyItemChanged( selectedPosition );
    }

    public static class Data {

        public GamificationTask gamificationTask;

        public Data(GamificationTask gamificationTask) {
            this.gamificationTask = gamificationTask;
        }
    }

    /**
     * An inner (non-static) class so that onClick can call the adapter's private selectPosition.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public Data data;
        private OnClickListener<ViewHolder> onClickListener;
        public TextView text;
        public TextView ordering;
        public LinearLayout pointsTag;
        public LinearLayout statusTag;
        public CardView card;
        public FrameLayout innerLayout;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);
            rootView.setOnClickListener(this);

            this.onClickListener = onClickListener;
            this.text = (TextView) rootView.findViewById(R.id.text);
            this.ordering = (TextView) rootView.findViewById(R.id.ordering);
            this.pointsTag = (LinearLayout) rootView.findViewById(R.id.pointsTag);
            this.statusTag = (LinearLayout) rootView.findViewById(R.id.statusTag);
            this.card = (CardView) rootView.findViewById(R.id.card);
            this.innerLayout = (FrameLayout) rootView.findViewById(R.id.innerLayout);
        }

        @Override
        public void onClick(View v) {
            // The listener runs before the selection moves. getLayoutPosition is the position as
            // currently laid out on screen.
            onClickListener.onItemClick(v, this);
            selectPosition(getLayoutPosition());
        }
    }
}
