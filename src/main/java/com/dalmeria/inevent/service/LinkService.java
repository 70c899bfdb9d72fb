package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.LinkItem;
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
 * Loads the company links shown in the menu. Storing them and reading them back is done by the
 * menu through the BD events below.
 */
public class LinkService extends AbstractService {

	public LinkService(EventBus bus, Context context) {
		super(bus, Calls.class, context);
	}

	public interface Calls {
		@GET("?action=company.link.find")
		Call<List<LinkItem>> find(@Query("companyID") Integer companyID);
	}

	/**
	 * Without an answer the stored links are loaded instead.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLinkList(LinkListEvent ev) {
		getCalls(Calls.class).find(ev.companyID).enqueue(new Callback<List<LinkItem>>() {
			@Override
			public void onResponse(Call<List<LinkItem>> call, Response<List<LinkItem>> response) {
				getBus().post(new LinkListResultEvent(response));
			}

			@Override
			public void onFailure(Call<List<LinkItem>> call, Throwable t) {
				getBus().post(new LinkListLoadFromBDEvent());
			}
		});
	}

	public static class LinkListEvent {
		public int companyID;

		public LinkListEvent(int companyID) {
			this.companyID = companyID;
		}
	}

	public static class LinkListResultEvent {
		public Response<List<LinkItem>> response;

		public LinkListResultEvent(Response<List<LinkItem>> response) {
			this.response = response;
		}
	}

	public static class LinkListSaveBDEvent {
		public List<LinkItem> linkItems;

		public LinkListSaveBDEvent(List<LinkItem> linkItems) {
			this.linkItems = linkItems;
		}
	}

	public static class LinkListLoadFromBDEvent {
	}

	public static class LinkListFromBDEvent {
		public List<LinkItem> linkItems;

		public LinkListFromBDEvent(List<LinkItem> linkItems) {
			this.linkItems = linkItems;
		}
	}
}
