/*
 * Abstract, serializable holder of a notification's look (defaults, icon, flags, sound, title,
 * text, vibration); a subclass turns these fields into an Android Notification in construct.
 */
package com.pingan.papush.push.service;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

/**
 * A notification's look; subclasses build the Notification from these fields.
 */
public abstract class PushBaseNotificationBuilder implements Serializable {
    protected int mNotificationDefaults;
    protected int mStatusbarIcon;
    protected int mNotificationFlags;
    /**
     * Transient, so serialization skips it and it comes back null; the sound string and the other
     * fields are kept.
     */
    protected transient Uri mNotificationsoundUri;
    protected String mNotificationsound;
    protected String mNotificationTitle;
    protected String mNotificationText;
    protected long[] mVibratePattern;

    public abstract Notification construct(Context context);
}
