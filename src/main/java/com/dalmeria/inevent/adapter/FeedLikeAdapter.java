/*
 * Shows the people who liked a feed post, each given as a loose JsonObject that is read field by
 * field with blank fallbacks. onBindViewHolder extracts the name, image, Facebook ID and person
 * ID, and derives a picture URL when no image is given. It hides the chat button on the row that
 * matches the authenticated user, fetched once in the constructor. Taps on the picture, name or
 * chat button pass the raw JsonObject to the OnClickListener copied into each holder at bind time.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.google.gson.JsonObject;

public class FeedLikeAdapter extends BaseRecyclerAdapter<JsonObject, FeedLikeAdapter.ViewHolder>
{
    private OnClickListener adapterClickListener;
    private GlobalContents globalContents;
    /**
     * Read once at construction and compared against each row's personID to decide whether chat is
     * shown.
     */
    private Person user;

    public FeedLikeAdapter(Context context)
    {
        globalContents = GlobalContents.getGlobalContents(context);
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_likes, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        viewHolder.clickListener = adapterClickListener;

        JsonObject personLike = dataList.get(position);
        viewHolder.personLike = personLike;

        String name = getWithEh(personLike, "name");
        String image = getWithEh(personLike, "image");
        String facebookID = getWithEh(personLike, "facebookID");
        int personID = 0;

        try
        {
            personID = Integer.parseInt(getWithEh(personLike, "personID"));
        } catch (Exception e)
        {
            //personID stays 0 when missing or not numeric
        }

        // getWithEh returns "" rather than null, so the fallback applies when image is empty and
        // facebookID is not. For example, facebookID "42" gives the Graph picture URL for 42 at
        // 150 by 150.
        if((image == null || image.equals("")) && !facebookID.equals(""))
            image = "http://graph.facebook.com/" + facebookID + "/picture?width=150&height=150";

        viewHolder.name.setText(name);

        globalContents.getImageLoader(image, viewHolder.image, name);

        // The row for the signed-in person hides chat and every other row shows it. Because
        // unparsable IDs become 0, such rows show chat unless the user's own ID is also 0.
        if(user.getPersonID() == personID)
            viewHolder.chat.setVisibility(View.GONE);
        else
            viewHolder.chat.setVisibility(View.VISIBLE);
    }

    /**
     * get returns null for an absent key, and the NullPointerException that follows is caught, as
     * is any failure of getAsString. A JSON number comes back in its text form, which is how
     * personID reaches parseInt.
     */
    private String getWithEh(JsonObject object, String prop)
    {
        String value = "";

        try
        {
            value = object.get(prop).getAsString();
        }
        catch (Exception e)
        {
            //missing or non-string values yield ""
        }

        return value;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public ImageView image;
        public View chat;
        public Context context;
        public JsonObject personLike;
        public OnClickListener clickListener;

        public ViewHolder(View itemView)
        {
            super(itemView);

            image = (ImageView)itemView.findViewById(R.id.image);
            name = (TextView)itemView.findViewById(R.id.name);
            chat = itemView.findViewById(R.id.chat);

            // Picture and name both report onPersonClick; the name does so on ACTION_UP without
            // consuming the touch.
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clickListener.onPersonClick(personLike);
                }
            });

            name.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                        clickListener.onPersonClick(personLike);

                    return false;
                }
            });

            // Chat reports the row's JsonObject; the button is GONE on the user's own row, so it
            // cannot be tapped there.
            chat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clickListener.onChatClick(personLike);
                }
            });

            context = itemView.getContext();
        }

        public Context getContext()
        {
            return context;
        }
    }

    public void setAdapterClickListener(OnClickListener adapterClickListener)
    {
        this.adapterClickListener = adapterClickListener;
    }

    public interface OnClickListener
    {
        public void onChatClick(JsonObject feedLike);
        public void onPersonClick(JsonObject feedLike);
    }
}
