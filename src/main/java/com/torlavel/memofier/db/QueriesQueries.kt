/*
 * Wraps the SQL statements for the memory and image tables in typed Kotlin calls over one
 * SqlDriver. Reads return Query objects whose mapper turns each cursor row into either a
 * caller-chosen type or a Memory. Writes run a statement with bound parameters and then notify
 * listeners registered under the table they changed, so Query objects watching "memory" or "image"
 * can run again. Reads that take an argument use private inner Query subclasses that keep the
 * argument and listen on their table. Memory rows point to images only through image_uuid, and
 * nothing here links inserts or deletes across the two tables.
 */
package com.torlavel.memofier.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class QueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the table's declared order from SELECT *. Only id and
   * created_at are force-unwrapped, to match their NOT NULL columns; the other columns stay
   * nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    info: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    created_at: Long,
    image_uuid: String?,
  ) -> T): Query<T> = Query(1_907_033_818, arrayOf("memory"), driver, "queries.sq", "selectAll",
      "SELECT * FROM memory") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Convenience overload that maps each row directly into a Memory with the same column order.
   */
  public fun selectAll(): Query<Memory> = selectAll { id, info, address, latitude, longitude,
      created_at, image_uuid ->
    Memory(
      id,
      info,
      address,
      latitude,
      longitude,
      created_at,
      image_uuid
    )
  }

  /**
   * Uses the same positional mapping as selectAll, and id is the primary key, so the query yields
   * at most one row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    info: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    created_at: Long,
    image_uuid: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * The lambda parameter is named id_ so it does not shadow the id argument being queried.
   */
  public fun selectById(id: String): Query<Memory> = selectById(id) { id_, info, address, latitude,
      longitude, created_at, image_uuid ->
    Memory(
      id_,
      info,
      address,
      latitude,
      longitude,
      created_at,
      image_uuid
    )
  }

  /**
   * Reads only the data column, and its !! matches data BLOB NOT NULL. An unknown uuid gives an
   * empty result rather than a null value.
   */
  public fun selectImageByUuid(uuid: String): Query<ByteArray> = SelectImageByUuidQuery(uuid) {
      cursor ->
    cursor.getBytes(0)!!
  }

  /**
   *   Add memory
   *
   *   @param id Unique identifier of the memory.
   *   @param info Additional textual information about the memory. Could be NULL.
   *   @param address Address related to the memory. Could be NULL.
   *   @param latitude Latitude. This value can be NULL.
   *   @param longitude Longitude. This value can be NULL.
   *   @param created_at Time of memory creation.
   *   @param image_uuid UUID for image bytes. Could be NULL.
   */
  public fun insert(
    id: String,
    info: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    created_at: Long,
    image_uuid: String?,
  ) {
    // Parameters bind zero-based in column order, and 7 is the parameter count. Null info,
    // address, coordinates or image_uuid are bound as SQL NULL. Reusing an existing id breaks the
    // primary key.
    driver.execute(894_971_652,
        """INSERT INTO memory(id, info, address, latitude, longitude, created_at, image_uuid) VALUES (?, ?, ?, ?, ?, ?, ?)""", 7) {
          bindString(0, id)
          bindString(1, info)
          bindString(2, address)
          bindDouble(3, latitude)
          bindDouble(4, longitude)
          bindLong(5, created_at)
          bindString(6, image_uuid)
        }
    // Notification runs only after execute returns, so selectAll and selectById listeners on
    // "memory" refresh with the new row in place.
    notifyQueries(894_971_652) { emit ->
      emit("memory")
    }
  }

  /**
   *   Remove memory
   *
   *   @param id Unique identifier of the memory.
   */
  public fun delete(id: String) {
    // A missing id deletes nothing but still notifies. The image referenced by image_uuid is left
    // in the image table.
    driver.execute(743_305_718, """DELETE FROM memory WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(743_305_718) { emit ->
      emit("memory")
    }
  }

  /**
   *   Add image
   *
   *   @param uuid Unique identifier of the image.
   *   @param data_ Binary data of the image.
   */
  public fun insertImage(uuid: String, data_: ByteArray) {
    // Only "image" listeners are notified, so memory queries are not re-run when an image is
    // stored.
    driver.execute(-1_602_728_777, """INSERT INTO image(uuid, data) VALUES (?, ?)""", 2) {
          bindString(0, uuid)
          bindBytes(1, data_)
        }
    notifyQueries(-1_602_728_777) { emit ->
      emit("image")
    }
  }

  /**
   *   Remove image
   *
   *   @param uuid Unique identifier of the image.
   */
  public fun deleteImageByUuid(uuid: String) {
    // Listeners are notified even when no row matched the uuid.
    driver.execute(2_067_813_911, """DELETE FROM image WHERE uuid = ?""", 1) {
          bindString(0, uuid)
        }
    notifyQueries(2_067_813_911) { emit ->
      emit("image")
    }
  }

  /**
   * Keeps id so that every re-execution binds the same value. Listeners are keyed by table name,
   * so any write to memory triggers them, not only a change to this id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("memory", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("memory", listener = listener)
    }

    /**
     * The driver runs the statement and hands the cursor to mapper; bind index 0 is the single
     * placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_011_452_487,
        """SELECT * FROM memory WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "queries.sq:selectById"
  }

  /**
   * Same pattern as SelectByIdQuery, but listens on "image" and binds uuid into the data lookup.
   */
  private inner class SelectImageByUuidQuery<out T : Any>(
    public val uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("image", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("image", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-773_219_802, """SELECT data FROM image WHERE uuid = ?""", mapper, 1) {
      bindString(0, uuid)
    }

    override fun toString(): String = "queries.sq:selectImageByUuid"
  }
}
