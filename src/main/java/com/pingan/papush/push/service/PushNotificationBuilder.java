/*
 * Builds notifications with an app-supplied layout. construct copies the base builder's sound,
 * vibration, icon, flags and defaults onto a new Notification. If a layout id is set, it also
 * fills a RemoteViews with the icon, title, text and current time. The five view ids and the
 * optional icon drawable are resource ids given by the app. writeObject and readObject serialize
 * every setting by hand in a fixed order, so the two must stay in step field for field.
 */
package com.pingan.papush.push.service;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

import com.pingan.papush.push.util.PushUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;

/**
 * 自定义布局通知栏,参考{@link PushBaseNotificationBuilder}使用
 *
 */
public class PushNotificationBuilder extends PushBaseNotificationBuilder {
	

	private int mLayoutId;

	private int mLayoutTitleId;

	private int mLayoutTextId;

	private int mLayoutIconId;

	private int mLayoutTimeId;
	
	/**
	 * Drawable shown in the layout's icon view. When it is 0, construct falls back to the status
	 * bar icon.
	 */
	private  int mLayoutIconDrawable;

	public PushNotificationBuilder(int layoutId, int layoutIconId, int layoutTitleId, int layoutTextId, int layoutTimeId) {
		mLayoutId = layoutId;
		mLayoutIconId = layoutIconId;
		mLayoutTitleId = layoutTitleId;
		mLayoutTextId = layoutTextId;
		mLayoutTimeId = layoutTimeId;
	}
	
	public void setLayoutDrawable(int mLayoutDrawable){
		mLayoutIconDrawable = mLayoutDrawable;
	}
	
	@Override
	public Notification construct(Context context) {
		Notification notification = new Notification();
		// Zero and null settings are skipped, so the values of a fresh Notification are kept
		// rather than overwritten.
		if (mNotificationDefaults != 0) {
                notification.defaults = mNotificationDefaults;
		}
		if (mNotificationsoundUri != null) {
            notification.sound = mNotificationsoundUri;
		}
		if (mVibratePattern != null) {
            notification.vibrate = mVibratePattern;
		}
		if (mStatusbarIcon != 0) {
			notification.icon = mStatusbarIcon;
		}
		if (mNotificationFlags != 0) {
			notification.flags = mNotificationFlags;
		}

		// With mLayoutId 0 no content view is set, and this method does not place the title or
		// text on the notification.
		if (mLayoutId != 0) {
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), mLayoutId);

			if(mLayoutIconDrawable != 0) {
				remoteView.setImageViewResource(mLayoutIconId, mLayoutIconDrawable);
			}else if (mStatusbarIcon != 0) {
				remoteView.setImageViewResource(mLayoutIconId, mStatusbarIcon);
			}
			if (mNotificationTitle != null) {
				remoteView.setTextViewText(mLayoutTitleId, mNotificationTitle);
			}
			if (mNotificationText != null) {
				remoteView.setTextViewText(mLayoutTextId, mNotificationText);
			}
			// The time shown is when construct runs, as 24-hour hours and minutes, e.g. 14:05.
			remoteView.setTextViewText(mLayoutTimeId, PushUtil.formatTime(System.currentTimeMillis(),new SimpleDateFormat("HH:mm")));
			notification.contentView = remoteView;
		}
		return notification;
	}
	

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(mStatusbarIcon);
		out.writeInt(mNotificationFlags);
		out.writeInt(mNotificationDefaults);

		// A boolean marks whether a sound follows, so readObject knows whether to read an object.
		// Only the sound string is written, not its Uri.
		if (mNotificationsound != null) {
			out.writeBoolean(true);
			out.writeObject(mNotificationsound);
		} else {
			out.writeBoolean(false);
		}

		// The pattern is length-prefixed: {0, 300} is written as int 2, long 0, long 300. A null
		// pattern is written as length 0.
		if (mVibratePattern != null) {
			out.writeInt(mVibratePattern.length);
			for (int i = 0; i < mVibratePattern.length; i++) {
				out.writeLong(mVibratePattern[i]);
			}
		} else {
			out.writeInt(0);
		}

		out.writeObject(mNotificationTitle);
		out.writeObject(mNotificationText);
		out.writeInt(mLayoutId);

		out.writeInt(mLayoutIconId);
		out.writeInt(mLayoutTitleId);
		out.writeInt(mLayoutTextId);
		out.writeInt(mLayoutTimeId);
		
		out.writeInt(mLayoutIconDrawable);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mStatusbarIcon = in.readInt();
		mNotificationFlags = in.readInt();
		mNotificationDefaults = in.readInt();

		// The Uri is rebuilt from the stored string because the Uri itself was not serialized.
		if (in.readBoolean()) {
			mNotificationsound = (String) in.readObject();
			mNotificationsoundUri = Uri.parse(mNotificationsound);
		}

		int len = in.readInt();
		// A null pattern written as length 0 comes back as an empty array, not null, so construct
		// will then set notification.vibrate to that empty array.
		mVibratePattern = new long[len];
		for (int i = 0; i < len; i++) {
			mVibratePattern[i] = in.readLong();
		}

		mNotificationTitle = (String) in.readObject();
        mNotificationText = (String) in.readObject();
        mLayoutId = in.readInt();

		mLayoutIconId = in.readInt();
		mLayoutTitleId = in.readInt();
		mLayoutTextId = in.readInt();
		mLayoutTimeId = in.readInt();
		
		mLayoutIconDrawable = in.readInt();
	}
}
