/*
 * Fills a ListView with people, one row each showing a picture, a name and either a headline or an
 * email, taken from string maps with the keys "name", "headline", "email", "id" and "imageUri".
 * getView reuses recycled rows through a ViewHolder stored in the row's tag.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PeopleAdapter extends BaseAdapter {
	private Activity activity;
	public ArrayList<HashMap<String, String>> data;
	/**
	 * The inflater belongs to this adapter and is obtained from this adapter's activity.
	 */
	private LayoutInflater inflater = null;
	private GlobalContents globalContents;
	
	public PeopleAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		this.data = data;
		
		inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.globalContents = GlobalContents.getGlobalContents(this.activity);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (this.data == null ? 0 : this.data.size());
	}

	@Override
	public View getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("InflateParams") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder = null;
        
        // A fresh row is inflated and its views are looked up once. A recycled row gets its holder
        // back from the tag set at the end of each call.
        if(convertView == null){
            vi = inflater.inflate(R.layout.adapter_people, null);
            
            holder = new ViewHolder();
            
            holder.personPicture = (ImageView)vi.findViewById(R.id.personPicture);
            holder.personName = (NewTextView)vi.findViewById(R.id.name);
            holder.personJob = (NewTextView)vi.findViewById(R.id.personJob);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
        HashMap<String, String> people = data.get(position);
        
        holder.personName.setText(people.get("name"));
        
        // An empty headline falls back to the email. This requires a non-null "headline" entry in
        // every map; a missing key makes equals throw.
        if(people.get("headline").equals("")){
        	holder.personJob.setText(people.get("email"));
        }
        else{
        	holder.personJob.setText(people.get("headline"));
        }
        
        holder.personID = people.get("id");
        // The picture is tagged with the person's id, and the image loader is also given the
        // person's name.
        holder.personPicture.setTag(holder.personID);
        
        vi.setTag(holder);
        
        this.globalContents.getImageLoader(people.get("imageUri"), holder.personPicture, people.get("name"));
        
        return vi;
    }
	
	public static class ViewHolder{

		public ImageView personPicture;
		public NewTextView personName;
		public NewTextView personJob;
		
		public String personID;
	}
}
