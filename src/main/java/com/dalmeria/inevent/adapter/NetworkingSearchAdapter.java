/*
 * Drives a two-section list of recent chats and people for networking search, or a people-only
 * list when chats are hidden. Callers hand in full chat and people lists, which become both the
 * unfiltered source and the displayed lists. setSearchFilter runs ItemFilter over the unfiltered
 * lists and swaps the displayed lists for the matches. Row building and click handling both map
 * the section index to chats or people by the same rule. Clicks go to an optional OnClickListener.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.SectionAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NetworkingSearchAdapter extends SectionAdapter implements Filterable {
	
	/**
	 * Unfiltered sources read by ItemFilter; filtering never shrinks these, so a new query always
	 * starts from every item.
	 */
	protected List<PersonChat> chatListFull = new ArrayList<PersonChat>();
	protected List<Person> peopleListFull = new ArrayList<Person>();
	
	/**
	 * Lists actually shown and indexed by row. They are the same instances as the full lists until
	 * a filter publishes new ones.
	 */
	protected List<PersonChat> chatList = new ArrayList<PersonChat>();
	protected List<Person> peopleList = new ArrayList<Person>();
	
	/**
	 * Section indexes. With showChats false only section 0 exists, and every check pairs
	 * SECTION_CHAT with showChats so that section 0 then means people.
	 */
	private final int SECTION_CHAT = 0, SECTION_PEOPLE = 1;
	
	private GlobalContents globalContents;
	private Person user;
	private Event event;
    private ItemFilter mFilter = new ItemFilter();
    
    private OnClickListener onClickListener = null;
    
    private boolean showChats = true;
    
    public OnClickListener getOnClickListener() {
		return onClickListener;
	}
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	public NetworkingSearchAdapter(Activity c) {
        globalContents = GlobalContents.getGlobalContents(c);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();     
	}
	
	/**
	 * Passing false gives a single people section with no chat rows.
	 */
	public NetworkingSearchAdapter(Activity c, boolean showChats) {
		this(c);
		this.showChats = showChats;
	}
	
	/**
	 * A null list leaves the current lists in place but still refreshes the view. Any filter
	 * applied earlier is dropped, because the displayed list becomes the full one.
	 */
	public void setChatList(List<PersonChat> chatList) {
		if (chatList != null) {
			this.chatListFull = chatList;
			this.chatList = chatList;
		}
		notifyDataSetChanged();
	}
	
	public void setPeopleList(List<Person> peopleList) {
		if (peopleList != null) {
			this.peopleListFull = peopleList;
			this.peopleList = peopleList;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the unfiltered list so later filters see the new people, and also to the shown
	 * list when a filter has made it separate. Appended people are shown whether or not they match
	 * the current query.
	 */
	public void addPeopleList(List<Person> peopleList) {
		if (peopleList != null) {
			this.peopleListFull.addAll(peopleList);
			// Before any filter has run, both fields are the same list, so the second add is
			// skipped then.
			if (this.peopleList != this.peopleListFull)
				this.peopleList.addAll(peopleList);
		}
		notifyDataSetChanged();
	}
	
	public int countPeopleList() {
		return peopleList.size();
	}
	
	/**
	 * Sets the mode before filter() so the background pass reads it. With fromCache false, people
	 * are not matched against the text and all are kept, while chats are still matched.
	 */
	public void setSearchFilter(String s, boolean fromCache) {
		mFilter.fromCache = fromCache;
		mFilter.filter(s);
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.section_networking_search, parent, false);
	    
		TextView sectionTitle = (TextView) view.findViewById(R.id.sectionTitle);		
		
		if (section == SECTION_CHAT && showChats) {
			sectionTitle.setText(R.string.section_networking_search_chat);
    	}
    	else {
    		sectionTitle.setText(R.string.section_networking_search_people);
    	}
		return view;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
			
    	ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
            		.inflate(R.layout.adapter_networking_search, parent, false);
            holder = new ViewHolder();
            
			holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
			holder.personName = (TextView) convertView.findViewById(R.id.name);
			holder.personHeadline = (TextView) convertView.findViewById(R.id.headline);
			holder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
			holder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
			holder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);
			holder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
			holder.chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
			holder.chatSent = (TextView) convertView.findViewById(R.id.chatSent);
			holder.newMessage = convertView.findViewById(R.id.newMessage);
			holder.layoutChat = convertView.findViewById(R.id.layoutChat);
			holder.layoutPeople = convertView.findViewById(R.id.layoutPeople);
			
            convertView.setTag(holder);
        }
        else holder = (ViewHolder) convertView.getTag();
        
        Person person;
        Chat chat = null;
        
        // Chat rows take their person and latest message from the PersonChat pair; people rows use
        // the person directly.
        if (section == SECTION_CHAT && showChats) {
        	person = chatList.get(row).getPerson();
        	chat = chatList.get(row).getLastChat();
        }
        else person = peopleList.get(row);

		globalContents.getImageLoader(person.getImage(), holder.personPicture,
				person.getName());
		
        holder.personName.setText(person.getName());
		
		if (section == SECTION_CHAT && showChats) {
			holder.layoutPeople.setVisibility(View.GONE);
			holder.layoutChat.setVisibility(View.VISIBLE);
			holder.chatTime.setVisibility(View.VISIBLE);
			holder.chatMessage.setText(chat.getMessage());
			
			// The date is taken as seconds since the epoch, widened to long before multiplying by
			// 1000 so the milliseconds cannot overflow an int. SimpleDateFormat formats in the
			// device's default zone, so 3600 seconds shows as 01:00 only on a UTC device.
			Calendar messageCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	        messageCal.setTime(new Timestamp(((long)chat.getDate()) * 1000L));
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	        
	        holder.chatTime.setText(sdf.format(messageCal.getTime()));
	        
	        // A message counts as sent when its sender is the signed-in user. The new-message
	        // marker shows only for incoming messages not yet viewed.
	        boolean sent = user.getPersonID() == chat.getSenderID();
	        
	        if (sent) holder.chatSent.setVisibility(View.VISIBLE);
	        else holder.chatSent.setVisibility(View.GONE);
	        
	        if (!chat.isViewed() && !sent)
	        	holder.newMessage.setVisibility(View.VISIBLE);
	        else
	        	holder.newMessage.setVisibility(View.GONE);
		}
		else {
	    	holder.layoutPeople.setVisibility(View.VISIBLE);
	    	holder.layoutChat.setVisibility(View.GONE);
			holder.chatTime.setVisibility(View.GONE);
			
			holder.personHeadline.setText(person.getHeadline());
	        
	        // Empty headlines hide the view so the row does not keep a blank line.
	        if (person.getHeadline().equals(""))
	        	holder.personHeadline.setVisibility(View.GONE);
	        else
	        	holder.personHeadline.setVisibility(View.VISIBLE);
	        
		    // At most the first two tags of the current event are shown. With one tag the second
		    // chip is hidden, and with none both are hidden.
		    List<Tag> tags = person.getTags(globalContents.getCurrentEvent());
		    GradientDrawable drawable;
		    
		    if (tags.size() > 0) {
		    	holder.personTag1.setText(tags.get(0).getName());
		    	holder.personTag1.setVisibility(View.VISIBLE);
		    	// mutate() gives this view its own copy of the background, so setting the tag
		    	// color does not recolor other rows sharing the same drawable.
		    	drawable = (GradientDrawable)holder.personTag1.getBackground().mutate();
		    	drawable.setColor(Color.parseColor(tags.get(0).getColor()));
		    }
		    else holder.personTag1.setVisibility(View.GONE);
		    
		    if (tags.size() > 1) {
		    	holder.personTag2.setText(tags.get(1).getName());
		    	holder.personTag2.setVisibility(View.VISIBLE);
		    	drawable = (GradientDrawable)holder.personTag2.getBackground().mutate();
		    	drawable.setColor(Color.parseColor(tags.get(1).getColor()));
		    }
		    else holder.personTag2.setVisibility(View.GONE);
		}
        
        // The favorite icon applies to both chat and people rows.
        if (person.isFavorite()) holder.iconFavorite.setVisibility(View.VISIBLE);
        else holder.iconFavorite.setVisibility(View.GONE);
        
        return convertView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section,
			int row, long id) {
		
		if (onClickListener != null) {
		
			Person person;
	        
	        if (section == SECTION_CHAT && showChats) {
	        	person = chatList.get(row).getPerson();
	        	Chat chat = chatList.get(row).getLastChat();
	        	onClickListener.onChatClick(person, chat);
	        }
	        else {
	        	person = peopleList.get(row);
	        	onClickListener.onPersonClick(person);
	        }
		}
	}

	@Override
	public int numberOfSections() {
		// Chats come first as section 0 when shown, which is why SECTION_CHAT is 0.
		return showChats ? 2 : 1;
	}

	@Override
	public int numberOfRows(int section) {
		// Any section other than the chat section, including section 0 when chats are hidden,
		// counts people.
		return showChats && section == SECTION_CHAT ? 
				chatList.size() : peopleList.size();
	}

	@Override
	public Object getRowItem(int section, int row) {
		return null;
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}
	
	// -----------------------------------------------------
    
    public interface OnClickListener {
		public void onPersonClick(Person person);
		public void onChatClick(Person person, Chat chat);
	}
    
    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread. Only
     * publishResults replaces the adapter's displayed lists.
     */
    private class ItemFilter extends Filter {
    	
		/**
		 * Chosen by setSearchFilter; decides whether people are text-matched.
		 */
		public boolean fromCache = true;
    	
        private class Holder {
        	public List<Person> peopleList;
        	public List<PersonChat> chatList;
        	
        	public Holder(List<Person> peopleList, List<PersonChat> chatList) {
        		// Null lists become empty so the adapter never holds a null list after publishing.
        		this.peopleList = peopleList == null ? new ArrayList<Person>() : peopleList;
        		this.chatList = chatList == null ? new ArrayList<PersonChat>() : chatList;
        	}
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The query is lower-cased and trimmed, and a null query becomes an empty string.
            String filterString = constraint != null?
            		constraint.toString().toLowerCase().trim() : "";

            FilterResults results = new FilterResults();

            // Takes the current full lists once so the loops use consistent references even if a
            // setter replaces the fields meanwhile.
            final List<Person> pListFull = peopleListFull;
            final List<PersonChat> cListFull = chatListFull;

            List<Person> pList = new ArrayList<Person>();
            List<PersonChat> cList = new ArrayList<PersonChat>();

            Person person;
            PersonChat person_chat;

            for (int i = 0, count = pListFull.size(); i < count; i++) {
                person = pListFull.get(i);
                if (fromCache && !person.isSimilar(filterString, globalContents.getCurrentEvent()))
                	continue;
                pList.add(person);
            }
            
            for (int i = 0, count = cListFull.size(); i < count; i++) {
                person_chat = cListFull.get(i);
                // A chat is kept when either its person or its last message matches. For example,
                // a query matching only message text still keeps that chat.
                if (!person_chat.getPerson().isSimilar(filterString, globalContents.getCurrentEvent()) &&
                		!person_chat.getLastChat().isSimilar(filterString))
                	continue;
                cList.add(person_chat);
            }

            results.values = new Holder(pList, cList);
            // count is the total of both sections.
            results.count = pList.size() + cList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

        	Holder resultList;
        	resultList = (Holder)results.values;
            
        	try {
                peopleList = resultList.peopleList;
                chatList = resultList.chatList;
                notifyDataSetChanged();
        	}
        	catch (Exception e) { }
            
        }

    }
	
	// -----------------------------------------------------

	class ViewHolder {
		public TextView chatTime;
		public TextView chatMessage;
		public TextView chatSent;
		public View newMessage;
		public View layoutChat;
		public View layoutPeople;
		public ImageView personPicture;
		public TextView personName;
		public TextView personHeadline;
		public TextView personTag1;
		public TextView personTag2;
		public ImageView iconFavorite;
	}
}
