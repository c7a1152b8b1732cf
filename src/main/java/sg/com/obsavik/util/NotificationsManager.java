/*
 * Schedules delayed local notifications through AlarmManager and posts them when the alarm
 * broadcast comes back to this same receiver. TriggerNotification packs title, message, sound flag
 * and an ID into an Intent and wraps it in a broadcast PendingIntent whose request code is that
 * ID. onReceive later reads those extras and shows the notification under the same ID. IDs cycle
 * through a small shared static range, so ClearAllNotification can cancel every pending alarm by
 * rebuilding the matching PendingIntents. Each static entry point needs MainActivity.GetActivity()
 * to be non-null and otherwise does nothing.
 */
package sg.com.obsavik.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import sg.com.obsavik.monsterraiders.MainActivity;
import sg.com.obsavik.monsterraiders.R;

public class NotificationsManager extends BroadcastReceiver
{
	private static final int START_ID = 80000;
	/**
	 * END_ID is exclusive, so IDs run 80000 to 80009 and at most ten alarms stay distinct; an
	 * eleventh reuses an ID and, with FLAG_UPDATE_CURRENT, replaces that pending alarm's extras.
	 */
	private static final int END_ID = START_ID + 10;

	/**
	 * Next ID to hand out; being static, it starts again at START_ID whenever the class is loaded
	 * afresh.
	 */
	private static int m_nRunningID = START_ID;	

	@SuppressWarnings("deprecation") @Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String szTitle = intent.getExtras().getString("title");
		String szMsg = intent.getExtras().getString("msg");
		boolean bSound = intent.getExtras().getBoolean("se");
		// The ID is the alarm's request code, reused as the notification ID, so a later
		// notification with the same ID replaces the one on screen.
		int nID = intent.getExtras().getInt("nID");

		Intent resultIntent = new Intent(context, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent intentOpenMaster = PendingIntent.getActivity(context, 0, resultIntent, 0);

		NotificationCompat.Builder cNotify = new NotificationCompat.Builder(context);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		cNotify.setContentIntent(intentOpenMaster)
			.setSmallIcon(R.mipmap.ic_notification) 
			.setContentTitle(szTitle)
			.setContentText(szMsg);

		// When the "se" extra is false no sound is set on the builder.
		if(bSound)
			cNotify.setSound(soundUri);
		

		Notification n = cNotify.build();

		notificationManager.notify(nID, n);
	}

	public static void TriggerNotification(String szMsg, String szTitle, int nSecDelay, boolean bSound)
	{	
		MainActivity cMaster = MainActivity.GetActivity();
		if(cMaster == null)
			return;

		Intent intent = new Intent(cMaster, NotificationsManager.class);
		intent.putExtra("title", szTitle);
		intent.putExtra("msg", szMsg);
		intent.putExtra("se", bSound);
		intent.putExtra("nID", m_nRunningID);

		// The request code keeps this PendingIntent separate from others aimed at the same
		// receiver; extras alone would not.
		PendingIntent operation = PendingIntent.getBroadcast(cMaster, m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Example: after 80009 is used the counter reaches 80010, which equals END_ID, so it wraps
		// to 80000.
		m_nRunningID++;
		if(END_ID <= m_nRunningID)
			m_nRunningID = START_ID;


		AlarmManager am = (AlarmManager) cMaster.getSystemService(Context.ALARM_SERVICE);
		// The delay becomes milliseconds in int arithmetic before adding to the clock, e.g. 60
		// seconds gives now plus 60000 ms; RTC_WAKEUP wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSecDelay * 1000, operation);		
	}

	public static void ClearAllNotification()
	{
		MainActivity cMaster = MainActivity.GetActivity();
		if(cMaster == null)
			return;

		Intent intent = new Intent(cMaster, NotificationsManager.class);	

		AlarmManager am = (AlarmManager) cMaster.getSystemService(Context.ALARM_SERVICE);

		// Each rebuilt PendingIntent has the same component and request code as one scheduled
		// earlier, and extras are ignored when matching, so am.cancel finds and removes that
		// alarm.
		for(int nIndex = START_ID; END_ID > nIndex; ++nIndex)
		{
			PendingIntent operation = PendingIntent.getBroadcast(cMaster, nIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(operation);
		}

		// The next scheduled notification starts again from START_ID.
		m_nRunningID = START_ID;

		NotificationManager notificationManager = (NotificationManager)cMaster.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes notifications already shown by this app, not only those in the ID range.
		notificationManager.cancelAll();
	}

	public static boolean	IsNotificationEnabled()
	{
		MainActivity cMaster = MainActivity.GetActivity();
		if(cMaster == null)
			return false;

		NotificationManagerCompat notMan = NotificationManagerCompat.from(cMaster);
		if(notMan == null){return false;}

		return notMan.areNotificationsEnabled();
	}

}
