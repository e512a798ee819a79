/*
 * The typed entry point to the database, offering its queries group and, through Transacter,
 * transactions. The companion supplies the schema and builds an implementation from a driver by
 * delegating to extension functions on the class.
 */
package com.torlavel.memofier.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.torlavel.memofier.db.shared.newInstance
import com.torlavel.memofier.db.shared.schema

public interface ProjectDatabase : Transacter {
  public val queriesQueries: QueriesQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ProjectDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): ProjectDatabase =
        ProjectDatabase::class.newInstance(driver)
  }
}
