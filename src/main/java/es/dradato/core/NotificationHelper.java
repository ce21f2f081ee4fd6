/*
 * Builds and posts the app's system notifications. The constructor registers three channels on
 * Android 8 and later, using the user's vibrate and LED preferences. showNotification picks a
 * channel and options from an integer type and posts under that same integer as id, so each type
 * holds at most one notification, which cancelNotification removes. createConnectedNotification
 * builds a separate ongoing notification without needing an instance. Below Android 5,
 * notifications use the legacy constructor, and setLatestEventInfo is called by reflection.
 */
package es.dradato.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import es.dradato.R;
import es.dradato.activity.ChatActivity;
import es.dradato.preferences.Preferences;

/**
 * Helps to create notifications.
 */
public class NotificationHelper extends ContextWrapper {

	private NotificationManager notificationManager;
	/**
	 * Holds the last notification built by showNotification; each call replaces it, as it does the
	 * builder below.
	 */
	private Notification notification;
	private Preferences settings;
	private Builder builder;
	private Context context;

	/**
	* Initializes the helper.
	 *
	 * @param context The base context.
	 */
	NotificationHelper(Context context) {
		super(context);
		this.context = context;
		this.settings = new Preferences(context);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android 8 on. All three share the same light, vibration and
		// lock screen settings and differ in id, name and importance: channel_system is low, while
		// channel_mentions and channel_info are high. Sound is turned off on each channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Read once here, so the channels carry the preference values current when the helper
			// is created.
			boolean vibrate = this.settings.isVibrateHighlight();
			boolean lights = this.settings.isLedHighlight();
			NotificationChannel serviceChannel = new NotificationChannel("channel_system", getResources().getString(R.string.channel_system), NotificationManager.IMPORTANCE_LOW);
			serviceChannel.setDescription(getResources().getString(R.string.channel_system));
			serviceChannel.enableVibration(vibrate);
			serviceChannel.enableLights(lights);
			serviceChannel.setLightColor(Color.GREEN);
			serviceChannel.setSound(null, null);
			serviceChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
			serviceChannel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			// VISIBILITY_PRIVATE shows only the notification's basic details on a secure lock
			// screen.
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			this.notificationManager.createNotificationChannel(serviceChannel);
			NotificationChannel mentionsChannel = new NotificationChannel("channel_mentions", getResources().getString(R.string.channel_mentions), NotificationManager.IMPORTANCE_HIGH);
			mentionsChannel.setDescription(getResources().getString(R.string.channel_mentions));
			mentionsChannel.enableVibration(vibrate);
			mentionsChannel.enableLights(lights);
			mentionsChannel.setLightColor(Color.GREEN);
			mentionsChannel.setSound(null, null);
			mentionsChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			mentionsChannel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			mentionsChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			this.notificationManager.createNotificationChannel(mentionsChannel);
			NotificationChannel miscChannel = new NotificationChannel("channel_info", getResources().getString(R.string.channel_info), NotificationManager.IMPORTANCE_HIGH);
			miscChannel.setDescription(getResources().getString(R.string.channel_info));
			miscChannel.enableVibration(vibrate);
			miscChannel.enableLights(lights);
			miscChannel.setLightColor(Color.GREEN);
			miscChannel.setSound(null, null);
			miscChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			miscChannel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			miscChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			this.notificationManager.createNotificationChannel(miscChannel);
		}
	}

	/**
	 * Decodes the app icon on every call; both builders use it as the large icon.
	 */
	public static Bitmap createLargeIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
	}

	/**
	 * Returns, without posting it, the notification shown while connected; tapping it starts
	 * ChatActivity as a launcher entry in a new task.
	 */
	public static Notification createConnectedNotification(Context context) {

		Notification notification;
		Preferences settings = new Preferences(context);
		Intent openIntent = new Intent(context, ChatActivity.class);
		openIntent.setAction(Intent.ACTION_MAIN);
		openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity (context, 0, openIntent, 0);
		// The builder path is used from Android 5 on. Older versions set the text through
		// setLatestEventInfo, looked up by reflection, and any failure there is ignored, leaving a
		// notification with only its icon, ticker text and time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notification = new Notification(R.mipmap.icon, context.getResources().getString(R.string.app_name), System.currentTimeMillis());
			try {
				Method mSetLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				mSetLatestEventInfo.invoke(notification, context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.alert_connected), contentIntent);
			} catch (Exception ex) {}
		} else {
			Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From Android 8 on a channel id is required; this notification uses the
				// low-importance system channel.
				builder = new Builder(context, "channel_system");
			} else {
				builder = new Builder(context);
			}
			builder.setContentTitle(context.getResources().getString(R.string.app_name));
			builder.setContentText(context.getResources().getString(R.string.alert_connected));
			builder.setSmallIcon(R.drawable.ic_stat_default);
			builder.setLargeIcon(createLargeIcon(context));
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(contentIntent);
			builder.setVibrate(new long[]{});
			builder.setLights(Color.GREEN, 3000, 3000);
			builder.setCategory("progress");
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			builder.setAutoCancel(false);
			builder.setOngoing(false);
			builder.setColor(ContextCompat.getColor(context, R.color.colorMain));
			builder.setColorized(true);
			notification = builder.build();
		}
		// Assigning rather than OR-ing replaces every flag the builder set with FLAG_ONGOING_EVENT
		// alone.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	/**
	 * Shows a notification.
	 *
	 * @param type      The notification type.
	 * @param title     The notification title.
	 * @param subtitle  The notification subtitle.
	 * @param vibrate   A value indicating whether the notification should vibrate.
	 * @param sound     A value indicating whether the notification should sound.
	 * @param led       A value indicating whether the led should blink.
	 * @param count     Indicates the number of events behind the notification.
	 * @param highPrio  A value indicating whether the notification has a high priority.
	 */
	public void showNotification(int type, String title, String subtitle, boolean vibrate, boolean sound, boolean led, int count, boolean highPrio) {
		// Type 1 is the service notification: ongoing, not auto-cancelled and without big text.
		// Any other type is auto-cancelled when tapped and shows the whole subtitle as big text.
		// For example, type 3 with highPrio true goes to channel_info with high priority, and type
		// 2 goes to channel_mentions.
		boolean isService = type == 1;
		boolean cancel = type != 1;
		boolean inLockscreen = type != 1;
		Intent openIntent = new Intent(this.context, ChatActivity.class);
		openIntent.setAction(Intent.ACTION_MAIN);
		openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, openIntent, 0);
		// The caller's request vibrates only when the vibrate preference is also on; sound and led
		// are used as passed.
		vibrate = this.settings.isVibrateHighlight() && vibrate;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			this.notification = new Notification(R.mipmap.icon, subtitle, System.currentTimeMillis());
			try {
				Method mSetLatestEventInfo = this.notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				mSetLatestEventInfo.invoke(this.notification, context, title, subtitle, contentIntent);
				if (vibrate) {
					this.notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				if (sound) {
					this.notification.defaults |= Notification.DEFAULT_SOUND;
				}
				if (led) {
					this.notification.ledARGB = Color.GREEN;
					this.notification.ledOnMS = 300;
					this.notification.ledOffMS = 1000;
					this.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
			} catch (Exception ex) {
			}
		} else {
			String channel;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Channels by type: 1 goes to channel_system, 3 to channel_info and anything else
				// to channel_mentions. Below Android 8 there are no channels, and the priority set
				// below is what differs.
				channel = type == 1 ? "channel_system" : type == 3 ? "channel_info" : "channel_mentions";
				this.builder = new Builder(context, channel);
			} else {
				this.builder = new Builder(context);
			}
			this.builder.setContentTitle(title);
			this.builder.setContentText(subtitle);
			BigTextStyle style;
			// Only non-service notifications get the expanded text style; for type 1 the style is
			// set to null.
			if (cancel) {
				style = new BigTextStyle();
				style.bigText(subtitle);
			} else {
				style = null;
			}
			this.builder.setStyle(style);
			this.builder.setSmallIcon(R.drawable.ic_stat_default);
			this.builder.setLargeIcon(createLargeIcon(context));
			this.builder.setWhen(System.currentTimeMillis());
			this.builder.setContentIntent(contentIntent);
			this.builder.setVibrate(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			this.builder.setLights(Color.GREEN, 3000, 3000);
			this.builder.setCategory("progress");
			this.builder.setPriority(highPrio ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
			this.builder.setAutoCancel(inLockscreen);
			this.builder.setOngoing(isService);
			this.builder.setNumber(count);
			this.builder.setColorized(true);
			this.notification = this.builder.build();
		}
		// Both paths meet here and edit the built Notification directly; count is stored again in
		// its number field.
		this.notification.number = count;
		// For type 1 the flags are replaced by FLAG_ONGOING_EVENT, dropping anything the builder
		// set. This step must stay before the LED step, which ORs FLAG_SHOW_LIGHTS in afterwards.
		if (isService) {
			this.notification.flags = Notification.FLAG_ONGOING_EVENT;
		}
		if (sound) {
			this.notification.defaults |= Notification.DEFAULT_SOUND;
		}
		// The LED blinks green, 300 ms on and 1000 ms off, replacing the 3000/3000 timing the
		// builder set.
		if (led) {
			this.notification.ledARGB = Color.GREEN;
			this.notification.ledOnMS = 300;
			this.notification.ledOffMS = 1000;
			this.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		if (vibrate) {
			this.notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// The type doubles as the notification id, so a new call of the same type replaces the
		// notification already shown.
		this.postNotification(type, this.notification);
	}

	/**
	 * Cancels the notification of provided type.
	 *
	 * @param type The notification type.
	 */
	public void cancelNotification(int type){
		// Uses the type as id, matching postNotification.
		this.notificationManager.cancel(type);
	}

	/**
	 * Cancels all notifications.
	 */
	public void cancelAll(){
		// Removes ids 2 and 3 one by one, then everything the app posted; an exception from
		// cancelAll is ignored.
		this.notificationManager.cancel(2);
		this.notificationManager.cancel(3);
		try {
			this.notificationManager.cancelAll();
		} catch (Exception ex) {
		}
	}

	/**
	 * Posts a notification.
	 *
	 * @param type         The notification type.
	 * @param notification The notification.
	 */
	public void postNotification(int type, Notification notification) {
		this.notificationManager.notify(type, notification);
	}
}
