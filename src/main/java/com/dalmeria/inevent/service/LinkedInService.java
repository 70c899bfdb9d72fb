package com.dalmeria.inevent.service;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Stand-in for the LinkedIn sign-in service (OAuth and the member's profile), which cannot be
 * reached here: every request is answered with LinkedInUnavailableEvent. With a profile the app
 * signs in through SignInService.LinkedInDoSignInEvent and links through
 * PersonService.UpdateLinkedInEvent.
 */
public class LinkedInService {

	private EventBus bus;

	public LinkedInService(EventBus bus) {
		this.bus = bus;
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLinkedInAuth(LinkedInAuthEvent ev) {
		bus.post(new LinkedInUnavailableEvent());
	}

	public static class LinkedInAuthEvent {
	}

	public static class LinkedInUnavailableEvent {
	}
}
