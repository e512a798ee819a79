/*
 * Obtains a driver from the factory and builds a ProjectDatabase over it.
 */
package com.torlavel.memofier.db

fun createDatabase(driverFactory: DriverFactory): ProjectDatabase {
    val driver = driverFactory.createDriver()
    val database = ProjectDatabase(driver)

    return database
}
