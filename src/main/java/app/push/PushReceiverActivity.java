/*
 * A base activity that listens for push broadcasts while it exists. onCreate registers one
 * receiver for seven push action strings. For each matching broadcast, the receiver reads the
 * "type" and "msg" extras and hands them to the protected isForeground, which subclasses can
 * override. onDestroy unregisters the receiver, and onResume cancels notification 1000.
 */
package app.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;

import com.dalnolin.postcard.application.AppLifecycle;

public class PushReceiverActivity extends PermissionActivity
{
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mBroadcastReceiver;
	private NotificationManager mNotificationManager;

	private void registerPushReceiver()
	{
		// The null guard keeps repeated calls from registering a second receiver.
		if (mBroadcastReceiver == null)
		{
			mBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					switch (intent.getAction())
					{
						case "com.dalnolin.postcard.send.postcard.new":
						case "com.dalnolin.postcard.incomming.postcard.new":
						case "com.dalnolin.postcard.incomming.postcard.reply":
						case "com.dalnolin.postcard.incomming.postcard.inquiry":
						case "com.dalnolin.postcard.incomming.postcard.notice":
						case "com.dalnolin.postcard.incomming.postcard.ad":
						case "com.dalnolin.postcard.incomming.talk.reply":

							if (intent != null) {
								String type = intent.getStringExtra("type");
								String message = intent.getStringExtra("msg");

								// The "msg" extra arrives as isForeground's json parameter.
								isForeground(type, message);
							}
							break;
					}
				}
			};
			// The filter's seven actions match the switch cases one for one, so every delivered
			// broadcast reaches the handler.
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.dalnolin.postcard.send.postcard.new");
			mIntentFilter.addAction("com.dalnolin.postcard.incomming.postcard.new");
			mIntentFilter.addAction("com.dalnolin.postcard.incomming.postcard.reply");
			mIntentFilter.addAction("com.dalnolin.postcard.incomming.postcard.inquiry");
			mIntentFilter.addAction("com.dalnolin.postcard.incomming.postcard.notice");
			mIntentFilter.addAction("com.dalnolin.postcard.incomming.postcard.ad");
			mIntentFilter.addAction("com.dalnolin.postcard.incomming.talk.reply");

			registerReceiver(mBroadcastReceiver, mIntentFilter);
		}
	}

	/**
	 * Returns false when AppLifecycle.get yields null, otherwise that object's isForeground
	 * answer.
	 */
	protected boolean isForeground(String type, String json)
	{
		AppLifecycle fn = AppLifecycle.get(PushReceiverActivity.this);

		if (fn == null)
			return false;

		return fn.isForeground();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutUtils.setStatusBarTranslucent(this, true);

		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		registerPushReceiver();
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the receiver field lets registerPushReceiver register a new one if it is called
		// again.
		if (mBroadcastReceiver != null)
		{
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
			mIntentFilter = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The manager is fetched in onCreate, so this normally cancels notification 1000 every
		// time the activity returns to the foreground.
		if (mNotificationManager != null)
			mNotificationManager.cancel(1000);
	}
}
