package com.dalmeria.inevent;

import static com.dalmeria.inevent.PeopleSession.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.List;

public class PeopleRankingTest extends AppTest {

    /** The ranking lists the event's people by engagement, with their share of the top. */
    @Test
    public void rankingListsPeopleByEngagement() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        PeopleRankingActivity a = start(PeopleRankingActivity.class, new Intent());
        View list = a.findViewById(R.id.recyclerView);
        await("ranking", () -> texts(list, R.id.name).size() == 3);
        assertEquals(List.of("Carla Souza", "Ana Lima", "Bruno Costa"), texts(list, R.id.name));
        assertEquals(List.of("100%", "50%", "0%"), texts(list, R.id.percentage));
    }
}
