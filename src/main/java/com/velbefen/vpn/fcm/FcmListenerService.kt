/*
 * Turns each incoming Firebase message that has a notification part into a local notification
 * built by LocalNotification. The channel is ensured first, then the notification is posted.
 * Because the notification id is fixed at 1, a new message replaces the one already shown rather
 * than stacking beside it. Messages with no notification part post nothing.
 */
package com.velbefen.vpn.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmListenerService : FirebaseMessagingService() {
    
    private lateinit var mBroadcaster: LocalBroadcastManager

    override fun onCreate() {
        mBroadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val notification = remoteMessage.notification
        val context = applicationContext

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O on; this runs for every message, and an existing
        // channel with this ID is not duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(mChannel)
        }

        val localNotification = notification?.let {
            LocalNotification.buildNotification(context, it.title, it.body)
        }

        // Data-only messages carry no notification to show
        localNotification?.let { notificationManager.notify(1, it) }
    }
}
