/*
 * Carries every account request through the EventBus to the server: password sign-in, Facebook and
 * LinkedIn sign-in, sign-up, password recovery and password change. Each request event has one
 * async handler. The handler copies the event's fields into the matching Calls method, enqueues
 * the call, and posts a response event holding the raw Retrofit Response, or an empty error event
 * when no response arrived. Sign-in, sign-up and recovery responses echo the username back, so
 * subscribers can tie a reply to the account. No handler looks at the HTTP status.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class SignInService {
    private EventBus bus;
    private Calls calls;

    public interface Calls {

        /**
         * The username goes in the URL query, while the password goes in the form body. The
         * companyID is fixed in the path.
         */
        @FormUrlEncoded
        @POST("?action=person.signIn&companyID=1002")
        Call<JsonResponse> signIn(@Query("username") String username,
                                  @Field("password") String password);

        /**
         * A GET with the Facebook access token as a query parameter and no body.
         */
        @GET("?action=facebook.signIn")
        Call<JsonResponse> signInWithFacebook(@Query("facebookToken") String accessToken);

        /**
         * Every profile value is a form field, and Retrofit omits a field whose value is null. The
         * reply is converted straight into a Person instead of a JsonResponse.
         */
        @FormUrlEncoded
        @POST("?action=linkedIn.signIn")
        Call<Person> signInWithLinkedIn(@Field("id") String id,
                                        @Field("siteStandardProfileRequestURL") String  siteStandardProfileRequest,
                                        @Field("firstName") String firstName,
                                        @Field("lastName") String lastName,
                                        @Field("headline") String headline,
                                        @Field("emailAddress") String email,
                                        @Field("pictureUrl") String pictureUrl,
                                        @Field("publicProfileUrl") String publicProfileUrl);

        /**
         * Unlike signIn and signUp, the companyID is a parameter here, so the caller must supply
         * it.
         */
        @GET(value = "?action=person.sendRecovery")
        Call<JsonResponse> forgotPassword(@Query("username") String username,
                                          @Query("companyID") String companyID);

        /**
         * The Java parameter email is sent under the form name "username", the same name signIn
         * uses.
         */
        @FormUrlEncoded
        @POST(value = "?action=person.create&companyID=1002")
        Call<JsonResponse> signUp(@Field("name") String name, @Field("username") String email,
                                  @Field("password") String password);

        /**
         * The session token goes in the query, and the new password goes in the form body.
         */
        @FormUrlEncoded
        @POST("?action=person.changePassword")
        Call<JsonResponse> changePassword(@Query("tokenID") String tokenID,
                                          @Field("newPassword") String newPassword);
    }

    public SignInService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * Every handler in this class posts its result event for any HTTP status. Its error event
     * fires only when no response arrived at all.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFacebookSignIn(FacebookDoSignInEvent ev) {

        calls.signInWithFacebook(ev.facebookToken).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new FacebookSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new FacebookSignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInSignIn(LinkedInDoSignInEvent ev) {

        // Passes the eight LinkedIn fields in the exact order that signInWithLinkedIn declares
        // them. Reordering either side would silently swap values, since all of them are Strings.
        calls.signInWithLinkedIn(ev.id, ev.siteStandardProfileRequest, ev.firstName, ev.lastName,
                ev.headline, ev.email, ev.pictureUrl, ev.publicProfileUrl).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new LinkedInSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new LinkedInSignInErrorEvent());
            }
        });
    }

    /**
     * The username is echoed into the response event because the JsonResponse alone may not say
     * which account it answers.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignIn(final SignInEvent ev) {

        calls.signIn(ev.username, ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new SignInService.SignInResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignInService.SignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onForgotPasswordEvent(final ForgotPasswordEvent ev) {

        // String.valueOf(1002) yields "1002", the same value the signIn and signUp paths
        // hard-code. Changing one of them does not change the others.
        calls.forgotPassword(ev.username, String.valueOf(1002)).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new SignInService.ForgotPasswordResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignInService.ForgotPasswordErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignUpEvent(final SignUpEvent ev) {

        // The event's username is sent under the form name "username".
        calls.signUp(ev.name, ev.username, ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new SignInService.SignUpResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignInService.SignUpErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePassword(final ChangePasswordEvent changePasswordEvent){
        // Calls getTokenID() on the event's person without a null check, so person must be set.
        calls.changePassword(changePasswordEvent.person.getTokenID(), changePasswordEvent.password)
        .enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new ChangePasswordResponseEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ChangePasswordErrorEvent());
            }
        });
    }

    /**
     * The constructor takes the password first and the person second, the reverse of the
     * user-first order in the other request events.
     */
    public static class ChangePasswordEvent{
        public final String password;
        public final Person person;

        public ChangePasswordEvent(String password, Person person) {
            this.password = password;
            this.person = person;
        }
    }

    /**
     * Wraps the raw reply. Its body is null when the status is not 2xx.
     */
    public static class ChangePasswordResponseEvent{
        public final Response<JsonResponse> jsonResponse;

        public ChangePasswordResponseEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Carries no fields, so it only reports that no HTTP response came back.
     */
    public static class ChangePasswordErrorEvent{}

    public static class SignUpEvent {
        public final String name;
        public final String username;
        public final String password;

        public SignUpEvent(String name, String username, String password) {
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Keeps the submitted username next to the reply, for use after the request finishes.
     */
    public static class SignUpResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        public final String username;

        public SignUpResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    public static class SignUpErrorEvent {
    }

    /**
     * Only the username is carried. The handler adds the companyID when it builds the call.
     */
    public static class ForgotPasswordEvent {
        public final String username;

        public ForgotPasswordEvent(String username) {
            this.username = username;
        }
    }

    public static class ForgotPasswordResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        public final String username;

        public ForgotPasswordResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    public static class ForgotPasswordErrorEvent {
    }

    public static class SignInEvent {
        public final String username;
        public final String password;

        public SignInEvent(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Pairs the server's reply with the username the sign-in was attempted for.
     */
    public static class SignInResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        public final String username;

        public SignInResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    public static class SignInErrorEvent {
    }

    /**
     * Despite its name, jsonResponse holds a Response whose body is a Person.
     */
    public static class LinkedInSignedInEvent {
        public final Response<Person> jsonResponse;

        public LinkedInSignedInEvent(Response<Person> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class LinkedInSignInErrorEvent {
    }

    /**
     * Unlike the other events, its fields are public and not final. The async handler sends
     * whatever values they hold when it runs.
     */
    public static class LinkedInDoSignInEvent {
        public String id;
        public String siteStandardProfileRequest;
        public String firstName;
        public String lastName;
        public String headline;
        public String email;
        public String pictureUrl;
        public String publicProfileUrl;

        public LinkedInDoSignInEvent(String id, String siteStandardProfileRequest, String firstName, String lastName, String headline, String email, String pictureUrl, String publicProfileUrl) {
            this.id = id;
            this.siteStandardProfileRequest = siteStandardProfileRequest;
            this.firstName = firstName;
            this.lastName = lastName;
            this.headline = headline;
            this.email = email;
            this.pictureUrl = pictureUrl;
            this.publicProfileUrl = publicProfileUrl;
        }
    }

    /**
     * Holds the raw Facebook sign-in reply, which subscribers must check for status before using
     * the body.
     */
    public static class FacebookSignedInEvent {
        public final Response<JsonResponse> jsonResponse;

        public FacebookSignedInEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class FacebookSignInErrorEvent {
    }

    /**
     * Holds only the Facebook access token, which the handler sends as the facebookToken query
     * parameter.
     */
    public static class FacebookDoSignInEvent {
        public final String facebookToken;

        public FacebookDoSignInEvent(String facebookToken) {
            this.facebookToken = facebookToken;
        }
    }
}
