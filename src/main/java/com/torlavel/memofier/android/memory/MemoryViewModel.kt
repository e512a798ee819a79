/*
 * Sits between the Compose screens and the database. It exposes the memory list as a flow and runs
 * inserts, deletes and image reads on the IO dispatcher, off the main thread. A new memory gets
 * the device's last known location when location permission is granted.
 */
package com.torlavel.memofier.android.memory

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.torlavel.memofier.db.Memory
import com.torlavel.memofier.db.ProjectDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemoryViewModel(private val database: ProjectDatabase, private val context: Context) : ViewModel() {
    /** Every memory, read again whenever the memory table changes. */
    val memories: Flow<List<Memory>> = database.queriesQueries.selectAll().asFlow().mapToList(Dispatchers.IO)

    /**
     * Reads the image blob on IO, then calls back on the view model scope's main dispatcher. A
     * uuid with no stored image goes to onError.
     */
    fun getImage(uuid: String, onSuccess: (ByteArray) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            val image = withContext(Dispatchers.IO) {
                database.queriesQueries.selectImageByUuid(uuid).executeAsOneOrNull()
            }
            if (image != null) onSuccess(image) else onError("No image with uuid $uuid")
        }
    }

    fun addMemory(info: String, address: String, image: ByteArray?) {
        // Read on the calling thread, before the coroutine starts.
        val location = lastKnownLocation()
        viewModelScope.launch(Dispatchers.IO) {
            // One transaction keeps the image row and the memory row together. If the memory
            // insert throws, the image insert is rolled back too.
            database.transaction {
                val imageUuid = image?.let { UUID.randomUUID().toString().also { uuid -> database.queriesQueries.insertImage(uuid, it) } }
                // Latitude and longitude stay null without a known location. created_at is the
                // current time in epoch milliseconds.
                database.queriesQueries.insert(
                    UUID.randomUUID().toString(), info, address, location?.latitude, location?.longitude,
                    System.currentTimeMillis(), imageUuid
                )
            }
        }
    }

    /** Deletes the memory and its image, which QueriesQueries.delete leaves behind. */
    fun deleteMemory(memory: Memory) {
        viewModelScope.launch(Dispatchers.IO) {
            database.transaction {
                database.queriesQueries.delete(memory.id)
                // No image delete runs when image_uuid is null or the text "null".
                memory.image_uuid?.takeIf { it != "null" }?.let { database.queriesQueries.deleteImageByUuid(it) }
            }
        }
    }

    /**
     * Returns null unless fine or coarse location is granted. Otherwise it tries the enabled
     * providers in order and returns the first cached fix, or null when none has one.
     */
    private fun lastKnownLocation(): Location? {
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissions.none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return null
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.getProviders(true).firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
    }
}
