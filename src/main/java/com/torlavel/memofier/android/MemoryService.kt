/*
 * On creation the service registers a notification channel, goes foreground with a lasting
 * notification, opens the app database and asks for GPS fixes. Each fix reads every memory and
 * posts a notification for those close enough. Destroying the service stops the fixes. The channel
 * must exist before any notification is posted on it. startForeground must also come soon after
 * the service is started as a foreground service.
 */
package com.torlavel.memofier.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.NotificationCompat
import com.torlavel.memofier.db.DriverFactory
import com.torlavel.memofier.db.ProjectDatabase
import com.torlavel.memofier.db.createDatabase

/**
 * Runs in the foreground, follows the device's location and posts a notification for each memory
 * within 100 m of it.
 */
class MemoryService : Service(), LocationListener {
    private lateinit var database: ProjectDatabase
    private lateinit var notificationManager: NotificationManager
    private lateinit var locationManager: LocationManager

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Memories nearby", NotificationManager.IMPORTANCE_DEFAULT)
        )
        startForeground(ONGOING_ID, notification("Looking for memories nearby", ongoing = true))
        database = createDatabase(DriverFactory(this))
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Fixes come at most every 10 000 ms, and only after the device has moved at least 10 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, this)
    }

    override fun onLocationChanged(location: Location) {
        // A reused out-parameter: distanceBetween writes the distance in metres into index 0.
        val distance = FloatArray(1)
        for (memory in database.queriesQueries.selectAll().executeAsList()) {
            // A memory saved without a location can never count as near.
            if (memory.latitude == null || memory.longitude == null) continue
            Location.distanceBetween(location.latitude, location.longitude, memory.latitude, memory.longitude, distance)
            // The hash of the id is the notification id, so a memory that stays in range replaces
            // its own notification instead of adding another.
            if (distance[0] <= 100f) notificationManager.notify(memory.id.hashCode(), notification(memory.info.orEmpty()))
        }
    }

    override fun onDestroy() {
        // After this no fixes reach the listener, so a destroyed service posts nothing.
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    private fun notification(title: String, ongoing: Boolean = false): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title)
            .setOngoing(ongoing)
            .build()

    private companion object {
        const val CHANNEL_ID = "memories"
        const val ONGOING_ID = 1
    }
}
