package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.GamingTasksFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GamingTest extends EventToolsTest {

    /** The event's missions from the menu, each with its points and the guest's state; guests get no ranking. */
    @Test
    public void missionList() {
        enter("carla@example.com", "carla123", 1);
        Activity gaming = fromMenu(Tab.Type.GAMIFICATION);
        RecyclerView missions = missions(gaming);
        assertEquals("Visit three sponsor booths", text(item(missions, 0), R.id.text));
        assertEquals("50", text(item(missions, 0).findViewById(R.id.pointsTag), R.id.tagValue));
        assertEquals(gaming.getString(R.string.completed), text(item(missions, 0).findViewById(R.id.statusTag), R.id.tagValue));
        assertEquals(gaming.getString(R.string.pending), text(item(missions, 1).findViewById(R.id.statusTag), R.id.tagValue));
        assertNull(shadowOf(gaming).getOptionsMenu().findItem(R.id.ranking));
    }

    /** A mission's detail; "I did it" sends it for the organizers' approval. */
    @Test
    public void doAMission() {
        enter("ana@example.com", "ana123", 1);
        Activity gaming = fromMenu(Tab.Type.GAMIFICATION);
        RecyclerView missions = missions(gaming);
        waitFor("missions stored", () -> stored(2));
        item(missions, 1).performClick();
        Activity detail = open(gaming);
        assertEquals("Ask a question in a session", text(detail.findViewById(android.R.id.content), R.id.taskTitle));
        View empty = detail.findViewById(R.id.personEmptyState);
        waitFor("people who did it", () -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.getVisibility());

        TextView submit = (TextView) detail.findViewById(R.id.btnSubmit);
        assertEquals(detail.getString(R.string.submit), submit.getText().toString());
        submit.performClick();
        waitFor("sent", () -> submit.getText().toString().equals(detail.getString(R.string.waiting_approval)));

        detail.finish();
        back(detail);
        ((GamingTasksFragment) ((FragmentActivity) gaming).getSupportFragmentManager().findFragmentByTag(GamingTasksFragment.TAG)).onRefresh();
        waitFor("missions again", () -> text(item(missions, 1).findViewById(R.id.statusTag), R.id.tagValue).equals(gaming.getString(R.string.sent)));
    }

    /** Staff open the ranking from the missions: who has points, most first. */
    @Test
    public void leaderboard() {
        enter("staff@example.com", "staff123", 1);
        Activity gaming = fromMenu(Tab.Type.GAMIFICATION);
        missions(gaming);
        shadowOf(gaming).clickMenuItem(R.id.ranking);
        Activity podium = open(gaming);
        RecyclerView ranking = (RecyclerView) podium.findViewById(R.id.recyclerView);
        waitFor("ranking", () -> ranking.getAdapter().getItemCount() == 1);
        assertEquals("Carla Souza", text(item(ranking, 0), R.id.txtUser));
    }

    private static RecyclerView missions(Activity gaming) {
        RecyclerView missions = (RecyclerView) gaming.findViewById(R.id.recyclerView);
        waitFor("missions", () -> missions.getAdapter().getItemCount() == 2);
        return missions;
    }

    private static boolean stored(int gamificationID) {
        try {
            return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getGamificationDao().queryForId(gamificationID) != null;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }


    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
