/*
 * Shows each page of a scanned document as a list row and reports taps to a DocCellClickListener.
 * onCreateViewHolder saves the parent's context in a field, and onBindViewHolder passes it to the
 * holder, which finds the page image by the scan's uuid. A tap reports the page's uuid, rank and
 * parent uuid plus the current list size.
 */
package io.cyvavia.scanner.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.cyvavia.scanner.databinding.DocRowBinding
import io.cyvavia.scanner.models.Scan
import java.io.File
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DocAdapter(
    val scans: java.util.ArrayList<Scan>,
    val cellClickListener: DocCellClickListener,
): RecyclerView.Adapter<DocAdapter.DocViewHolder>() {
    /**
     * Null until the first row is created; bindItem tolerates null.
     */
    private var context: android.content.Context? = null

    // Parses a timestamp in the given format and zone and renders it in the device's zone.
    fun String.toLocal(dateFormat: String = "yyyy-MM-dd HH:mm:ss", timeZone: TimeZone = TimeZone.getTimeZone("UTC")): String {
        val format = SimpleDateFormat(dateFormat, Locale.getDefault())
        format.timeZone = timeZone
        // Throws ParseException when the text does not match dateFormat.
        val date: Date = format.parse(this) as Date
        // Output puts '#' between the date and the time so callers can split them.
        val formatter = SimpleDateFormat("MMM dd. yyyy#h:mm a")
        val symbols = DateFormatSymbols(Locale.getDefault())
        // Forces English AM/PM markers whatever the device locale is.
        symbols.setAmPmStrings(arrayOf("AM", "PM"))
        formatter.setDateFormatSymbols(symbols)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
        context = parent.context
        val itemBinding =
            DocRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DocViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
        val docItem: Scan = scans[position]
        holder.bindItem(context,position, docItem)
        holder.itemView.setOnClickListener {
            // The list size is sent as the document's page count.
            cellClickListener.onCellClickListener(docItem.uuid,docItem.rank,docItem.parent_uuid,scans.size)
        }
    }

    override fun getItemCount(): Int {
        return scans.size
    }

    inner class DocViewHolder(val itemBinding: DocRowBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        @SuppressLint("SetTextI18n")
        fun bindItem(context: android.content.Context?, position: Int, scan: Scan) {
            itemBinding.root.setBackgroundColor(Color.parseColor("#FFFFFF"))
            // Page images are stored as "<uuid>.jpg" in the app's external pictures directory.
            val image_name = context?.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).toString()+"/"+ scan.uuid +".jpg"
            val imgFile = File(image_name)
            if (imgFile.exists()) {
                itemBinding.image.setImageURI(Uri.fromFile(imgFile))
            } else {
                // Clears the image so a recycled holder does not keep the previous row's picture.
                itemBinding.image.setImageDrawable(null)
            }
            itemBinding.rank.text = "Page " + scan.rank
        }
    }
}
