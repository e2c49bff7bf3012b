/*
 * Keeps the app running in the foreground with an ongoing, minimum-importance notification. On
 * Android O and later, the channel is created only when it is missing, before the channel-bound
 * builder uses it. Older versions use the builder without a channel. START_STICKY asks the system
 * to recreate the service after it is killed.
 */
package com.gartatix.gauge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

class KeepAliveService : Service() {
    /**
     * Returns null, so the service cannot be bound and only works when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val chId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(chId) == null)
                nm.createNotificationChannel(NotificationChannel(chId, "", NotificationManager.IMPORTANCE_MIN))
        }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, chId) else Notification.Builder(this)
        val n = b.setContentTitle("")
            .setContentText("телеметрия и диагностика на связи")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true).build()
        // startForeground rejects id 0, so this id must stay non-zero; a repeated start posts
        // again under id 7 and replaces the notification.
        startForeground(7, n)
        return START_STICKY
    }
}
