/*
 * Checks that MemoryService notifies of a memory within 100 m of a simulated fix and stops
 * reacting once destroyed. Titles present right after create belong to the ongoing notification.
 * They are subtracted so only memory notifications are compared.
 */
package com.torlavel.memofier.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.torlavel.memofier.android.memory.requiredPermissions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemoryServiceTest {
    @Test
    fun notifiesOfMemoriesNearTheLocationUntilDestroyed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*requiredPermissions)
        storedDatabase()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // 0.0005 degrees north of "near", about 56 m away and so within range; "far" is about 111
        // km off.
        val nearLake = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.0005; longitude = 18.0 }

        val service = Robolectric.buildService(MemoryService::class.java).create()
        val ongoing = titles()
        locations.simulateLocation(nearLake)
        // Idling the main looper delivers the simulated fix to the listener.
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf("Lake"), titles() - ongoing)

        service.destroy()
        // Latitude 60.0 falls right on "far", yet no "Hill" notification appears, because the
        // destroyed service removed its updates.
        locations.simulateLocation(nearLake.apply { latitude = 60.0 })
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf("Lake"), titles() - ongoing)
    }
}
