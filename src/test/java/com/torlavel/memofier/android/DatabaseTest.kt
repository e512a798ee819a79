/*
 * Checks the queries directly against the same database file the app opens. It selects all rows,
 * one by id and an image by uuid, then deletes a memory and an image as separate calls.
 */
package com.torlavel.memofier.android

import androidx.test.core.app.ApplicationProvider
import com.torlavel.memofier.db.DriverFactory
import com.torlavel.memofier.db.createDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's database, opened as the app opens it, with two memories and one image stored. */
fun storedDatabase() = createDatabase(DriverFactory(ApplicationProvider.getApplicationContext())).apply {
    // "near" points at image uuid "image", which is stored below; "far" has no image. Its latitude
    // is one degree, about 111 km, further north.
    queriesQueries.insert("near", "Lake", "Shore 1", 59.0, 18.0, 1L, "image")
    queriesQueries.insert("far", "Hill", "Top 2", 60.0, 18.0, 2L, null)
    queriesQueries.insertImage("image", png)
}

/**
 * The bytes stored as the image, which the tests compare back unchanged.
 */
val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0,
    31, 21, -60, -119, 0, 0, 0, 13, 73, 68, 65, 84, 120, -100, 99, -8, -49, -64, -16, 31, 0, 5, 0, 1, -1, -119, -103, 61,
    29, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126)

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Test
    fun storesSelectsAndDeletesRows() {
        val queries = storedDatabase().queriesQueries
        // Compared as sets, so row order does not matter.
        assertEquals(setOf("near", "far"), queries.selectAll().executeAsList().map { it.id }.toSet())
        assertEquals("Shore 1", queries.selectById("near").executeAsOne().address)
        // An unknown id gives null rather than an exception.
        assertNull(queries.selectById("unknown").executeAsOneOrNull())
        assertArrayEquals(png, queries.selectImageByUuid("image").executeAsOne())

        queries.delete("far")
        queries.deleteImageByUuid("image")
        assertEquals(listOf("near"), queries.selectAll().executeAsList().map { it.id })
        // The memory "near" keeps its row even though the image it points at is gone.
        assertNull(queries.selectImageByUuid("image").executeAsOneOrNull())
    }
}
