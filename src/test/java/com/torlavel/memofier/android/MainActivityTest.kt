/*
 * Drives MainActivity under Robolectric through Compose semantics nodes, starting from the two
 * stored memories, and checks both the screen and the database afterwards. Permissions are granted
 * through the shadow application and location and content are faked through shadow services.
 * Started activities and services are read from shadows rather than really run.
 */
package com.torlavel.memofier.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.torlavel.memofier.android.memory.requiredPermissions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Runs when the test instance is built, before the rule launches the activity, so the first
     * list query already sees both rows.
     */
    private val database = storedDatabase()

    /**
     * Returns a boolean instead of asserting, so waitUntil can poll it; zero matches are not an
     * error.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openDialog() {
        compose.onNodeWithContentDescription("Add memory").performClick()
        compose.waitForIdle()
    }

    /**
     * Grants only the given permissions, none when called with no arguments, then waits until the
     * stored rows reach the list.
     */
    private fun start(vararg granted: String) {
        shadowOf(app).grantPermissions(*granted)
        compose.waitUntil { shown("Lake") }
    }

    @Test
    fun listsMemoriesCollapsedAndExpandsOneWithItsImage() {
        start()
        compose.onNodeWithContentDescription("Add memory").assertIsDisplayed()
        compose.onNodeWithText("Hill").assertIsDisplayed()
        // Rows start collapsed: titles show but addresses do not.
        compose.onNodeWithText("Shore 1").assertDoesNotExist()

        compose.onNodeWithText("Lake").performClick()
        val imageTop = compose.onNodeWithText("Shore 1", useUnmergedTree = true).getUnclippedBoundsInRoot().bottom
        // Polls until Delete sits more than 200 dp below the bottom of the address text. The test
        // takes that gap as the image being shown.
        compose.waitUntil { compose.onNodeWithText("Delete").getUnclippedBoundsInRoot().top - imageTop > 200.dp }
        compose.onNodeWithText("Lake").performClick()
        compose.onNodeWithText("Shore 1").assertDoesNotExist()
    }

    @Test
    fun deletesAnExpandedMemoryWithItsImage() {
        start()
        compose.onNodeWithText("Lake").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Waits for the flow to deliver the list without the deleted row before the database is
        // checked.
        compose.waitUntil { !shown("Lake") }
        compose.onNodeWithText("Hill").assertIsDisplayed()
        assertNull(database.queriesQueries.selectById("near").executeAsOneOrNull())
        // The image row goes too, because deleteMemory removes it in the same transaction.
        assertNull(database.queriesQueries.selectImageByUuid("image").executeAsOneOrNull())
        assertEquals("far", database.queriesQueries.selectById("far").executeAsOne().id)
    }

    @Test
    fun addsAMemoryWithLocationAndImage() {
        start(*requiredPermissions)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5 }
        // Gives GPS a cached fix at 1.5, 2.5, which lastKnownLocation returns because fine
        // location was granted.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        openDialog()
        pressBack()
        compose.onNodeWithText("Save").assertDoesNotExist()

        openDialog()
        compose.onNodeWithText("Info").performTextInput("Beach")
        compose.onNodeWithText("Address").performTextInput("Sand 3")
        compose.onNodeWithText("Pick image").performClick()
        val uri = Uri.parse("content://pictures/beach")
        // Registered before the result is delivered, because the picker callback reads the uri as
        // soon as it runs.
        shadowOf(app.contentResolver).registerInputStream(uri, png.inputStream())
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Answers the GET_CONTENT request as a picker would, with RESULT_OK and the uri. The
        // result is delivered on the UI thread.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.onNodeWithText("Image picked").assertIsDisplayed()
        compose.onNodeWithText("Save").performClick()

        compose.waitUntil { shown("Beach") }
        compose.onNodeWithText("Save").assertDoesNotExist()
        val memories = database.queriesQueries.selectAll().executeAsList()
        // The two stored memories plus the new one.
        assertEquals(3, memories.size)
        val memory = memories.single { it.info == "Beach" }
        assertEquals(listOf("Sand 3", 1.5, 2.5), listOf(memory.address, memory.latitude, memory.longitude))
        assertTrue(memory.created_at > 0)
        assertArrayEquals(png, database.queriesQueries.selectImageByUuid(memory.image_uuid!!).executeAsOne())
    }

    @Test
    fun requestsLocationAndSendsToSettingsWithoutBackgroundLocation() {
        start()
        val shadowActivity = shadowOf(compose.activity)
        // Opens the dialog and checks it asks for all three permissions. It then answers with the
        // given fine-location result and denies coarse and background location. Started activities
        // are cleared first, so only those the answer starts are seen.
        fun openDialogAndAnswer(fineLocation: Int) {
            openDialog()
            val request = shadowActivity.lastRequestedPermission
            assertArrayEquals(requiredPermissions, request.requestedPermissions)
            shadowActivity.clearNextStartedActivities()
            val denied = PackageManager.PERMISSION_DENIED
            compose.runOnUiThread {
                compose.activity.onRequestPermissionsResult(request.requestCode, requiredPermissions, intArrayOf(fineLocation, denied, denied))
            }
            compose.waitForIdle()
        }
        // Fine location granted without background location leads to the app's details screen in
        // Settings.
        openDialogAndAnswer(PackageManager.PERMISSION_GRANTED)
        val settings = shadowActivity.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.torlavel.memofier.android", settings.dataString)

        pressBack()
        openDialogAndAnswer(PackageManager.PERMISSION_DENIED)
        // With fine location denied, no activity is started.
        assertNull(shadowActivity.nextStartedActivity)
    }

    @Test
    fun startsAndStopsTheMemoryService() {
        start()
        compose.onNodeWithText("Start service").performClick()
        // Robolectric records service intents instead of running the service, so only component
        // names are checked.
        assertEquals(MemoryService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.onNodeWithText("Stop service").performClick()
        assertEquals(MemoryService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
