/*
 * Holds one scan record as an immutable value, compared field by field.
 */
package io.cyvavia.scanner.models

data class Scan(
    val uuid: String,
    val date: String,
    val name: String,
    val parent_uuid: String,
    val rank: Int

)
