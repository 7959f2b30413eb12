package com.torvora.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvora.android.activity.CabmaniaSyncService;
import com.torvora.android.base.BaseConstants;

/**
 * Starts the background ride sync on boot when it is enabled.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (BaseConstants.SYNC_SERVICE_ENABLED)
			context.startService(new Intent(context, CabmaniaSyncService.class));
	}
}
