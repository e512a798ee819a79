package com.torlavel.memofier.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.torlavel.memofier.db.ProjectDatabase

import kotlin.reflect.KClass

/**
 * Always returns the same Schema object.
 */
public val KClass<ProjectDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ProjectDatabaseImpl.Schema

/**
 * Each call builds a new database object over the given driver.
 */
public fun KClass<ProjectDatabase>.newInstance(driver: SqlDriver): ProjectDatabase =
    ProjectDatabaseImpl(driver)
