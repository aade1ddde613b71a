// Stand-in for the device's notification shade: Robolectric's NotificationManager shadow, which
// also keeps every notification posted, in order, so that one replaced at once can still be read.
package com.norrebex.client;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class ShadowNotificationShade extends ShadowNotificationManager {
    public static final List<Notification> posted = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected void notify(int id, Notification notification) {
        posted.add(notification);
        super.notify(id, notification);
    }
}
