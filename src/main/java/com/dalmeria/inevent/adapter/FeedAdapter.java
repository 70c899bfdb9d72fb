/*
 * Binds a list of Feed items to a RecyclerView and chooses one of several row layouts for each
 * item from its type string. The ViewType enum is the single mapping in use: getItemViewType turns
 * the type string into a numeric id, onCreateViewHolder turns that id back into a layout, and
 * onBindViewHolder turns the same string into the matching build method. The build methods set
 * text and visibility on the ViewHolder's views. Most of them end in configureFeedControlsLayout,
 * which sets the share, like, comment and approve controls. The adapter keeps the signed-in user
 * and the GlobalContents instance for its whole life and uses them to decide visibility and load
 * images. Taps reach one OnClickListener together with the position stored at bind time.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Rows come from the inherited dataList. Every branch sets visibility both ways, because a
 * recycled holder still shows whatever the previous item left visible.
 */
public class FeedAdapter extends BaseRecyclerAdapter<Feed, FeedAdapter.ViewHolder> {
    /**
     * Shared app state, used here to load every image and to reach the signed-in user.
     */
    private GlobalContents globalContents;
    /**
     * This listener is handed to each ViewHolder when it is created, so a later change does not
     * reach holders that already exist.
     */
    private OnClickListener onClickListener;
    /**
     * Read once in the constructor, so a later change of the signed-in user is not seen until a
     * new adapter is built.
     */
    private Person user;
    
