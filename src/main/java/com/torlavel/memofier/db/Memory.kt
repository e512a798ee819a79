package com.torlavel.memofier.db

/**
 * A row of the memory table, in the order of its columns.
 */
public data class Memory(
  public val id: String,
  public val info: String?,
  public val address: String?,
  public val latitude: Double?,
  public val longitude: Double?,
  public val created_at: Long,
  public val image_uuid: String?,
)
