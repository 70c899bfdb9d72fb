/*
 * Lists the lodging invitations held by the host LodgingActivity. Tapping one marks that lodging
 * as not enrolled in the local table and opens LodgingInnerActivity in invited mode, closing this
 * activity; the skip button hands control back to the activity's loadRooms.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingInvitesAdapter;
import com.dalmeria.view.DividerItemDecoration;

public class LodgingInvitesFragment extends Fragment {

    /**
     * The cast in onCreate requires the host to be a LodgingActivity, whose inviteList feeds the
     * adapter.
     */
    private LodgingActivity activity;
    private LodgingInvitesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (LodgingActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging_invites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Get RecyclerView and its Layout Manager **/
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        adapter = new LodgingInvitesAdapter();
        // The list is handed over as the activity holds it when the view is created.
        adapter.setDataList(activity.inviteList);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());

        /** Configure RecyclerView **/
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingInvitesAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingInvitesAdapter.ViewHolder mView) {

                // Saved before the inner screen opens, because that screen first shows the cached
                // row; with enrolled false and invited set, its action button shows as a
                // confirmation.
                mView.lodging.setEnrolled(false);
                mView.lodging.saveToBD(getActivity());

                Intent intent = new Intent(getActivity(), LodgingInnerActivity.class);
                intent.putExtra("lodgingID", mView.lodging.getLodgingID());
                // Makes the inner screen's button send an invitation confirmation instead of a
                // join request.
                intent.putExtra("invited", true);

                getActivity().startActivity(intent);

                // Closing this activity keeps the back button from returning to the invitation
                // list.
                getActivity().finish();

            }
        });

        view.findViewById(R.id.buttonSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadRooms();
            }
        });
    }

}
