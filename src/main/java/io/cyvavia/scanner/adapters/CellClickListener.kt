/*
 * Callback contract for reporting a tapped cell's parent identifier and name.
 */
package io.cyvavia.scanner.adapters

interface CellClickListener {
    fun onCellClickListener(parent_uuid: String, name: String)
}
