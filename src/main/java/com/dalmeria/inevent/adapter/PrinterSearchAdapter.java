/*
 * A RecyclerView adapter for the people found by a printer search, with one row per Person showing
 * a picture, name and email. A row click goes to the click listener inherited from
 * BaseRecyclerAdapter, together with the holder, whose person field tells the listener which
 * Person was chosen.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

/**
 * Adapter for the printer search RecyclerView.
 */
public class PrinterSearchAdapter extends BaseRecyclerAdapter<Person, PrinterSearchAdapter.ViewHolder> {

    private GlobalContents globalContents;

    public PrinterSearchAdapter(Context context) {
        globalContents = GlobalContents.getGlobalContents(context);
    }

    /**
     * Creates the ViewHolder for each item.
     *
     * @param parent RecyclerView
     * @param viewType Important if there are multiple types of views in the adapter
     * @return ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printer_search, parent, false);

        return(new ViewHolder(view, onClickListener));
    }

    /**
     * Binds each item to the ViewHolder.
     *
     * @param holder ViewHolder
     * @param position Position of the item in the dataList
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Person person = dataList.get(position);
        // Stored on the holder so a click handler can tell which Person the row shows.
        holder.person = person;

        // The default picture is set first, so a recycled row does not show the last person's
        // image while the loader fetches this one; the name is passed to the loader as well.
        holder.image.setImageResource(R.drawable.default_picture);
        globalContents.getImageLoader(person.getImage(), holder.image, person.getName());

        holder.name.setText(person.getName());
        holder.email.setText(person.getEmail());
    }

    /**
     * ViewHolder for the PrinterSearchAdapter
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Kept so getContext can reach the row's context.
         */
        private View rootView;

        private OnClickListener<ViewHolder> onClickListener;

        public Person person;

        public ImageView image;
        public TextView name;
        public TextView email;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.onClickListener = onClickListener;

            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            email = (TextView) itemView.findViewById(R.id.email);

            rootView = itemView;
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks are ignored.
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }

}
