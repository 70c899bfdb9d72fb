package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Gaming (missions): the tasks of an event, the people who did a task, completing a task and the
 * ranking. Each request event becomes a Retrofit call whose answer is posted back on the bus.
 */
public class GamingService extends AbstractService {

	public GamingService(EventBus bus, Context context) {
		super(bus, Calls.class, context);
	}

	public interface Calls {
		@GET("?action=gamification.find")
		Call<List<GamificationTask>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

		@GET("?action=gamification.ranking")
		Call<List<JsonResponse>> ranking(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

		@GET("?action=gamification.person.find")
		Call<List<Person>> findPeople(@Query("tokenID") String tokenID, @Query("gamificationID") Integer gamificationID, @Query("selection") String selection);

		@GET("?action=gamification.person.bind")
		Call<Void> bind(@Query("tokenID") String tokenID, @Query("gamificationID") Integer gamificationID);
	}

	private static String token(Person user) {
		return user == null ? null : user.getTokenID();
	}

	private void checkUnauthorized(Response<?> response) {
		if (response.code() == 401)
			getBus().post(new InEvent.UnauthorizedEvent());
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadGamingTasks(LoadGamingTasks ev) {
		getCalls(Calls.class).find(token(ev.user), ev.event.getEventID()).enqueue(new Callback<List<GamificationTask>>() {
			@Override
			public void onResponse(Call<List<GamificationTask>> call, Response<List<GamificationTask>> response) {
				checkUnauthorized(response);
				getBus().post(new GamingTasksLoaded(response));
			}

			@Override
			public void onFailure(Call<List<GamificationTask>> call, Throwable t) {
				getBus().post(new LoadGamingTaskError());
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadGamificationLeaderboard(LoadGamificationLeaderboard ev) {
		getCalls(Calls.class).ranking(token(ev.user), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
			@Override
			public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
				checkUnauthorized(response);
				getBus().post(new GamificationLeaderboardLoaded(response));
			}

			@Override
			public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
				getBus().post(new LoadGamificationLeaderboardError());
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadGamingTaskPersons(LoadGamingTaskPersons ev) {
		getCalls(Calls.class).findPeople(token(ev.user), ev.task.getGamificationID(), ev.selection).enqueue(new Callback<List<Person>>() {
			@Override
			public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
				checkUnauthorized(response);
				getBus().post(new LoadTaskPersonLoaded(response));
			}

			@Override
			public void onFailure(Call<List<Person>> call, Throwable t) {
				getBus().post(new LoadTaskPersonError());
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onBindGamingTask(final BindGamingTask ev) {
		getCalls(Calls.class).bind(token(ev.user), ev.task.getGamificationID()).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				checkUnauthorized(response);
				getBus().post(new GamingTaskBinded(response, ev.task));
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				getBus().post(new GamingTaskBindedError());
			}
		});
	}

	public static class LoadGamingTasks {
		public Person user;
		public Event event;

		public LoadGamingTasks(Person user, Event event) {
			this.user = user;
			this.event = event;
		}
	}

	public static class GamingTasksLoaded {
		public Response<List<GamificationTask>> response;

		public GamingTasksLoaded(Response<List<GamificationTask>> response) {
			this.response = response;
		}
	}

	public static class LoadGamingTaskError {
	}

	public static class LoadGamificationLeaderboard {
		public Person user;
		public Event event;

		public LoadGamificationLeaderboard(Person user, Event event) {
			this.user = user;
			this.event = event;
		}
	}

	public static class GamificationLeaderboardLoaded {
		public Response<List<JsonResponse>> response;

		public GamificationLeaderboardLoaded(Response<List<JsonResponse>> response) {
			this.response = response;
		}
	}

	public static class LoadGamificationLeaderboardError {
	}

	/**
	 * selection narrows the people, e.g. "confirmed".
	 */
	public static class LoadGamingTaskPersons {
		public Person user;
		public GamificationTask task;
		public String selection;

		public LoadGamingTaskPersons(Person user, GamificationTask task, String selection) {
			this.user = user;
			this.task = task;
			this.selection = selection;
		}
	}

	public static class LoadTaskPersonLoaded {
		public Response<List<Person>> personList;

		public LoadTaskPersonLoaded(Response<List<Person>> personList) {
			this.personList = personList;
		}
	}

	public static class LoadTaskPersonError {
	}

	public static class BindGamingTask {
		public Person user;
		public GamificationTask task;

		public BindGamingTask(Person user, GamificationTask task) {
			this.user = user;
			this.task = task;
		}
	}

	public static class GamingTaskBinded {
		public Response<Void> response;
		public GamificationTask gamificationTask;

		public GamingTaskBinded(Response<Void> response, GamificationTask gamificationTask) {
			this.response = response;
			this.gamificationTask = gamificationTask;
		}
	}

	public static class GamingTaskBindedError {
	}
}
