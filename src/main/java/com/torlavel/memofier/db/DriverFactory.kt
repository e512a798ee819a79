/*
 * Supplies the SQLDelight Android driver that createDatabase turns into the ProjectDatabase used
 * by the activity, the service and the tests.
 */
package com.torlavel.memofier.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

/**
 * Opens the app's database file; the driver creates the tables from the schema on first open.
 */
class DriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver = AndroidSqliteDriver(ProjectDatabase.Schema, context, "memofier.db")
}
