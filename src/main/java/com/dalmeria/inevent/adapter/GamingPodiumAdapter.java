/*
 * Binds a ranked list of users into podium rows. Each Data carries a name, headline, points, a
 * zero-based ordering and a picture URL. onBindViewHolder turns the ordering into a one-based
 * badge number and picks one of three styles. Ordering 0 gets the gold image icon, yellow badges
 * and white text on the action-bar colour. Orderings 1 and 2 get a filled star glyph, and any
 * other ordering gets an outlined star; both of these use blue badges and regular text on the
 * inner background. The context kept by the constructor resolves every colour, and GlobalContents
 * loads each picture.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;

public class GamingPodiumAdapter extends BaseRecyclerAdapter<GamingPodiumAdapter.Data, GamingPodiumAdapter.ViewHolder> {

    /**
     * Looked up once from the activity and used only to load each row's picture.
     */
    private GlobalContents globalContents;
    /**
     * The same activity, kept only so ContextCompat can resolve colour resources while binding.
     */
    private Context context;

    public GamingPodiumAdapter(Activity toolbarActivity) {
        this.globalContents = GlobalContents.getGlobalContents(toolbarActivity);
        this.context = toolbarActivity;
    }

    @Override
    public GamingPodiumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gaming_podium_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GamingPodiumAdapter.ViewHolder holder, int position) {
        // dataList comes from BaseRecyclerAdapter, and position indexes it directly.
        Data data = dataList.get(position);
        // Passes the picture URL, the target Picture view and the user name to GlobalContents,
        // which fills holder.picture.
        this.globalContents.getImageLoader(data.pictureUrl, holder.picture, data.userName);
        holder.txtUser.setText(data.userName);
        holder.txtHeadline.setText(data.userHeadline);
        // String.valueOf(Object) shows a null point as the text "null" instead of throwing.
        holder.txtPoints.setText(String.valueOf(data.point));
        // ordering is unboxed before the addition, so a null ordering throws here. Ordering 0
        // shows "1" and ordering 4 shows "5".
        holder.badge.setText(String.valueOf(data.ordering+1));
        // equals(0) compares the boxed value, so any Integer holding 0 matches whatever instance
        // it is.
        if (data.ordering.equals(0)) {
            holder.icon.setImageResource(R.drawable.ic_action_gold_ranking);
            // Shows the image icon and hides the glyph text, the reverse of the other two
            // branches. Because views are recycled, each branch must set both visibilities, both
            // badge backgrounds, the row background and all three text colours.
            holder.icon.setVisibility(View.VISIBLE);
            holder.txtIcon.setVisibility(View.GONE);
            holder.bg.setBackgroundResource(R.drawable.badge_yellow);
            holder.badge.setBackgroundResource(R.drawable.badge_yellow);
            // Wraps the resolved colour in a ColorDrawable because setBackground takes a Drawable
            // rather than a colour int.
            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.actionBarBackground)));
            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.txtHeadline.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        else if (data.ordering.equals(1) || data.ordering.equals(2)) {
            holder.txtIcon.setText(R.string.md_star);
            holder.icon.setVisibility(View.GONE);
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setTextColor(ContextCompat.getColor(context, R.color.actionBarBackground));
            holder.bg.setBackgroundResource(R.drawable.badge_blue);
            holder.badge.setBackgroundResource(R.drawable.badge_blue);
            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.backgroundInner)));
            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtHeadline.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
        }
        else {
            holder.txtIcon.setText(R.string.md_star_outline);
            holder.icon.setVisibility(View.GONE);
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setTextColor(ContextCompat.getColor(context, R.color.actionBarBackground));
            holder.bg.setBackgroundResource(R.drawable.badge_blue);
            holder.badge.setBackgroundResource(R.drawable.badge_blue);
            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.backgroundInner)));
            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtHeadline.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
        }

    }

    /**
     * Holds one podium row's values. The fields are public and mutable, and nothing here checks
     * them for null.
     */
    public static class Data {
        public String userName;
        public String userHeadline;
        public Long point;
        /**
         * Zero-based rank: 0 is first place, and it is shown on the badge as ordering + 1.
         */
        public Integer ordering;
        public String pictureUrl;

        public Data(String userName, String userHeadline, Long point, Integer ordering, String pictureUrl) {
            this.userName = userName;
            this.userHeadline = userHeadline;
            this.point = point;
            this.ordering = ordering;
            this.pictureUrl = pictureUrl;
        }
    }

    /**
     * Looks up each child view once, so binding does not search the row again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public Picture picture;
        public TextView txtUser;
        public TextView txtHeadline;
        public TextView txtPoints;
        public TextView badge;
        public View bg;
        public ImageView icon;
        public View parent;
        public NewTextView txtIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each cast assumes the inflated layout declares that id with a view of that type;
            // otherwise a ClassCastException is thrown when the holder is created.
            this.picture = (Picture) itemView.findViewById(R.id.picture);
            this.txtUser = (TextView) itemView.findViewById(R.id.txtUser);
            this.txtHeadline = (TextView) itemView.findViewById(R.id.txtHeadline);
            this.txtPoints = (TextView) itemView.findViewById(R.id.txtPoints);
            this.badge = (TextView) itemView.findViewById(R.id.badge);
            this.bg = itemView.findViewById(R.id.bg);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.parent = itemView.findViewById(R.id.parent);
            this.txtIcon = (NewTextView) itemView.findViewById(R.id.txtIcon);
        }
    }
}
