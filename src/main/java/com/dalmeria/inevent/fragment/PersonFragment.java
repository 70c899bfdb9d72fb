/*
 * Another person's profile, hosted by PersonActivity, whose public currentPerson it shows:
 * picture, name, headline, contact (e-mail, phone unless the company blocks telephones, city),
 * summary and the person's tags in the current event. Its actions open a chat (unless chats are
 * blocked), star or unstar the person as a favorite (unless favorites are blocked; sent with
 * Person.setFavorite and kept in the local database) and open the person's schedule.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import java.util.List;

public class PersonFragment extends Fragment {

    private PersonActivity activity;
    private Person person;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_person, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (PersonActivity) getActivity();
        person = activity.currentPerson;
        CompanyTool companyTool = GlobalContents.getCompanyTool(activity);

        activity.globalContents.getImageLoader(person.getImage(), (ImageView) view.findViewById(R.id.userPicture), person.getName());
        ((TextView) view.findViewById(R.id.textName)).setText(person.getName());
        showText(view, R.id.textUserHeadline, person.getHeadline());
        showText(view, R.id.textUserEmail, person.getEmail());
        showText(view, R.id.textUserPhone, companyTool.isBlockTelephones() ? "" : person.getTelephone());
        showText(view, R.id.textUserCity, person.getCity());
        showText(view, R.id.txtUserSummary, person.getSummary());
        view.findViewById(R.id.layoutSummary).setVisibility(view.findViewById(R.id.txtUserSummary).getVisibility());

        List<Tag> tags = person.getTags(activity.currentEvent);
        RowLayout layoutTags = (RowLayout) view.findViewById(R.id.layoutTags);
        for (Tag tag : tags)
            layoutTags.addView(TagView.createTag(activity, tag));
        view.findViewById(R.id.layoutInterests).setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);

        View chat = view.findViewById(R.id.buttonSendMessage);
        chat.setVisibility(companyTool.isBlockChats() ? View.GONE : View.VISIBLE);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ChatActivity.class);
            }
        });

        view.findViewById(R.id.actionSchedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(PersonScheduleActivity.class);
            }
        });

        final TextView favorite = (TextView) view.findViewById(R.id.favoriteAction);
        favorite.setVisibility(companyTool.isBlockFavorites() ? View.GONE : View.VISIBLE);
        favorite.setText(person.isFavorite() ? R.string.md_star : R.string.md_star_outline);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                person.setFavorite(!person.isFavorite(), activity.globalContents.getAuthenticatedUser(), activity.currentEvent);
                person.saveToBD(activity);
                favorite.setText(person.isFavorite() ? R.string.md_star : R.string.md_star_outline);
            }
        });
    }

    /** Shows the text, or hides its view when it is empty. */
    private static void showText(View root, int id, String text) {
        TextView view = (TextView) root.findViewById(id);
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("personID", person.getPersonID());
        startActivity(intent);
        GlobalContents.slideTransitionBegin(activity);
    }
}
