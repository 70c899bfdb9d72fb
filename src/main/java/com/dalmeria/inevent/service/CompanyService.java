/*
 * Loads the company tool configuration for one fixed company ID when a LoadCompanyToolEvent
 * arrives on the EventBus. The HTTP response goes out together with the requester's Context as
 * CompanyToolSaveEvent, and a failure cause goes out as CompanyErrorEvent. The constructor creates
 * a CompanyTool and registers it on the same bus, so that object receives events directly.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class CompanyService {

    private EventBus bus;
    private CompanyTool companyTool;
    public Calls calls;

    public CompanyService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.companyTool = new CompanyTool();
        // EventBus register throws if the object has no public @Subscribe methods, so CompanyTool
        // must keep at least one.
        this.bus.register(this.companyTool);
    }

    public interface Calls {

        /**
         * companyID is fixed in the path, so the call takes no parameters.
         */
        @GET("?action=company.tool.get&companyID=1002")
        Call<CompanyTool> getCompanyTool();
        
    }

    @Subscribe
    public void onLoadCompanyTool(final LoadCompanyToolEvent loadCompanyToolEvent) {
        calls.getCompanyTool().enqueue(new Callback<CompanyTool>() {
            @Override
            public void onResponse(Call<CompanyTool> call, Response<CompanyTool> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Forwards the whole response, so a non-2xx status, including the 401 above, still
                // reaches subscribers, with a null body.
                bus.post(new CompanyToolSaveEvent(response, loadCompanyToolEvent.context));
            }

            @Override
            public void onFailure(Call<CompanyTool> call, Throwable t) {
                bus.post(new CompanyErrorEvent(t));
            }
        });
    }


    public static class LoadCompanyToolEvent {
        public Context context = null;

        public LoadCompanyToolEvent(Context context) {
            this.context = context;
        }
    }

    public static class CompanyToolSaveEvent {
        public Response<CompanyTool> response = null;
        public Context context = null;

        public CompanyToolSaveEvent(Response<CompanyTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class CompanyToolLoadedEvent { }

    public static class CompanyErrorEvent {
        public Throwable throwable = null;

        public CompanyErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
