package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as ringtone, notification or alarm sound. SKELETON: to be completed.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
}
