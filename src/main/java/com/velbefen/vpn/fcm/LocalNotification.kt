/*
 * Builds the app's notifications on CHANNEL_ID, which FcmListenerService registers before posting.
 * A tap always opens ConnectionActivity. Optional arguments add a connect action with a large
 * icon, or a custom timestamp.
 */
package com.velbefen.vpn.fcm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.velbefen.vpn.R
import com.velbefen.vpn.ui.activities.ConnectionActivity

const val CHANNEL_ID = "App_channel-01"

const val CHANNEL_ID2 = "App_channel-02"

const val CHANNEL_NAME = "App_channel_name"

object LocalNotification {

    fun buildNotification(
        context: Context,
        title: String?,
        message: String?,
        addAction: Boolean = false,
        futureInMillis: Long = 0L
    ): Notification {

        val notificationBuilder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // The default of 0 means the timestamp is left to the builder, so only positive times
        // override it.
        if (futureInMillis > 0) {
            notificationBuilder.setWhen(futureInMillis)
        }

        // Request code 1 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. A later build updates it instead of creating a second one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1,
            Intent(context, ConnectionActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The action is given icon 0, so it carries only its text label; the large icon is added
        // only here.
        if (addAction) {
            notificationBuilder.addAction(0, context.getString(R.string.connect_to_vpn), pendingIntent)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round))
        }
        notificationBuilder.setContentIntent(pendingIntent)
        return notificationBuilder.build()
    }
}
