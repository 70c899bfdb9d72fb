/*
 * Binds a mixed schedule of lectures and meetings into recycler rows and lets the list be narrowed
 * by text. dataBackup holds the unfiltered items and dataList holds what is shown; getFilter tests
 * each backed-up item and publishes the matches as the new dataList. onBindViewHolder branches on
 * item type: lectures get title, highlight, place, up to two colored tags, speakers, times and,
 * for a signed-in user outside PersonalCalendar mode, a pin button; every other item is handled as
 * a Meeting. Taps go to the nested OnClickListener, chosen by the tag of the tapped view.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleAdapter extends BaseRecyclerAdapter<SortableModel, ScheduleAdapter.ViewHolder> implements Filterable{
    private OnClickListener onClickListener;
    private Activity activity;
    private Person user;
    private CompanyTool companyTool;
    /**
     * Decides whether lecture rows show the pin button; it starts as PersonalCalendar, which hides
     * it.
     */
    private ScheduleFragment.Mode mode;

    /**
     * The filter searches only this list, so while it is empty every non-empty query yields no
     * rows.
     */
    public List<SortableModel> dataBackup;

    /**
     * The signed-in user is read once here, so a later sign-in or sign-out is not seen by this
     * adapter.
     */
    public ScheduleAdapter(Activity activity){
        dataBackup = new ArrayList<>();
        mode = ScheduleFragment.Mode.PersonalCalendar;
        this.activity = activity;
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }
    
    /**
     * Holders get the listener when they are created, so it must be set before rows are first laid
     * out; holders made earlier keep the old value.
     */
    public void setOnClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.adapter_schedule, parent, false);
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SortableModel data = dataList.get(position);
        // Click callbacks report this position, captured when the row was bound.
        holder.pos = holder.getAdapterPosition();
        // Title color and weight are reset on every bind because holders are recycled; otherwise a
        // row that once showed a highlighted lecture would stay bold.
        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.text));
        holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));
        if (data instanceof Lecture) {
            final Lecture lecture = (Lecture) data;
            holder.lectureTitle.setText(lecture.getName());
            holder.lectureSpeakers.setText("");
            if (lecture.getHighlight().equals("1")) {
                holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.textHeader));
                holder.lectureTitle.setTypeface(holder.lectureTitle.getTypeface(), Typeface.BOLD);
            }
            if (lecture.getPlaceID() != 0 ){
                holder.layoutPlace.setVisibility(View.VISIBLE);
                holder.placeText.setText(lecture.getPlaceName());
            } else {
                holder.layoutPlace.setVisibility(View.GONE);
            }
            // Only the first two tags are shown. Each color string goes to Color.parseColor, such
            // as "#3F51B5", which throws on text it cannot parse; mutate gives this chip its own
            // drawable so recoloring it leaves other chips alone.
            List<Tag> tags = lecture.getTags();
            if(tags.size() > 0){
                holder.lectureTag1.setText(tags.get(0).getName());
                holder.lectureTag1.setVisibility(View.VISIBLE);
                GradientDrawable drawable = (GradientDrawable)holder.lectureTag1.getBackground().mutate();
                drawable.setColor(Color.parseColor(tags.get(0).getColor()));
                drawable.setStroke(1, Color.parseColor(tags.get(0).getColor()));
                holder.layoutTags.setVisibility(View.VISIBLE);
            }else{
                holder.lectureTag1.setVisibility(View.GONE);
                holder.layoutTags.setVisibility(View.GONE);
            }
            if(tags.size() > 1){
                holder.lectureTag2.setText(tags.get(1).getName());
                holder.lectureTag2.setVisibility(View.VISIBLE);
                GradientDrawable drawable = (GradientDrawable)holder.lectureTag2.getBackground().mutate();
                drawable.setColor(Color.parseColor(tags.get(1).getColor()));
                drawable.setStroke(1, Color.parseColor(tags.get(1).getColor()));
            }else{
                holder.lectureTag2.setVisibility(View.GONE);
            }
            String speakers = "";
            List<Speaker> speakerSource;
            if (lecture.getSpeakers() != null) {
                speakerSource = lecture.getSpeakers();
            } else {
                speakerSource = new ArrayList<>();
            }
            // Duplicates are dropped by Speaker equality, and the names follow HashSet order
            // rather than the lecture's list order.
            Set<Speaker> speakerListWithoutRepeats = new HashSet<>(speakerSource);
            // The one-element seed array covers the empty case: toArray returns that same array
            // with slot 0 set to null, so speakerList is [null] and speakers stays empty, which
            // hides the speakers row. One speaker fills the seed slot; more get a new array.
            Speaker[] speakerList = speakerListWithoutRepeats.toArray(new Speaker[]{new Speaker()});
            try{
                // Names are joined with a comma and space, so two speakers give "A, B".
                if (speakerList.length > 0 && speakerList[0] != null) {
                    speakers = speakerList[0].getName();
                    for (int i = 1; i < speakerList.length; i++) {
                        if (speakerList[i] != null) {
                            speakers = speakers + ", " + speakerList[i].getName();
                        }
                    }
                }
            }catch (IndexOutOfBoundsException e){

            }

            // Lecture timestamps are used as milliseconds as given, while meeting times below are
            // multiplied by 1000 from seconds; both are printed in UTC in the default locale's
            // short time format, not in the device time zone.
            DateTime dateBegin = new DateTime(lecture.getDateBeginTS(), DateTimeZone.UTC);
            DateTime dateEnd = new DateTime(lecture.getDateEndTS(), DateTimeZone.UTC);
            holder.lectureTimeBegin.setText(
                    DateTimeFormat.shortTime().print(dateBegin));
            holder.lectureTimeEnd.setText(
                    DateTimeFormat.shortTime().print(dateEnd));
            if (speakers.equals("")) {
                holder.layoutSpeakers.setVisibility(View.GONE);
            } else {
                holder.layoutSpeakers.setVisibility(View.VISIBLE);
                holder.lectureSpeakers.setText(speakers);
            }

            holder.object = lecture;

            // PersonalCalendar mode makes the pin button INVISIBLE. Other modes show it with a
            // filled bookmark and the pinned label when approved is "1", otherwise the outline
            // icon and the pin label, and the title turns reTextBlack.
            if (user != null) {
                if (mode == ScheduleFragment.Mode.PersonalCalendar) {
                    holder.toggleLeftButton(false);
                } else {
                    holder.toggleLeftButton(true);
                    if (lecture.getApproved().equals("1")) {
                        holder.setLeftButtonIconTextColor(R.string.md_bookmark, R.string.action_pinned,
                                R.color.reTextBlack);
                    } else {
                        holder.setLeftButtonIconTextColor(R.string.md_bookmark_outline, R.string.action_pin,
                                R.color.reTextBlack);
                    }
                    holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.reTextBlack));
                }
            }
        } else {
            // Anything that is not a Lecture is cast to Meeting, so dataList may hold only these
            // two types.
            final Meeting meeting = (Meeting) data;
            holder.object = meeting;
            holder.lectureSpeakers.setText(meeting.getSpot());
            // A meeting owned by someone other than the user is titled with that person's name;
            // otherwise, including when no user is signed in or there is no person, the title
            // lists the guests.
            if (meeting.getPerson() != null && user != null &&
                    user.getPersonID() != meeting.getPerson().getPersonID()){
                holder.lectureTitle.setText(activity.getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());
            } else {
                JSONArray guests = meeting.getGuests();
                String guestlist = activity.getString(R.string.text_meeting_with) + ": ";
                // Guest names come from each entry's personName: guests A and B give the
                // meeting-with text, a colon, then "A, B". An entry that fails to parse is logged
                // and skipped.
                for (int i = 0; i < guests.length(); i++) {
                    try {
                        guestlist = guestlist + guests.getJSONObject(i).getString("personName");
                        if (i + 1 < guests.length()) {
                            guestlist = guestlist + ", ";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (guests.length() == 0) {
                    guestlist = activity.getString(R.string.text_empty_meeting_slot);
                }
                holder.lectureTitle.setText(guestlist);
            }
            DateTime dateBegin = new DateTime(meeting.getDateBegin() * 1000L, DateTimeZone.UTC);
            DateTime dateEnd = new DateTime(meeting.getDateEnd() * 1000L, DateTimeZone.UTC);
            holder.lectureTimeBegin.setText(
                    DateTimeFormat.shortTime().print(dateBegin));
            holder.lectureTimeEnd.setText(
                    DateTimeFormat.shortTime().print(dateEnd));
            // Meeting rows show the spot line in the speakers slot, hide place and tags, and hide
            // the pin button.
            holder.layoutSpeakers.setVisibility(View.VISIBLE);
            holder.layoutPlace.setVisibility(View.GONE);
            holder.layoutTags.setVisibility(View.GONE);
            holder.toggleLeftButton(false);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results){
                // Replaces the shown list with the result; after an empty query dataList becomes
                // the dataBackup list object itself.
                dataList = (List<SortableModel>) results.values;
                notifyDataSetChanged();
            }

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint){
                FilterResults result = new FilterResults();
                // An empty query restores everything. Otherwise the query is lowercased once and
                // each item is kept when its own isSimilar accepts it, with meetings also given
                // the activity. Filter runs this on a worker thread, so it touches no views.
                if(constraint.length() == 0){
                    result.values = dataBackup;
                    result.count = dataBackup.size();
                }
                else{
                    List<SortableModel> temp = new ArrayList<>();
                    String wholeConstraint = constraint.toString().toLowerCase();
                    for(int i = 0; i < dataBackup.size(); i++){
                        if (dataBackup.get(i) instanceof Lecture) {
                            if(((Lecture)dataBackup.get(i)).isSimilar(wholeConstraint))
                                temp.add(dataBackup.get(i));
                        } else if (((Meeting)dataBackup.get(i)).isSimilar(wholeConstraint, activity)) {
                            temp.add(dataBackup.get(i));
                        }
                    }
                    result.values = temp;
                    result.count = temp.size();
                }
                return result;
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Tags on the two action buttons; onClick uses them to tell a button tap from a row tap.
         */
        private final String CLICK_LEFT_BUTTON = "clickLeftButton";
        private final String CLICK_RIGHT_BUTTON = "clickRightButton";
        private OnClickListener<ViewHolder> onClickListener;
        public NewTextView lectureTitle;
        public NewTextView lectureSpeakers;
        public NewTextView lectureTimeBegin;
        public NewTextView lectureTimeEnd;
        public View layoutSelector;
        public View layoutSpeakers;
        public View layoutActions, leftButton, rightButton, leftButtonContent, progressWheel;
        public TextView leftButtonIcon, leftButtonText;
        public TextView rightButtonIcon, rightButtonText;
        public TextView placeText, lectureTag1, lectureTag2;
        public View layoutPlace, layoutTags;
        public SortableModel object;
        private View rootView;
        public int pos = 0;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            layoutSelector = itemView.findViewById(R.id.layoutSelector);
            lectureTitle = (NewTextView) itemView.findViewById(R.id.lectureTitle);
            lectureSpeakers = (NewTextView) itemView.findViewById(R.id.lectureSpeakers);
            lectureTimeBegin = (NewTextView) itemView.findViewById(R.id.lectureTimeBegin);
            lectureTimeEnd = (NewTextView) itemView.findViewById(R.id.lectureTimeEnd);
            layoutSpeakers = itemView.findViewById(R.id.layoutSpeakers);
            layoutActions = itemView.findViewById(R.id.layoutActions);
            leftButton = itemView.findViewById(R.id.leftButton);
            rightButton = itemView.findViewById(R.id.rightButton);
            leftButtonIcon = (TextView) itemView.findViewById(R.id.leftButtonIcon);
            leftButtonText = (TextView) itemView.findViewById(R.id.leftButtonText);
            rightButtonIcon = (TextView) itemView.findViewById(R.id.rightButtonIcon);
            rightButtonText = (TextView) itemView.findViewById(R.id.rightButtonText);
            leftButtonContent = itemView.findViewById(R.id.leftButtonContent);
            progressWheel = itemView.findViewById(R.id.progressWheel);
            // Either button may be missing from the layout; then only the row click is wired.
            if (leftButton != null) {
                leftButton.setTag(CLICK_LEFT_BUTTON);
                leftButton.setOnClickListener(this);
            }
            if (rightButton != null) {
                rightButton.setTag(CLICK_RIGHT_BUTTON);
                rightButton.setOnClickListener(this);
            }
            layoutPlace = itemView.findViewById(R.id.layoutPlace);
            placeText = (TextView) itemView.findViewById(R.id.placeText);
            layoutTags = itemView.findViewById(R.id.layoutTags);
            lectureTag1 = (TextView) itemView.findViewById(R.id.lectureTag1);
            lectureTag2 = (TextView) itemView.findViewById(R.id.lectureTag2);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null && view.getTag() != null) {
                if (view.getTag().equals(CLICK_LEFT_BUTTON)) {
                    onClickListener.onLeftButtonClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_RIGHT_BUTTON)) {
                    onClickListener.onRightButtonClick(view, this, pos);
                }
            } else if (onClickListener != null) {
                onClickListener.onItemClick(view, this, pos);
            }
        }

        /**
         * Swaps the left button's content for the progress wheel while an action is pending, and
         * back when done.
         */
        public void setLeftButtonLoading(boolean loading) {
            if (loading) {
                leftButtonContent.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
            } else {
                leftButtonContent.setVisibility(View.VISIBLE);
                progressWheel.setVisibility(View.GONE);
            }
        }

        /**
         * All three arguments are resource ids: string ids for the icon glyph and the label, and
         * one color id for both.
         */
        public void setLeftButtonIconTextColor(int iconName, int textName, int color) {
            leftButtonIcon.setText(iconName);
            leftButtonText.setText(textName);
            leftButtonIcon.setTextColor(activity.getResources().getColor(color));
            leftButtonText.setTextColor(activity.getResources().getColor(color));
        }

        /**
         * Hiding uses INVISIBLE rather than GONE, so the row keeps the button's space and its
         * layout does not shift.
         */
        public void toggleLeftButton(boolean visible) {
            if (visible) {
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public interface OnClickListener<T extends RecyclerView.ViewHolder>{
        void onItemClick(View view, T holder, int position);
        void onLeftButtonClick(View view, T holder, int position);
        void onRightButtonClick(View view, T holder, int position);
    }
    
    public ScheduleFragment.Mode getMode(){
    	return this.mode;
    }
    
    /**
     * Only stores the mode; rows change when they are next bound, so callers must refresh the list
     * to see it.
     */
    public void setMode(ScheduleFragment.Mode mode){
    	this.mode = mode;
    }
}
