/*
 * Implements ProjectDatabase on one SqlDriver and defines its schema. The same driver backs both
 * the transacter and the QueriesQueries instance, so both work through one driver. The schema is
 * at version 1 and creates the memory and image tables plus an index on memory.info. Extension
 * members on ProjectDatabase::class expose the schema and build new instances.
 */
package com.torlavel.memofier.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.torlavel.memofier.db.ProjectDatabase
import com.torlavel.memofier.db.QueriesQueries

import kotlin.reflect.KClass

internal class ProjectDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ProjectDatabase {
  /**
   * Created once per database instance and shared by every caller that reads this property.
   */
  public override val queriesQueries: QueriesQueries = QueriesQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    // trimMargin strips everything up to each | so the statements carry no leading indentation.
    // The 0 argument means no bound parameters. The NOT NULL on id and created_at is what makes
    // the !! reads in QueriesQueries hold.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null,
          """
          |CREATE TABLE memory (
          |	id TEXT PRIMARY KEY NOT NULL,
          |  	info TEXT,
          |  	address TEXT,
          |  	latitude REAL,
          |  	longitude REAL,
          |  	created_at INTEGER NOT NULL,
          |  	image_uuid TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE image (
          |    uuid TEXT PRIMARY KEY NOT NULL,
          |  	data BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """CREATE INDEX memory_info ON memory(info)""", 0)
      return QueryResult.Unit
    }

    // With the version fixed at 1, this returns at once without running any statement or callback.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Returns the same Schema object on every access.
 */
public val KClass<ProjectDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ProjectDatabaseImpl.Schema

public fun KClass<ProjectDatabase>.newInstance(driver: SqlDriver): ProjectDatabase =
    ProjectDatabaseImpl(driver)
