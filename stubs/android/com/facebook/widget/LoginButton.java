// Stand-in for the Facebook SDK 3 login button: a plain button that signs no one in by itself.
// When a run or test calls Session.signIn(user), every live button hands that user to its
// UserInfoChangedCallback, as the SDK does after a sign-in.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.model.GraphUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	/**
	 * Buttons made since the application last changed (Robolectric makes a new one per test), so
	 * buttons left over from an earlier test are not told.
	 */
	private static final List<WeakReference<LoginButton>> buttons = new ArrayList<WeakReference<LoginButton>>();
	private static Context buttonsApplication;

	private List<String> readPermissions;
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setText("Log in with Facebook");
		Context application = getContext().getApplicationContext();
		if (application != buttonsApplication) {
			buttons.clear();
			buttonsApplication = application;
		}
		buttons.add(new WeakReference<LoginButton>(this));
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	/**
	 * Called by Session.signIn (use that): every button whose activity is neither finishing nor
	 * destroyed calls its UserInfoChangedCallback with the user.
	 */
	public static void userInfoFetched(GraphUser user) {
		List<LoginButton> live = new ArrayList<LoginButton>();
		for (Iterator<WeakReference<LoginButton>> it = buttons.iterator(); it.hasNext();) {
			LoginButton button = it.next().get();
			Activity activity = button == null ? null : activityOf(button.getContext());
			if (button == null || (activity != null && (activity.isFinishing() || activity.isDestroyed())))
				it.remove();
			else
				live.add(button);
		}
		for (LoginButton button : live) {
			if (button.userInfoChangedCallback != null)
				button.userInfoChangedCallback.onUserInfoFetched(user);
		}
	}

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
