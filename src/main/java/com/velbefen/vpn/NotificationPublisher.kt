/*
 * Posts a prebuilt notification when a broadcast arrives, such as the alarm that
 * ReminderNotification schedules. The Notification and its id arrive as intent extras under the
 * two keys below. On Android O and later, a high-importance channel is created first so the
 * notification has a channel to post to.
 */
package com.velbefen.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.velbefen.vpn.fcm.CHANNEL_ID
import com.velbefen.vpn.fcm.CHANNEL_NAME

const val NOTIFICATION = "NOTIFICATION"
const val NOTIFICATION_ID = "NOTIFICATION_ID"

class NotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val notification = intent?.getParcelableExtra<Notification?>(NOTIFICATION)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =  NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
        // If the intent or the id extra is missing, the id falls back to 0. A null context leaves
        // the manager null, so nothing is posted.
        notificationManager?.notify(intent?.getIntExtra(NOTIFICATION_ID, 0) ?: 0, notification)
    }
}
