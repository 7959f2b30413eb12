/*
 * Polls the server for the signed-in customer's rides while the service runs, and posts a
 * notification when new bids arrive. Each start command schedules a task on a shared Timer. While
 * the device is online, that task reloads the customer from the database and sends a get-rides
 * request, using either the stored password or a token as the credential.
 * onGetMyRidesResultReceived, which is also called directly when building the request fails,
 * raises a notification that opens MyRidesTabsActivity. onDestroy cancels the timer, which stops
 * every scheduled poll.
 */
package com.torvora.android.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvora.android.base.BaseConstants;
import com.torvora.android.R;
import com.torvora.android.base.BaseActivity;
import com.torvora.android.base.BaseService;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.task.GetMyRidesTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CabmaniaSyncService extends BaseService {

	public static String TAG = "CabmaniaSyncService";

	/**
	 * A single Timer runs every scheduled tick on its own background thread, not on the main
	 * thread.
	 */
	private Timer mainTimer = new Timer();

	private Intent myLauncherIntent = null;

	/**
	 * Static, so every service instance shares it and it outlives any one of them; setMainActivity
	 * sets it.
	 */
	public static BaseActivity MAIN_ACTIVITY;

	public static void setMainActivity(BaseActivity activity) {
		MAIN_ACTIVITY = activity;
	}

	/**
	 * Delay before the first tick is 0 ms, so the first poll starts at once, and the period
	 * between ticks is 30000 ms, or 30 seconds.
	 */
	private static long DELAY_INTERVAL = 0;
	private static long UPDATE_INTERVAL = 30000;

	Customer _customer;
	Context context = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Any exception while scheduling is printed and swallowed, and the base class still picks the
	 * restart mode through the return value.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// Each call schedules another task on the same timer, so repeated start commands add
			// further polling tasks.
			_startService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_shutdownService();
		Log.d(TAG, "CabmaniaSyncService stopped");
	}

	private void _startService() {

		myLauncherIntent = new Intent(Intent.ACTION_MAIN);
		myLauncherIntent.setClassName(this, getClass().getName());
		myLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		mainTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {

					Log.i(TAG, "Tick...");

					// Offline ticks skip the request entirely. The customer is reloaded on every
					// online tick, so a logout or a credential change takes effect at the next
					// poll.
					if (isOnline()) {
						_customer = getCustomerFromDB();
						if (_customer != null) {
							try {
								getMyRides();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// The sleep holds the timer thread for one more UPDATE_INTERVAL after the
					// work, and an interruption during it is only logged.
					Thread.sleep(UPDATE_INTERVAL);
				} catch (InterruptedException ie) {
					Log.e(TAG, "CabmaniaSyncService timer1 InterruptedException" + ie.toString());
				}
			}
		}, DELAY_INTERVAL, UPDATE_INTERVAL);
	}

	/**
	 * A network that is still connecting counts as online, so a request may be sent before the
	 * connection is fully up.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void getMyRides() {
		Log.i(TAG, "getMyRides");
		StringPairSet[] stringPairSet = new StringPairSet[2];

		// Both pairs are created up front so that the setters below never reach a null slot.
		for (int x = 0; x < stringPairSet.length; x++) {
			stringPairSet[x] = new StringPairSet();
		}

		try {

			stringPairSet[0].setString1("cususername");
			stringPairSet[0].setString2(_customer.get_email());

			// A non-empty password wins, otherwise a non-empty token is used. With neither, the
			// cached customer is dropped and no request is made. For example, an empty password
			// with a token set sends custoken.
			if (_customer.get_password() != null && !_customer.get_password().equals("")) {
				stringPairSet[1].setString1("cuspassword");
				stringPairSet[1].setString2(_customer.get_password());

			} else if (_customer.get_token() != null && !_customer.get_token().equals("")) {
				stringPairSet[1].setString1("custoken");
				stringPairSet[1].setString2(_customer.get_token());
			} else {
				_customer = null;
				return;
			}

			// The task gets the service as its context, the app name and password from string
			// resources, the base URL, the get-rides path and the two pairs.
			GetMyRidesTask task = new GetMyRidesTask(CabmaniaSyncService.this, getString(R.string.cabmania_app_name), getString(R.string.cabmania_app_password), BaseConstants.BASE_URL, "/api/customer/get-rides/", stringPairSet);
			task.startTask();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or starting the task is reported as no jobs and no new
			// bids, so no notification is raised.
			onGetMyRidesResultReceived(null, false);
		}

	}

	@Override
	public void onGetMyRidesResultReceived(ArrayList<APIJob> jobs, Boolean newBids) {
		Log.i(TAG, "onGetMyRidesResultReceived");

		if (newBids) {
			// The fixed NOTIFICATION_ID makes each new-bid notification replace the previous one.
			// RatingActivity cancels this same ID.
			raiseNotification(getString(R.string.notification_new_bid_title), getString(R.string.notification_new_bid_text), 0, BaseConstants.NOTIFICATION_ID);
		}

	}

	/**
	 * Builds a notification that plays the default notification sound. A content intent that opens
	 * the rides screen is attached only on Jelly Bean and later.
	 */
	@SuppressLint("NewApi")
	private void raiseNotification(CharSequence title, CharSequence text, int messageID, int notificationID) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Intent resultIntent = new Intent(this, MyRidesTabsActivity.class);

		// This ensures that navigating backward from the Activity leads out of
		// your application to the Home screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(CabmaniaMainMapActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each call.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationID, mBuilder.build());
	}

	private void _shutdownService() {
		// A cancelled Timer rejects new tasks, so this instance cannot restart polling after
		// shutdown.
		if (mainTimer != null)
			mainTimer.cancel();
	}
}
