/*
 * Lists the occupants of a lodging. Each Data pairs a Person with a confirmed flag. An unconfirmed
 * occupant shows a waiting-for-approval label in place of the headline, and their picture is drawn
 * at half opacity. The profile shortcut is hidden only on the signed-in user's own row.
 * addAuthenticatedUser and removeAuthenticatedUser change dataList directly, adding an entry or
 * finding one by personID.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.view.Picture;

public class LodgingInnerAdapter extends BaseRecyclerAdapter<LodgingInnerAdapter.Data, LodgingInnerAdapter.ViewHolder> {
    /**
     * Set from the first bound row's context.
     */
    private GlobalContents globalContents = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging_inner, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored on the holder so a click listener can reach the person.
        holder.person = dataList.get(position).person;

        if(globalContents == null)
            globalContents = GlobalContents.getGlobalContents(holder.getContext());

        // The signed-in user's own row has no profile shortcut
        if(holder.person.getPersonID() == globalContents.getAuthenticatedUser().getPersonID()){
            holder.layoutOpenProfile.setVisibility(View.GONE);
        }else{
            holder.layoutOpenProfile.setVisibility(View.VISIBLE);
        }

        holder.name.setText(holder.person.getName());

        // The headline is set only for confirmed occupants; otherwise it is hidden and the waiting
        // label is shown.
        if(!dataList.get(position).confirmed){
            holder.headline.setVisibility(View.GONE);
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        }else{
            holder.headline.setText(holder.person.getHeadline());
            holder.headline.setVisibility(View.VISIBLE);
            holder.waitingForApproval.setVisibility(View.GONE);
        }

        globalContents.getImageLoader(holder.person.getImage(), holder.image, holder.person.getName());

        // Alpha is reset to 1 for confirmed rows, because a recycled Picture may still be at 0.5
        // from an unconfirmed row.
        if(!dataList.get(position).confirmed)
            holder.image.setAlpha(0.5f);
        else
            holder.image.setAlpha(1f);
    }

    /**
     * The user is always added as confirmed, through the base adapter's addToDataList.
     */
    public void addAuthenticatedUser(Person user){
        addToDataList(new Data(user, true));
    }

    /**
     * Scans from the start for the first entry whose personID matches, then removes it by index.
     * It expects the user to be in the list.
     */
    public void removeAuthenticatedUser(Person user){
        int rp = 0;

        while(rp < dataList.size() && dataList.get(rp).person.getPersonID() != user.getPersonID()){
            rp++;
        }

        dataList.remove(rp);
    }

    /**
     * One occupant and whether their place in the room is confirmed.
     */
    public static class Data {
        public Person person;
        public boolean confirmed;

        public Data(Person person, boolean confirmed) {
            this.person = person;
            this.confirmed = confirmed;
        }
    }

    /**
     * The person is set on each bind so the click listener can read it from the holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Person person;

        private View rootView;

        public Picture image;
        public TextView name;
        public TextView headline;
        public TextView waitingForApproval;
        public View layoutOpenProfile;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            rootView.setOnClickListener(this);

            image = (Picture) rootView.findViewById(R.id.image);
            name = (TextView) rootView.findViewById(R.id.name);
            headline = (TextView) rootView.findViewById(R.id.headline);
            waitingForApproval = (TextView) rootView.findViewById(R.id.waitingForApproval);
            layoutOpenProfile = rootView.findViewById(R.id.layoutOpenProfile);
        }

        @Override
        public void onClick(View view) {
            if(onClickListener != null)
                onClickListener.onItemClick(view, this);
        }

        /**
         * Gives bind code a context without keeping one on the adapter.
         */
        public Context getContext(){
            return rootView.getContext();
        }
    }

}
