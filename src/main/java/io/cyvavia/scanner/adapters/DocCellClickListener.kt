/*
 * Callback contract for a tapped page: its identifiers, rank and page count.
 */
package io.cyvavia.scanner.adapters

interface DocCellClickListener {
    fun onCellClickListener(uuid: String, rank: Int, parent_uuid: String, pages: Int)
}
