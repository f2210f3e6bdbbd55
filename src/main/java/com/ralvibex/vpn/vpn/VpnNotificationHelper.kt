/*
 * Creates the low-importance notification channel and builds the ongoing "connected" notification
 * on it. The channel must exist before the notification is posted, so ensureChannel has to run
 * first.
 */
package com.ralvibex.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ralvibex.vpn.MainActivity

object VpnNotificationHelper {
    private const val CHANNEL_ID = "vpn_status"

    fun ensureChannel(context: Context) {
        // Without a NotificationManager it returns quietly and no channel is made; creating a
        // channel whose id already exists adds no second one.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun buildConnectedNotification(context: Context): Notification {
        // Tapping the notification brings the app's screen back.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Ongoing keeps the user from swiping the notification away while connected; the title is
        // what ConnectTest reads back.
        return Notification.Builder(context, CHANNEL_ID)
            .setContentTitle("VPN подключен")
            .setContentText("Трафик идет через VPN")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }
}
