/*
 * Feeds a RecyclerView with access-control menu rows, each a Data entry pairing a
 * QrCodeScannerHelper.TYPE with a title and a description. getItemViewType hands each row's type
 * id to onCreateViewHolder, which parses it back to pick a section-header layout or the regular
 * row layout. onBindViewHolder then fills the title, plus either the header description or an icon
 * glyph and color chosen by type. A tap on a row passes its holder, carrying the Data stored
 * during binding, to the listener given to the constructor.
 */
package com.dalmeria.inevent.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

public class AccessControllerAdapter extends BaseRecyclerAdapter<AccessControllerAdapter.Data, AccessControllerAdapter.ViewHolder> {

    /**
     * One menu row. type picks both the layout and the icon, and it must be non-null because
     * binding switches on it and getItemViewType calls getId on it.
     */
    public static class Data {

        public QrCodeScannerHelper.TYPE type;
        public String title;
        public String description;

        public Data(QrCodeScannerHelper.TYPE type, String title, String description) {
            this.type = type;
            this.title = title;
            this.description = description;
        }
    }


    /**
     * This field is separate from the base class's onClickListener field, so the inherited
     * setOnClickListener does not reach holders built here; only the constructor argument is
     * handed to them.
     */
    private BaseRecyclerAdapter.OnClickListener onClickListener;

    public AccessControllerAdapter(BaseRecyclerAdapter.OnClickListener onClickListener) {

        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView;
        // viewType is the id returned by getItemViewType, so parseId recovers the row's type.
        // SECTION_HEADER alone gets the header layout, and every other type shares the regular
        // one.
        if(QrCodeScannerHelper.TYPE.parseId(viewType) == QrCodeScannerHelper.TYPE.SECTION_HEADER) {

            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_access_controller_section_header, parent, false);
        }
        else {

            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_access_controller, parent, false);
        }

        return new ViewHolder(convertView, onClickListener);
    }

    @Override
    public void onBindViewHolder(AccessControllerAdapter.ViewHolder holder, int position) {

        Data data = dataList.get(position);

        // Kept on the holder so the click listener can read the tapped row's Data directly.
        holder.data = data; //save data

        switch (data.type) {

            case SECTION_HEADER:

                holder.title.setText(data.title);

                // For headers, description must be non-null since equals is called on it. An empty
                // one is hidden with GONE so it takes no space, and VISIBLE is restored otherwise
                // because a recycled header holder may have been hidden before.
                if(data.description.equals("")) {

                    holder.description.setVisibility(View.GONE);

                } else {

                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(data.description);
                }

                break;
            // Each remaining case sets the title and calls setIcon. Check-ins use the in color,
            // check-outs the out color, logout a red and the rest the general color; some types
            // share an icon, such as both badge-print types.
            case SPONSOR:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);

                break;
            case BADGE_PRINT:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_print, R.color.qrcodeselector_general);

                break;
            case BADGE_PRINT_EMAIL:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_print, R.color.qrcodeselector_general);

                break;
            case CHECK_IN_ACTIVITY:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_event_available, R.color.qrcodeselector_in);

                break;
            case CHECK_OUT_ACTIVITY:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_event_busy, R.color.qrcodeselector_out);

                break;
            case CHECK_IN_EVENT:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_add_circle, R.color.qrcodeselector_in);

                break;
            case CHECK_OUT_EVENT:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_remove_circle, R.color.qrcodeselector_out);

                break;
            case GENERIC:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);

                break;
            case ACCESS_CONTROL:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_equalizer, R.color.qrcodeselector_general);

                break;
            case OFFLINE_SYNC:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_sync, R.color.qrcodeselector_general);

                break;
            case NFC_SYNC:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_nfc, R.color.qrcodeselector_general);

                break;
            case LOGIN:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);

                break;
            case LOGOUT:

                holder.title.setText(data.title);
                setIcon(holder, R.string.md_exit_to_app, R.color.infoBoxRed);

                break;
            // Types without a case of their own set only the title.
            default:

                holder.title.setText(data.title);

                break;
        }
    }

    /**
     * md goes to setText as a string resource id, so the icon view shows that string as its glyph;
     * color is a color resource resolved through the icon view's context. The null check skips
     * layouts that have no view with that id.
     */
    private void setIcon(ViewHolder holder, int md, int color) {

        if(holder.icon != null) {

            holder.icon.setText(md);
            holder.icon.setTextColor(ContextCompat.getColor(holder.icon.getContext(), color));
        }
    }


    @Override
    public int getItemViewType(int position) {

        // This is the row type's id, which RecyclerView passes back to onCreateViewHolder as
        // viewType.
        return dataList.get(position).type.getId();
    }

    public QrCodeScannerHelper.TYPE getType(int pos) {
        return dataList.get(pos).type;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Data data;

        public TextView icon;
        public TextView title;
        public TextView description;

        /**
         * onClick calls this with no null check, so the adapter needs a non-null listener before
         * any row is tapped.
         */
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View rootView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {

            super(rootView);

            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            icon = (TextView)rootView.findViewById(R.id.icon);
            title = (TextView)rootView.findViewById(R.id.title);
            description = (TextView)rootView.findViewById(R.id.description);
        }

        @Override
        public void onClick(View v) {

            onClickListener.onItemClick(v, this);
        }

    }
}
