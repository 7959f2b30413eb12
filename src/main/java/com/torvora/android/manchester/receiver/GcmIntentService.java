package com.torvora.android.manchester.receiver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvora.android.manchester.R;
import com.torvora.android.manchester.SplashActivity;
import com.torvora.android.base.BaseConstants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Runs on the IntentService worker thread and turns GCM data messages carrying a "message" extra
 * into a single notification.
 */
public class GcmIntentService extends IntentService {
	public static String TAG = "GcmIntentService";
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras can be null or empty; all work is skipped then, but the wake lock is still
        // released at the end.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Just ignore any message
             * types you're not interested in, or that you don't recognize.
             */
            Log.i(TAG, "Received: " + extras.toString());

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	// send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	// deleted messages are ignored
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// Post notification of received message.
            	String gcm_message = extras.getString("message");
            	
            	// Data messages without a "message" key are dropped silently.
            	if (gcm_message != null){
	            	sendNotification(gcm_message);
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * notifyId must match the id given to notify(), which sendNotification fixes at BaseConstants.NOTIFICATION_ID.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }
    
    /**
     * msg is the server's message id; it picks the title and text and travels to SplashActivity as
     * GCM_MSG_ID.
     */
    private void sendNotification(String msg) {
    	Log.i(TAG, msg);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // get notification message id from server so that the app can 
    	// take an action based on the result
    	//  the following id's are received:
    	//  NEW_SYSTEM_BID: New bid for a system request
    	//  NEW_BID: New bid for a manual request
    	//  OFFER_ACCEPTED: Bid accepted
    	//  RATING_REMINDER: Reminder to rate
        
        Intent i = new Intent(this, SplashActivity.class);
        Bundle b = new Bundle();
        b.putString("GCM_MSG_ID", msg);
        i.putExtras(b);
        // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT is what puts this
        // GCM_MSG_ID into an existing pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 
        		PendingIntent.FLAG_UPDATE_CURRENT);

        	String ContentTitle = getString(R.string.app_name);
            String ContentMessage = getString(R.string.notification_general_messgae);
        
        if (msg.equals("NEW_SYSTEM_BID")){
        	ContentTitle = getString(R.string.notification_new_system_bid_title);
        	ContentMessage = getString(R.string.notification_new_system_bid_text);
        }else if (msg.equals("NEW_BID")){
        	ContentTitle = getString(R.string.notification_new_bid_title);
        	ContentMessage = getString(R.string.notification_new_bid_text);
        }else if (msg.equals("OFFER_ACCEPTED")){
        	ContentTitle = getString(R.string.notification_offer_accepted_title);
        	ContentMessage = getString(R.string.notification_offer_accepted_text);
        }else if (msg.equals("RATING_REMINDER")){
        	// keeps the default title, message and content intent
        }else{
	        // Flag 0 returns any existing matching pending intent unchanged, with the extras it
	        // was created with.
	        contentIntent = PendingIntent.getActivity(this, 0, i, 
	            		0);
        }
        
        int drawable = R.drawable.ic_launcher;
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(drawable)
        .setContentTitle(ContentTitle)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(ContentMessage))
        .setContentText(ContentMessage)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        
        mBuilder.setContentIntent(contentIntent);

        // A fixed id means each new notification replaces the previous one instead of stacking.
        mNotificationManager.notify(BaseConstants.NOTIFICATION_ID, mBuilder.build());
    }
}
