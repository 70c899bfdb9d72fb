/*
 * Describes navigation tabs. The Type enum ties each tab kind to a view id, a drawable icon, an
 * icon-font string and a title string. A Tab adds a lowercase ref and titles in three languages. A
 * Tab is built either from a Type, taking its title resource, or from a ref, which is upper-cased
 * to find its Type. The static helpers turn a view id or Type into that lowercase ref and ask a
 * CompanyTool for the matching Tab.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.R;

import java.io.Serializable;
import java.util.Locale;

public class Tab implements Serializable{
	public String ref = "";
	public String pt = "";
	public String en = "";
	public String es = "";
	public String link = "";
	public int titleResId = -1;
	public Type type;

    public static final int BEGIN = 0;
    public static final int END = -1;
	
	/**
	 * Each constant's array holds four resource ids in a fixed order: view id, drawable icon,
	 * icon-font string, title string. The lookup methods below index it by position 0 to 3, so new
	 * constants must keep this order.
	 */
	public enum Type
	{
		FEED(new int[]{R.id.tab_feed, R.drawable.ic_action_speaker_notes, R.string.md_speaker_notes, R.string.feedTitle}),
		EVENT(new int[]{R.id.tab_event, R.drawable.ic_action_action_event, R.string.md_event, R.string.eventInformation}),
		SCHEDULE(new int[]{R.id.tab_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.scheduleTitle}),
		MYSCHEDULE(new int[]{R.id.tab_my_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.myScheduleTitle}),
		GENERALSCHEDULE(new int[]{R.id.tab_general_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.generalScheduleTitle}),
		NETWORKING(new int[]{R.id.tab_networking, R.drawable.ic_social_people, R.string.md_people, R.string.peopleTitle}),
		NOTIFICATION(new int[]{R.id.tab_notifications, R.drawable.ic_social_public, R.string.md_public, R.string.newsTitle}),
		MORE(new int[]{R.id.tab_menu, R.drawable.ic_navigation_menu, R.string.md_menu, R.string.menuTitle}),
		SPEAKER(new int[]{R.id.tab_speaker, R.drawable.ic_assignment_ind_black_24dp, R.string.md_assignment_ind, R.string.Speaker}),
		SPONSOR(new int[]{R.id.tab_sponsor, R.drawable.ic_class_black_24dp,R.string.md_class, R.string.Sponsors}),
		PHOTO(new int[]{R.id.tab_photo, R.drawable.ic_perm_media_black_24dp,R.string.md_perm_media, R.string.Gallery}),
		MATERIAL(new int[]{R.id.tab_material, R.drawable.ic_folder_open_black_24dp,R.string.md_folder_open, R.string.Materials}),
		RANKING(new int[]{R.id.tab_ranking, R.drawable.ic_stars_black_24dp,R.string.md_stars, R.string.Ranking}),
		LODGING(new int[]{R.id.tab_lodging, R.drawable.ic_local_hotel_black_24dp,R.string.md_local_hotel, R.string.lodgingTitle}),
		ITINERARY(new int[]{R.id.tab_itinerary, R.drawable.ic_flight_black_24dp,R.string.md_flight, R.string.itineraryTitle}),
		DATACOLLECTOR(new int[]{R.id.tab_data_collector, R.drawable.ic_image_aspect_ratio_black_24dp,R.string.md_image_aspect_ratio, R.string.scanner}),
		CHECKIN(new int[]{R.id.tab_check_in, R.drawable.ic_swap_vertical_circle_black_24dp,R.string.md_print, R.string.accreditation}),
		LINK(new int[]{R.id.tab_link, R.drawable.ic_link_black_24dp,R.string.md_link, R.string.linkAccount}),
		FORM(new int[]{R.id.tab_form, R.drawable.ic_card_membership_black_24dp,R.string.md_wallet_membership, R.string.prequalify}),
		ACCESSCONTROL(new int[]{R.id.tab_access_control, R.drawable.ic_swap_vertical_circle_black_24dp,R.string.md_swap_vert_circle, R.string.accessControl}),
		GAMIFICATION(new int[]{R.id.tab_gamification, R.drawable.ic_stars_black_24dp,R.string.md_assistant_photo, R.string.Missions}),
		SHUTTLE(new int[]{R.id.tab_shuttle, R.drawable.ic_directions_bus_black_24dp,R.string.md_directions_bus, R.string.Shuttle}),
		OFFLINE_MANAGER(new int[] {R.id.offline_manager, R.drawable.ic_folder_open_black_24dp, R.string.md_folder_open, R.string.offline_manager}),
		VOUCHER(new int[]{R.id.voucher, R.drawable.ic_local_play_black_24dp, R.string.md_local_play, R.string.voucher});
		
		private int[] tabId;
		
		Type(int tabId[])
		{
			this.tabId = tabId;
		}

		public int getTabId() {
			return tabId[0];
		}

		/**
		 * The string is upper-cased and passed to valueOf, so "feed" resolves to FEED. A name that
		 * matches no constant makes valueOf throw IllegalArgumentException.
		 */
		public static int findIdByTypeTab(String value){
			return Type.valueOf(value.toUpperCase()).tabId[0];
		}
		public static int findIconByTypeTab(String value){
			return Type.valueOf(value.toUpperCase()).tabId[1];
		}
		public static int findIconFontByTypeTab(String value){
			return Type.valueOf(value.toUpperCase()).tabId[2];
		}
		public static int findTitleByTypeTab(String value){
			return Type.valueOf(value.toUpperCase()).tabId[3];
		}

		/**
		 * All four ids of every constant are compared, not only the view id. Constants are checked
		 * in declaration order and the first match wins, so the drawable shared by SCHEDULE,
		 * MYSCHEDULE and GENERALSCHEDULE resolves to SCHEDULE. An id that matches nothing falls
		 * back to MORE.
		 */
		public static Type findTypeByTabId(int tabId)
		{
			for(Type t : Type.values())
			{
				for(int tId : t.tabId)
				{
					if(tId == tabId)
						return t;
				}
			}
			
			return Type.MORE;
		}
	}
	
	/**
	 * The ref is the lowercase constant name, for example GENERALSCHEDULE gives "generalschedule",
	 * and the title comes from array index 3. The pt, en and es titles stay empty.
	 */
	public Tab(Type type){
		this.type = type;
		this.ref = type.name().toLowerCase();
		this.titleResId = type.tabId[3];
	}

	/**
	 * The ref must name a Type in any letter case, or valueOf throws. titleResId stays -1 on this
	 * path.
	 */
	public Tab(String ref, String pt, String en, String es, String link) {
		super();
		this.ref = ref;
		this.pt = pt;
		this.en = en;
		this.es = es;
		this.link = link;
        this.type = Type.valueOf(ref.toUpperCase());
	}

	/**
	 * Because of the MORE fallback in findTypeByTabId, an unknown id looks up the "more" tab.
	 */
	public static Tab getTabForTabId(CompanyTool company, int tab){
		Tab.Type type = Tab.Type.findTypeByTabId(tab);
		return company.getTabForRef(type.name().toLowerCase());
	}

	public static Tab getTabForType(CompanyTool company, Tab.Type type){
		return company.getTabForRef(type.name().toLowerCase());
	}

	/**
	 * The device's language picks a title, and any language other than "en" or "es" starts from
	 * pt. An empty pick then falls back to en, then es, then pt. For example, in French with pt ""
	 * and en "Feed", the result is "Feed". If all three are empty, the result is "".
	 */
	public String getTitleLocalized() {
		String lang = Locale.getDefault().getLanguage();

		String text = pt;

		if (lang.equals("en")) {
			text = en;
		} else if (lang.equals("es")) {
			text = es;
		}

		if (text.equals(""))
			text = en;
		if (text.equals(""))
			text = es;
		if (text.equals(""))
			text = pt;

		return text;
	}
}
