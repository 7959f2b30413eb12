// Stand-in for the Facebook SDK 3 session: signs no one in by itself and calls no network. A run
// or test hands it the user who signs in through signIn(GraphUser).
package com.facebook;

import android.content.Context;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	/**
	 * Callbacks of resumed UiLifecycleHelpers. As in the SDK they follow whichever session is
	 * active, and are told of its state changes.
	 */
	private static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	/**
	 * Closes the session for good; a closed session is never opened again.
	 */
	public final void closeAndClearTokenInformation() {
		changeState(SessionState.CLOSED);
	}

	/**
	 * Entry point for runs and tests, to be called on the main thread: the given user signs in.
	 * The active session opens (a new one is made active when there is none or it is closed), the
	 * resumed UiLifecycleHelpers' callbacks are told OPENED, and every live LoginButton calls its
	 * UserInfoChangedCallback with the user, as the SDK does after a sign-in.
	 */
	public static void signIn(GraphUser user) {
		Session session = activeSession;
		if (session == null || session.isClosed()) {
			session = new Session(null);
			setActiveSession(session);
		}
		session.changeState(SessionState.OPENED);
		LoginButton.userInfoFetched(user);
	}

	static void addHelperCallback(StatusCallback callback) {
		if (!helperCallbacks.contains(callback))
			helperCallbacks.add(callback);
	}

	static void removeHelperCallback(StatusCallback callback) {
		helperCallbacks.remove(callback);
	}

	private void changeState(SessionState newState) {
		state = newState;
		if (this != activeSession)
			return;
		for (StatusCallback callback : new ArrayList<StatusCallback>(helperCallbacks))
			callback.call(this, newState, null);
	}
}
