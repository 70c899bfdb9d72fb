/*
 * Shows sponsors grouped into titled sections in a sectioned list built on SectionAdapter.
 * mountSponsorsByCategory groups raw sponsors into Category objects, each holding a name and its
 * sponsors. The adapter reports sections from the category list and rows from each category's
 * sponsor list. Each row shows company name, website, logo and up to ten tag views, and a tap
 * opens SponsorActivity for that sponsor. Sponsors with no category, or whose category is named
 * "others" in any letter case, go into a final "others" section.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.SectionAdapter;
import com.dalmeria.view.TagView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SponsorsAdapter extends SectionAdapter {

    private Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Each entry is one section, so a section and row index map straight to
     * dataSet.get(section).sponsorList.get(row).
     */
    public List<Category> dataSet = new ArrayList<Category>();
    private GlobalContents globalContents;

    public static final class Category {
        public String name;
        public List<Sponsor> sponsorList;
    }

    /* declare a viewholder class to hold our view references */
    public static final class ViewHolder {
        /**
         * Section and row are recorded on every bind, so they match the sponsor currently shown by
         * this recycled view.
         */
        public int section;
        public int row;
        public Sponsor sponsor;
        public TextView sponsorName;
        public TextView sponsorWebsite;
        public ImageView sponsorLogo;
        public RowLayout layoutTags;
    }

    /**
     * Groups the given sponsors itself; the grouping sorts the caller's list in place.
     */
    public SponsorsAdapter(ArrayList<Sponsor> sponsorList, Activity activity) {
        dataSet = mountSponsorsByCategory(sponsorList);
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();

        globalContents = GlobalContents.getGlobalContents(getContext());
        if (dataSet == null) {
            dataSet = new ArrayList<Category>();
        }
    }

    /**
     * Takes categories that are already grouped, for example by an earlier call to
     * mountSponsorsByCategory.
     */
    public SponsorsAdapter(List<Category> sponsorList, Activity activity) {
        dataSet = sponsorList;
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();

        globalContents = GlobalContents.getGlobalContents(getContext());
        if (dataSet == null) {
            dataSet = new ArrayList<Category>();
        }
    }

    public void setDataSet(List<Category> sponsorList) {
        dataSet = sponsorList;
        if (dataSet == null) {
            dataSet = new ArrayList<Category>();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call; convertView is not reused here.
        View viewHeader = activity.getLayoutInflater().inflate(R.layout.section_networking_search, parent, false);
        TextView title = (TextView) viewHeader.findViewById(R.id.sectionTitle);
        String categoryName = dataSet.get(section).name;
        //Empty or "others" categories show the localized "others" header.
        if (categoryName.equals("") || categoryName.equals("others")) {
            title.setText(R.string.headerOthers);
        } else {
            title.setText(dataSet.get(section).name);
        }
        return viewHeader;
    }

    @Override
    public int numberOfSections() {
        return dataSet.size();
    }

    @Override
    public int numberOfRows(int section) {
        // Section -1 yields zero rows instead of an index error from dataSet.get.
        if (section == -1) {
            return 0;
        } else {
            return dataSet.get(section).sponsorList.size();
        }
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // inflate the layout
            convertView = layoutInflater.inflate(R.layout.adapter_sponsor, null);

            // well set up the ViewHolder
            viewHolder = new ViewHolder();

            viewHolder.sponsorName = (TextView) convertView.findViewById(R.id.sponsorName);
            viewHolder.sponsorWebsite = (TextView) convertView.findViewById(R.id.sponsorWebsite);
            viewHolder.sponsorLogo = (ImageView) convertView.findViewById(R.id.sponsorLogo);
            viewHolder.layoutTags = (RowLayout) convertView.findViewById(R.id.layoutTags);

            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //set data for subview
        viewHolder.section = section;
        viewHolder.row = row;
        viewHolder.sponsor = dataSet.get(section).sponsorList.get(row);

        //Set tags to sponsor.
        try {
            List<Tag> tags = viewHolder.sponsor.getTagList();

            // Old tags are cleared first so a recycled row does not keep the previous sponsor's
            // tags, including when the new sponsor has none.
            if (viewHolder.layoutTags != null) {
                viewHolder.layoutTags.removeAllViews();
            }
            if (tags != null) {
                /* at most 10 tags are shown */
                int tagsLimit = 10;

                //if tags has less then 10 tags, change the limit.
                if (tags.size() < 10) {
                    // For example, 4 tags give a limit of 4, and 15 tags give a limit of 10.
                    tagsLimit = tags.size();
                }

                if (viewHolder.layoutTags != null) {
                    viewHolder.layoutTags.removeAllViews();
                    for (int i = 0; i < tagsLimit; i++) {
                        View tagView = TagView.createTag(activity, tags.get(i));
                        viewHolder.layoutTags.addView(tagView);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }

        // An IndexOutOfBoundsException while adding tags is swallowed, so the row still gets its
        // name, website and logo.
        viewHolder.sponsorName.setText(viewHolder.sponsor.getCompanyName());
        viewHolder.sponsorWebsite.setText(viewHolder.sponsor.getWebsite());

        // An empty website hides its view; the else branch restores visibility for recycled rows.
        if (viewHolder.sponsor.getWebsite().equals("")) {
            viewHolder.sponsorWebsite.setVisibility(View.GONE);
        } else {
            viewHolder.sponsorWebsite.setVisibility(View.VISIBLE);
        }

        globalContents.getImageLoader(viewHolder.sponsor.getLogo(), viewHolder.sponsorLogo, viewHolder.sponsor.getCompanyName());

        return convertView;
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Returns null for every row; item data is read straight from dataSet instead, as in
        // onRowItemClick.
        return null;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        // The id is looked up again from section and row, then passed to SponsorActivity as the
        // "sponsorID" extra.
        int sponsorID = dataSet.get(section).sponsorList.get(row).getSponsorID();
        Intent i = new Intent(activity, SponsorActivity.class);
        i.putExtra("sponsorID", sponsorID);
        activity.startActivity(i);
        GlobalContents.slideTransitionBegin(activity);
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Convert a @param List<Sponsor>, which are sponsors or exibitors
     * into a @return List<Category>. Sponsors or exibitors will be grouped by category.
     * if a exibitor has no category @return exibitor stay in "others" category.
     */
    public static List<Category> mountSponsorsByCategory(List<Sponsor> sponsorList) {
        //Sort by category id; sponsors without a category count as -1.
        Collections.sort(sponsorList, new Comparator<Sponsor>() {
            @Override
            public int compare(Sponsor lhs, Sponsor rhs) {
                // Integer boxes let compareTo order the ids; a missing category is treated as id
                // -1, which sorts below any non-negative id.
                Integer lhsCategory = -1;
                Integer rhsCategory = -1;
                if (lhs.getCategory() != null) {
                    lhsCategory = lhs.getCategory().getId();
                }
                if (rhs.getCategory() != null) {
                    rhsCategory = rhs.getCategory().getId();
                }
                return lhsCategory.compareTo(rhsCategory);
            }
        });

        // Groups are created in the order they first appear in the sorted list, so sections follow
        // ascending category id. Example: A (id 3 "Gold"), B (no category), C (id 1 "Silver") and
        // D (id 5 "others") sort to B, C, A, D and yield Silver[C], Gold[A], others[B, D].
        List<Category> exibitorsByCategory = new ArrayList<>();

        Category exibitorsByOthers = new Category();
        exibitorsByOthers.name = "others";

        exibitorsByOthers.sponsorList = new ArrayList<>();

        /* group exibitors by category name (case-insensitive). Exibitors without a category
         * or with a category named "others" go to the "others" group.
         */
        for (Sponsor sponsor : sponsorList) {
            //if exibitor has no category put its to others category.
            if (sponsor.getCategory() == null) {
                exibitorsByOthers.sponsorList.add(sponsor);
                continue;
            }

            //a category named OTHERS is merged into the others group.
            if (sponsor.getCategory().getName().toUpperCase().equals("OTHERS")) {
                exibitorsByOthers.sponsorList.add(sponsor);
                continue;
            }

            //if category exists it should be added to it, otherwise be should be created.
            int index;
            // Matching here trims and ignores case, so "Gold" and " gold " share one section,
            // named after whichever spelling comes first in sorted order.
            if ((index = hasCategory(exibitorsByCategory, sponsor.getCategory().getName())) != -1) {
                exibitorsByCategory.get(index).sponsorList.add(sponsor);
            } else {
                Category category = new Category();
                category.name = sponsor.getCategory().getName();
                // A new Category has no list yet, so one is created here before the first add.
                if (category.sponsorList == null) {
                    category.sponsorList = new ArrayList<>();
                }
                category.sponsorList.add(sponsor);
                exibitorsByCategory.add(category);
            }
        }

        //Add the others category, when it has sponsors, at end of list.
        if (!exibitorsByOthers.sponsorList.isEmpty()) {
            // Adding it last puts the others section at the end, and leaves it out when empty;
            // getSectionHeaderView maps its name to the localized header.
            exibitorsByCategory.add(exibitorsByOthers);
        }

        return exibitorsByCategory;
    }

    /**
     * Linear search that returns the index of the first category whose name equals categoryName
     * once both are trimmed and lower-cased, or -1 if none does; for example, " Gold" matches an
     * existing "gold".
     */
    public static int hasCategory(List<Category> categories, String categoryName) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.name.trim().toLowerCase().equals(categoryName.trim().toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts density-independent pixels to pixels using the display metrics. The cast truncates,
     * so 10.5 dp at density 1.5 gives 15.75 and returns 15.
     */
    private static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
