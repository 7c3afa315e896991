/*
 * Constructing the class schedules a single reminder notification three or four days ahead, with a
 * random title and text taken from resources.
 */
package com.velbefen.vpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.velbefen.vpn.fcm.LocalNotification

import kotlin.random.Random

class ReminderNotification(context: Context) {

    init {
        val myIntent = Intent(context, NotificationPublisher::class.java)
        val resources = context.resources
        val titles = resources.getStringArray(R.array.notification_title)
        val texts = resources.getStringArray(R.array.notification_text)
        // The same index selects both title and text, so the text array must be at least as long
        // as the title array.
        val index = Random.nextInt(0, titles.size)
        val title = titles[index]
        val text = texts[index]
        // The upper bound of nextInt is exclusive, so the delay is 3 or 4 days. For example, 4
        // gives now plus 345,600,000 ms.
        val notificationTime = System.currentTimeMillis() + Random.nextInt(3, 5)* AlarmManager.INTERVAL_DAY
        myIntent.putExtra(NOTIFICATION_ID, 2)
        myIntent.putExtra(NOTIFICATION, LocalNotification.buildNotification(context, title, text, addAction = true, futureInMillis = notificationTime))
        // Request code 0 with FLAG_UPDATE_CURRENT makes each instance share one PendingIntent. A
        // new reminder therefore replaces the previous one instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            alarmManager.cancel(pendingIntent)
        } catch (ignored: Exception) {
        }
        // RTC_WAKEUP fires at a wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime, pendingIntent)

    }
}
