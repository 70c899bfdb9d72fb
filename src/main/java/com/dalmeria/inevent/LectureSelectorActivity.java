/*
 * Lets the user pick one lecture of the current event from a list and returns the choice to the
 * caller as the result code, with no result Intent. onCreate queries the local database and closes
 * at once when there is nothing to show. Otherwise it binds the rows to a ScheduleAdapter whose
 * click listener finishes with the chosen activity ID.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LectureSelectorActivity extends ToolbarActivity {

	private GlobalContents globalContents;
    /**
     * Always this activity. It is kept so the anonymous listener can test it against
     * ScheduleFragment.OnScheduleItemSelected.
     */
    private ToolbarActivity mainActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_lecture_selector);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ActivitySelector);

        this.mainActivity = this;

        // Optional list of activity IDs to leave out, passed in by the caller. Whether it is
        // present also decides which filter the query uses.
        ArrayList<Integer> excludeIds = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            excludeIds = extras.getIntegerArrayList("excludeIds");
        }
		
		toSendMessage = true;
		
        globalContents = GlobalContents.getGlobalContents(this);

        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        List<SortableModel> lectureList = new ArrayList<>();
        try
        {
            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(this).getLectureDao();
            QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao.queryBuilder();
            Where<Lecture, Integer> lectureWhere = lectureBuilder.where();

            // Without exclusions, the list holds this event's lectures whose approved column is
            // not "1". With exclusions, it holds every lecture of the event except the listed IDs,
            // whatever their approval. Both are sorted by dateBegin, earliest first.
            if (excludeIds == null) {
                lectureWhere.eq("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID())).and().ne("approved", "1");
            } else {
                lectureWhere.eq("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID())).and().notIn("activityID", excludeIds);
            }

            lectureBuilder.setWhere(lectureWhere);
            lectureBuilder.orderBy("dateBegin", true);

            lectureList.addAll(lectureBuilder.query());
        }
        catch (SQLException e)
        {
            // On a query failure the activity closes without setting a result, so the caller gets
            // Android's default RESULT_CANCELED, which is 0.
            finish();
            return;
        }

        if (lectureList.size() == 0)
        {
            // Result 0 signals an empty list. It equals Activity.RESULT_CANCELED, so the caller
            // receives the same code as on the failure path above.
            setResult(0);
            finish();
            return;
        }

        ScheduleAdapter adapter = new ScheduleAdapter(this);
        adapter.setDataList(lectureList);

        LinearLayoutManager layoutManager=new LinearLayoutManager(recyclerView.getContext());

        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnClickListener(new ScheduleAdapter.OnClickListener()
        {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos)
            {
                Lecture lecture = (Lecture)((ScheduleAdapter.ViewHolder)viewHolder).object;

                // The chosen lecture's activity ID becomes the result code itself, so the caller
                // reads the selection from resultCode.
                setResult(lecture.getActivityID());
                finish();

                // Called after finish(), so the closing uses the selector's own animation pair.
                overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
            }

            @Override
            public void onLeftButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onRightButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                // Forwards the row's model only when this activity is an OnScheduleItemSelected.
                // Otherwise the right button does nothing.
                SortableModel model = ((ScheduleAdapter.ViewHolder)viewHolder).object;
                if(mainActivity instanceof ScheduleFragment.OnScheduleItemSelected) {
                    ((ScheduleFragment.OnScheduleItemSelected)mainActivity).onItemSelected(model);
                }
            }
        });
	}


	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(parent, name, context, attrs);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow goes through onBackPressed, so it also returns -1.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back sets result -1 itself instead of calling super, then closes with the selector
        // animation. Since -1 is the value of Activity.RESULT_OK and 0 is used for an empty list,
        // callers tell these apart from a chosen activity ID only by value.
        setResult(-1);
        finish();
        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }
}