    /**
     * The activity is used only to look up GlobalContents and, through it, the authenticated user.
     */
    public FeedAdapter(ToolbarActivity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType is the id returned by getItemViewType. The three social types share one layout,
        // and UNDEFINED or any unknown id falls back to the plain feed layout.
        switch (ViewType.parseId(viewType)) {
            case FEED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed, parent, false);
                break;
            case MATERIAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_materials, parent, false);
                break;
            case PHOTO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_photo, parent, false);
                break;
            case TWITTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_social, parent, false);
                break;
            case FACEBOOK:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_social, parent, false);
                break;
            case INSTAGRAM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_social, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed, parent, false);
                break;
        }
        // The holder keeps this listener reference, so setOnClickListener must be called before
        // the first rows are created.
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        Feed object = dataList.get(position);
        // A null type becomes "". No enum constant has that type string, so it parses to UNDEFINED
        // (id -1). For example, "tw" gives TWITTER and id 4.
        return ViewType.parseType(object.getType() == null ? "" : object.getType()).id;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Feed object = dataList.get(position);

        // Stored so that click callbacks can report the row. It is refreshed only when the row is
        // bound again.
        holder.pos = holder.getAdapterPosition();

        // This uses the same string-to-ViewType mapping as getItemViewType, so the build method
        // always matches the inflated layout. UNDEFINED lands in the default branch, just as it
        // got the default layout.
        switch (ViewType.parseType(object.getType() == null ? "" : object.getType())) {
            case FEED:
                buildFeedContent(object, holder);
                break;
            case MATERIAL:
                buildMaterialContent(object, holder);
                break;
            case PHOTO:
                buildPhotoContent(object, holder);
                break;
            case TWITTER:
                buildTwitterContent(object, holder);
                break;
            case FACEBOOK:
                buildFacebookContent(object, holder);
                break;
            case INSTAGRAM:
                buildInstagramContent(object, holder);
                break;
            default:
                buildFeedContent(object, holder);
                break;
        }

        // Only layouts that contain the options button are handled here, and photo items are
        // skipped. It is shown to the author of the item or to staff.
        if (holder.buttonFeedOptions != null && ViewType.parseType(object.getType() == null ? "" : object.getType()) != ViewType.PHOTO) {
            // The options button is shown when the signed-in user authored the item, or when
            // isStaff is true for this context.
            if (user.getPersonID() == object.getPersonID() || user.isStaff(holder.getContext())) {
                holder.buttonFeedOptions.setVisibility(View.VISIBLE);
            } else {
                holder.buttonFeedOptions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the plain feed layout: author header, title, text, picture or video, external link
     * preview and the control bar.
     */
    private void buildFeedContent(Feed object, ViewHolder holder) {
        // Feed rows never show the social media badge. It is hidden explicitly because this layout
        // is also used for unknown types.
        holder.layoutViaSocialMedia.setVisibility(View.GONE);
        holder.layoutPersonalInformation.setVisibility(View.VISIBLE);
        holder.layoutContent.setVisibility(View.VISIBLE);

        holder.personImage.setVisibility(View.VISIBLE);
        // The item's name is passed along with the image URL for the author picture.
        globalContents.getImageLoader(object.getImage(), holder.personImage, object.getName());

        holder.personName.setText(object.getName());
        holder.personHeadline.setText(object.getHeadline());

        // The waiting-for-approval label appears only to staff and only for items that are not yet
        // approved.
        if (!object.isApproved() && user.isStaff(holder.getContext())) {
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        } else {
            holder.waitingForApproval.setVisibility(View.GONE);
        }

        holder.personHeadline.setVisibility(View.GONE);
        // getTitle must not return null, since equals is called on it. An empty title hides the
        // title view.
        if (object.getTitle().equals("")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(object.getTitle());
        }

        holder.date.setText(buildDate(object, holder.getContext()));

        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(object.getText());

        // With no picture, the video frame and placeholder both follow whether a video URL is
        // present.
        if (object.getPicture().equals("")) {
            holder.picture.setVisibility(View.GONE);

            if (!object.getVideo().equals("")) {
                holder.videoFrame.setVisibility(View.VISIBLE);
                holder.videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                holder.videoFrame.setVisibility(View.GONE);
                holder.videoPlaceholder.setVisibility(View.GONE);
            }
        } else {
            // With a picture, the placeholder is always hidden. The frame shows for a video or for
            // a picture ending in ".gif", so picture "a.gif" with an empty video still shows the
            // frame.
            holder.picture.setVisibility(View.VISIBLE);
            holder.videoPlaceholder.setVisibility(View.GONE);

            // The event_cover drawable is passed with the picture URL.
            globalContents.getImageLoader(object.getPicture(), holder.picture, R.drawable.event_cover);

            if (!object.getVideo().equals("") || object.getPicture().endsWith(".gif")) {
                holder.videoFrame.setVisibility(View.VISIBLE);
            } else {
                holder.videoFrame.setVisibility(View.GONE);
            }
        }

        // The link preview block shows only when the external URL is non-empty. Its title, URL
        // text and picture are filled only in that case.
        if (object.getExternalUrl().equals("")) {
            holder.externalLayout.setVisibility(View.GONE);
        } else {
            holder.externalLayout.setVisibility(View.VISIBLE);
            holder.externalTitle.setText(object.getExternalTitle());
            holder.externalUrl.setText(object.getExternalUrl());
            globalContents.getImageLoader(object.getExternalPicture(), holder.externalPicture);
        }

        // Only the label is set here. Whether the action button shows is decided next in
        // configureFeedControlsLayout.
        holder.actionTitle.setText(R.string.buttonApprove);

        // This has to run last, because it sets the final visibility of the action views.
        configureFeedControlsLayout(object, holder);
    }

    /**
     * Fills the material layout with the file name, the upper-cased extension and the relative
     * date.
     */
    private void buildMaterialContent(Feed object, ViewHolder holder) {
        // The file name is trimmed by the extension's length. For example, a 9-character name with
        // a 3-character extension keeps the first 6 characters. The extension must not be longer
        // than the name, or substring throws.
        holder.materialName.setText(object.getName().substring(0, object.getName().length() - object.getExtension().length()));
        holder.materialExt.setText(object.getExtension().toUpperCase());
        holder.materialDate.setText(buildDate(object, holder.getContext()));

        // This runs before the lines below because it hides the action views for items that are
        // approved or for non-staff users. The next lines then force the download button visible
        // for every material row.
        configureFeedControlsLayout(object, holder);

        holder.actionTitle.setText(R.string.buttonDownloadFile);
        holder.actionTitle.setVisibility(View.VISIBLE);
        holder.buttonAction.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the shared control bar: share, like, comment and the staff approve action. The count
     * views are not present in every layout, which is why some of them are null-checked.
     */
    private void configureFeedControlsLayout(Feed object, ViewHolder holder) {
        holder.controlsLayout.setVisibility(View.VISIBLE);

        /*
         * SHARE
         */
        if (GlobalContents.getCompanyTool(holder.getContext()).isBlockSharing()) {
            holder.share.setVisibility(View.GONE);

            if(holder.txtShareCount != null) {
                holder.txtShareCount.setVisibility(View.GONE);
            }
        } else {
            holder.share.setVisibility(View.VISIBLE);

            if(holder.txtShareCount != null) {
                holder.txtShareCount.setText(String.valueOf(object.getShares()));
            }
        }

        /*
         * COMMENTS / LIKES
         */
        if(object.getEventID() == 0) {
            holder.like.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);

            holder.txtLikeCount.setVisibility(View.GONE);
            holder.txtCommentCount.setVisibility(View.GONE);
        } else {
            holder.like.setVisibility(View.VISIBLE);
            holder.comment.setVisibility(View.VISIBLE);

            holder.txtLikeCount.setVisibility(View.VISIBLE);
            holder.txtCommentCount.setVisibility(View.VISIBLE);

            // The like button's text is a string resource, so liked and not liked show different
            // string resources.
            if (object.isLiked()) {
                holder.like.setText(R.string.md_favorite);
            } else {
                holder.like.setText(R.string.md_favorite_outline);
            }

            if(holder.txtLikeCount != null) {
                holder.txtLikeCount.setText(String.valueOf(object.getLikes()));
            }

            if(holder.txtCommentCount != null) {
                holder.txtCommentCount.setText(String.valueOf(object.getComments()));
            }
        }

        /*
         * FEED APPROVE BUTTON
         */
        if (!object.isApproved() && user.isStaff(holder.getContext())) {
            holder.layoutAction.setVisibility(View.VISIBLE);
            holder.buttonAction.setVisibility(View.VISIBLE);
            holder.actionTitle.setVisibility(View.VISIBLE);
        } else {
            holder.layoutAction.setVisibility(View.GONE);
            holder.buttonAction.setVisibility(View.GONE);
            holder.actionTitle.setVisibility(View.GONE);
        }
    }

    private void buildPhotoContent(Feed object, ViewHolder holder) {
        // Photo items never show the options menu, and onBindViewHolder leaves it hidden for them.
        holder.buttonFeedOptions.setVisibility(View.GONE);

        // Photo rows take their image from getUrl rather than getPicture.
        globalContents.getImageLoader(object.getUrl(), holder.picture);
    }

    private void buildTwitterContent(Feed object, ViewHolder holder) {
        holder.personName.setText("@" + object.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);
        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);

        holder.feedSocialMediaName.setText(R.string.on_twitter);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.md_material_blue_600));

        // buildSocialContent hides layoutAction. configureFeedControlsLayout runs after it and can
        // show it again for an unapproved item when the user is staff.
        buildSocialContent(object, holder);
        configureFeedControlsLayout(object, holder);
    }

    /**
     * Same steps as the Twitter builder, with Facebook's logo, label and color and no "@" prefix.
     */
    private void buildFacebookContent(Feed object, ViewHolder holder) {
        holder.personName.setText(object.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);
        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);

        holder.feedSocialMediaName.setText(R.string.on_facebook);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(object, holder);
        configureFeedControlsLayout(object, holder);
    }

    /**
     * Same steps as the Facebook builder, reusing its blue color, with the Instagram logo and
     * label.
     */
    private void buildInstagramContent(Feed object, ViewHolder holder) {
        holder.personName.setText(object.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);
        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.ic_insta);

        holder.feedSocialMediaName.setText(R.string.on_instagram);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(object, holder);
        configureFeedControlsLayout(object, holder);

        // Only Instagram rows load the item's picture. This happens after the shared social setup.
        globalContents.getImageLoader(object.getPicture(), holder.picture);
    }

    /**
     * Shared body of the three social rows: no title, relative date, post text and the external
     * author avatar.
     */
    private void buildSocialContent(Feed object, ViewHolder holder) {
        holder.title.setVisibility(View.GONE);

        holder.date.setText(FeedAdapter.this.buildDate(object, holder.getContext()));

        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(object.getText());

        holder.layoutAction.setVisibility(View.GONE);

        handleSocialMediaPersonImage(object, holder);
    }

    /**
     * Social rows use the external account image from getExtraImage instead of the feed author's
     * image.
     */
    private void handleSocialMediaPersonImage(Feed object, ViewHolder holder) {
        holder.personImage.setVisibility(View.VISIBLE);
        globalContents.getImageLoader(object.getExtraImage(), holder.personImage);
    }

    /**
     * Recupera a imagem da pessoa: a foto, senão a imagem, senão vazio.
     * @param object Feed
     * @return String image path
     */
    public static String handlePersonImage(Feed object) {
        // Empty string means no image. Both getters must return non-null values because equals is
        // called on them.
        String personImage = "";
        if(!object.getPhoto().equals("")) {
            personImage = object.getPhoto();
        } else if(!object.getImage().equals("")) {
            personImage = object.getImage();
        }
        return personImage;
    }
    
    /**
     * Turns the item's date, epoch seconds stored as a string, into a localized "n
     * minutes/hours/days" label. It returns "" when the date cannot be parsed.
     */
    private String buildDate(Feed object, Context context) {
        CharSequence date = null;

        try {
            // Set before parsing, so a non-numeric or null date that throws inside the try still
            // returns "" instead of failing on date.toString().
            date = "";

            Calendar datePost = new GregorianCalendar();
            datePost.setTimeInMillis(Long.parseLong(object.getDate()) * 1000);
            // Both values are absolute milliseconds, so setting UTC does not change the difference
            // computed below.
            datePost.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

            // minutes and hours start as totals and are then reduced to the remainder within the
            // hour and the day. For example, 26h05m gives days 1, hours 2 and minutes 5.
            long diff = dateNow.getTimeInMillis() - datePost.getTimeInMillis();
            long minutes = diff / 1000 / 60;
            long hours = diff / 1000 / 3600;
            long days = diff / 1000 / 3600 / 24;

            minutes -= hours * 60;
            hours -= days *24;

            // A remainder of 59 minutes rounds up to the next hour, so 2h59m is shown as 3 hours.
            if (minutes + 1 == 60) {
                minutes = 0;
                hours++;
            }

            // An hour remainder of 23 or more rounds up to a day, so 23h00m already shows as 1
            // day.
            if (hours + 1 >= 24) {
                hours = 0;
                days++;
            }

            // The largest non-zero unit wins, with singular and plural format strings chosen by
            // value 1. A post dated in the future leaves minutes negative, matches no branch and
            // yields "".
            if (days > 0) {
                date = String.format(days == 1 ? context.getResources().getString(R.string.formatted_day) : context.getResources().getString(R.string.formatted_days), days);
            } else if (hours > 0) {
                date = String.format(hours == 1 ? context.getResources().getString(R.string.formatted_hour) : context.getResources().getString(R.string.formatted_hours), hours);
            } else if (minutes >= 0) {
                date = String.format(minutes == 1 ? context.getResources().getString(R.string.formatted_minute) : context.getResources().getString(R.string.formatted_minutes), minutes);
            }
        } catch (Exception ex) {

        }

        return date.toString();
    }
    
	/**
	 * This affects only holders created after the call, since each holder copies the reference in
	 * its constructor.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * The item is removed by equality from the data list only. No notify call is made here, so the
	 * caller has to tell the adapter about the change.
	 */
	public void remove (Feed feed) {
		dataList.remove(feed);
	}
	
	/**
	 * id is the RecyclerView view type, and type is the string carried by Feed.getType().
	 */
	public enum ViewType {
        UNDEFINED(-1, "undefined"),
        FEED(1, "feed"),
        MATERIAL(2, "material"),
        PHOTO(3, "photo"),
        TWITTER(4, "tw"),
        FACEBOOK(5, "fb"),
        INSTAGRAM(6, "is");
        
        public int id;
        public String type;
        
        private ViewType(int id, String type) {
            this.id = id;
            this.type = type;
        }
        
        /**
         * This is a linear scan over the constants. Any string that matches no constant returns
         * UNDEFINED, so callers pass "" in place of null.
         */
        public static ViewType parseType (@NonNull String type) {
            for (ViewType i : ViewType.values()) {
                if (i.type.equals(type)) {
                    return i;
                }
            }
            
            return ViewType.UNDEFINED;
        }
        
        /**
         * This is a linear scan by id, and any id that matches no constant returns UNDEFINED.
         */
        public static ViewType parseId (int id) {
            for (ViewType i : ViewType.values()) {
                if (i.id == id) {
                    return i;
                }
            }
            
            return ViewType.UNDEFINED;
        }
    }
	
	/**
	 * One holder class serves every layout. Views missing from the inflated layout stay null, and
	 * the build methods and the setup below depend on the layout having the views they touch.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		/**
		 * Tags placed on child views so that the single onClick can tell which part of the row was
		 * tapped.
		 */
		private final String CLICK_PERSON = "clickPerson";
		private final String CLICK_PERSON_PICTURE = "clickPersonPicture";
		private final String CLICK_FEED_OPTIONS = "clickFeedOptions";
		private final String CLICK_PICTURE = "clickPicture";
        private final String CLICK_EXTERNAL_LAYOUT = "clickExternalLayout";
        private final String CLICK_BUTTON_ACTION = "clickButtonAction";

        private final String CLICK_LIKE = "clickLike";
        private final String CLICK_SHARE = "clickShare";
        private final String CLICK_LAYOUT_VIA_SOCIAL_MEDIA = "clickLayoutViaSocialMedia";

		private final String CLICK_COMMENTS = "clickComments";
		private final String CLICK_REPORT = "clickReport";
		
		private View rootView;
		
		private OnClickListener<ViewHolder> onClickListener;
		
		public ImageView personImage;
		public TextView personName;
		public TextView personHeadline;
		public TextView title;
		public TextView text;
		public TextView date;
		public ImageView picture;
		public View videoPlaceholder;
		public TextView videoFrame;
		public View externalLayout;
		public ImageView externalPicture;
		public TextView externalTitle;
		public TextView externalUrl;

		public View controlsLayout;
        public TextView like;
        public TextView comment;
        public TextView share;
        public View layoutAction;
        public View buttonAction;
        public TextView actionTitle;
        public View layoutPersonalInformation;
        public View layoutContent;
        public View layoutViaSocialMedia;
        public TextView feedSocialMediaName;
        public ImageView feedSocialMediaLogo;
		
		public View buttonFeedOptions;
		public TextView waitingForApproval;
		
		public View layoutMaterial;
		public TextView materialExt;
		public TextView materialName;
		public TextView materialDate;

        public TextView txtLikeCount;
        public TextView txtCommentCount;
        public TextView txtShareCount;
		
		/**
		 * The adapter position from the last bind, passed to every callback.
		 */
		public int pos = 0;
		
		public ViewHolder(View view, OnClickListener<ViewHolder> onClickListener) {
			super(view);

			// The root view has no tag here, so a tap on the row outside the tagged children
			// reaches onItemClick.
			view.setOnClickListener(this);
			rootView = view;

			this.onClickListener = onClickListener;
			personImage         = (ImageView) view.findViewById(R.id.image);
			personName          = (TextView) view.findViewById(R.id.name);
			personHeadline      = (TextView) view.findViewById(R.id.headline);
			title               = (TextView) view.findViewById(R.id.title);
			text                = (TextView) view.findViewById(R.id.text);
			date                = (TextView) view.findViewById(R.id.date);
			picture             = (ImageView) view.findViewById(R.id.picture);
			videoPlaceholder    = view.findViewById(R.id.videoPlaceholder);
			videoFrame          = (TextView) view.findViewById(R.id.videoFrame);
			externalLayout      = view.findViewById(R.id.externalLayout);
			externalPicture     = (ImageView) view.findViewById(R.id.externalPicture);
			externalTitle       = (TextView) view.findViewById(R.id.externalTitle);
			externalUrl         = (TextView) view.findViewById(R.id.externalUrl);

			controlsLayout      = view.findViewById(R.id.controlsLayout);
			like                = (TextView) view.findViewById(R.id.like);
			comment             = (TextView) view.findViewById(R.id.comment);
			share               = (TextView) view.findViewById(R.id.share);
			layoutAction        = view.findViewById(R.id.layoutAction);
			buttonAction        = view.findViewById(R.id.buttonAction);
			actionTitle         = (TextView) view.findViewById(R.id.actionTitle);
			layoutPersonalInformation = view.findViewById(R.id.layoutPersonalInformation);
			layoutContent       = view.findViewById(R.id.layoutContent);
			layoutViaSocialMedia = view.findViewById(R.id.layoutViaSocialMedia);
			feedSocialMediaName  = (TextView) view.findViewById(R.id.feedSocialMediaName);
			feedSocialMediaLogo  = (ImageView) view.findViewById(R.id.feedSocialMediaLogo);

			buttonFeedOptions   = view.findViewById(R.id.buttonFeedOptions);
			waitingForApproval  = (TextView) view.findViewById(R.id.waitingForApproval);
			
			layoutMaterial      = view.findViewById(R.id.layoutMaterial);
			materialExt         = (TextView) view.findViewById(R.id.materialExt);
			materialName        = (TextView) view.findViewById(R.id.materialName);
			materialDate        = (TextView) view.findViewById(R.id.materialDate);

            txtLikeCount        = (TextView) view.findViewById(R.id.txtLikeCount);
            txtCommentCount     = (TextView) view.findViewById(R.id.txtCommentCount);
            txtShareCount       = (TextView) view.findViewById(R.id.txtShareCount);

			// Each tag and click listener is attached only when the layout actually contains that
			// view.
			if(personName != null) {
				personName.setTag(CLICK_PERSON);
				personName.setOnClickListener(this);
			}
			
			if(personImage != null) {
				personImage.setTag(CLICK_PERSON_PICTURE);
				personImage.setOnClickListener(this);
			}

			if(buttonFeedOptions != null) {
				buttonFeedOptions.setTag(CLICK_FEED_OPTIONS);
				buttonFeedOptions.setOnClickListener(this);
			}

			// Tapping the post text is routed as a comments tap.
			if(text != null) {
				text.setTag(CLICK_COMMENTS);
				text.setOnClickListener(this);
			}

			if(picture != null) {
				picture.setTag(CLICK_PICTURE);
				picture.setOnClickListener(this);
			}

			if(externalLayout != null) {
                externalLayout.setTag(CLICK_EXTERNAL_LAYOUT);
                externalLayout.setOnClickListener(this);
            }

            if(buttonAction != null) {
                buttonAction.setTag(CLICK_BUTTON_ACTION);
                buttonAction.setOnClickListener(this);
            }

			if (like != null) {
                // Like, comment and share use touch listeners instead of tags. The callback fires
                // on ACTION_UP, and every other action returns false so the view's own handling
                // still runs.
                like.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent event) {
                        boolean result = true;

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                ViewHolder.this.onClickListener.onLikeClick(view, ViewHolder.this, pos);
                            }

                        } else {
                            result = false;
                        }

                        return result;
                    }
                });
            }

            if (comment != null) {
                comment.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent event) {
                        boolean result = true;

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                // This reaches the same onCommentsClick callback as a tap on the
                                // post text.
                                ViewHolder.this.onClickListener.onCommentsClick(view, ViewHolder.this, pos);
                            }

                        } else {
                            result = false;
                        }

                        return result;
                    }
                });
            }

            if (share != null) {
                share.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent event) {
                        boolean result = true;

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                ViewHolder.this.onClickListener.onShareClick(view, ViewHolder.this, pos);
                            }

                        } else {
                            result = false;
                        }

                        return result;
                    }
                });
            }

			if (layoutViaSocialMedia != null) {
                layoutViaSocialMedia.setTag(CLICK_LAYOUT_VIA_SOCIAL_MEDIA);
                layoutViaSocialMedia.setOnClickListener(this);
            }
		}
		
		/**
		 * Resources, strings and colors in the builders come from the context of the inflated row.
		 */
		public Context getContext() {
			return rootView.getContext();
		}
		
		@Override
		public void onClick(View v) {
			// Tagged views go to their specific callback. A tag that matches none of the checks
			// does nothing, and an untagged view goes to onItemClick. Without a listener, nothing
			// fires.
			if (onClickListener != null && v.getTag() != null) {
				if (v.getTag().equals(CLICK_PERSON)) { onClickListener.onPersonClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_PERSON_PICTURE)) { onClickListener.onPersonPictureClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_FEED_OPTIONS)) { onClickListener.onFeedOptionsClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_PICTURE)) { onClickListener.onPictureClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_COMMENTS)) { onClickListener.onCommentsClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_REPORT)) { onClickListener.onReportClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_EXTERNAL_LAYOUT)) { onClickListener.onExternalLayoutClick(v, ViewHolder.this, pos); }
				else if (v.getTag().equals(CLICK_BUTTON_ACTION)) { onClickListener.onButtonActionClick(v, ViewHolder.this, pos); }
                else if (v.getTag().equals(CLICK_LAYOUT_VIA_SOCIAL_MEDIA)) { onClickListener.onLayoutViaSocialMediaClick(v, ViewHolder.this, pos); }
			} else {
				if(onClickListener != null) {
					onClickListener.onItemClick(v, ViewHolder.this, pos);
				}
			}
		}
	}
	
	/**
	 * Every callback receives the tapped view, the holder and the position stored at bind time.
	 */
	public interface OnClickListener<T extends RecyclerView.ViewHolder> {
		void onItemClick(View v, T holder, int position);
		void onPersonClick(View v, T holder, int position);
		void onPersonPictureClick(View v, T holder, int position);
		void onFeedOptionsClick(View v, T holder, int position);
		void onPictureClick(View v, T holder, int position);
		void onCommentsClick(View v, T holder, int position);
		void onReportClick(View v, T holder, int position);
        void onExternalLayoutClick(View v, T holder, int position);
        void onButtonActionClick(View v, T holder, int position);
        void onLikeClick(View v, T holder, int position);
        void onShareClick(View v, T holder, int position);
        void onLayoutViaSocialMediaClick(View v, T holder, int position);
    }
}
