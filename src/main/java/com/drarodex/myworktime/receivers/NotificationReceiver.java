/*
 * When any broadcast reaches it, starts and then immediately stops NotificationService, but only
 * if the static running flag is false and the timer setting is enabled; otherwise it does nothing.
 */
package com.drarodex.myworktime.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarodex.myworktime.notification.NotificationService;
import com.drarodex.myworktime.utils.PreferenceManager;

public class NotificationReceiver extends BroadcastReceiver {

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        if (!NotificationService.running && preferenceManager.isTimerEnabled()) {
            NotificationService.startNotificationService(context);
            NotificationService.stopNotificationService(context);
        }
    }
}
