/*
 * Lists scanned documents in a RecyclerView, one row per Scan, showing a thumbnail, a display name
 * and a reformatted date. Tapping a row passes the scan's parent_uuid and the name on screen to
 * the CellClickListener. Either select button opens a Share/Rename/Delete menu. Rename and delete
 * change every row of the "scans" table with that parent_uuid through Utils.getDB, then update the
 * list. Sharing gathers the document's pages with Utils.getAllPages and sends them as one PDF or
 * as JPGs through a chooser started from MainActivity. All dialogs and file paths use the context
 * saved when the first view holder is created.
 */
package io.cyvavia.scanner.adapters

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import io.cyvavia.scanner.Utils
import io.cyvavia.scanner.activities.MainActivity
import io.cyvavia.scanner.databinding.MainRowBinding
import io.cyvavia.scanner.models.Scan
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MainAdapter(val scans: ArrayList<Scan>, val cellClickListener: CellClickListener):
    RecyclerView.Adapter<MainAdapter.MainViewHolder>(){
    /**
     * Set only in onCreateViewHolder, so it is null until a holder exists; shareDoc and
     * uriFromFile dereference it with !!.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        context = parent.context
        val itemBinding = MainRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MainViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val scan: Scan = scans[position]
        holder.bindItem(context, position, scan)
        holder.itemView.setOnClickListener {
            // The name is read from the TextView at click time, so a name set by renameScan is the
            // one passed on.
            cellClickListener.onCellClickListener(scan.parent_uuid, holder.itemBinding.name.text as String)
        }
    }

    override fun getItemCount(): Int {
        return scans.size
    }

    inner class MainViewHolder(val itemBinding: MainRowBinding): RecyclerView.ViewHolder(itemBinding.root) {
        fun bindItem(context: Context?, position: Int, scan: Scan) {
            itemBinding.root.setBackgroundColor(Color.parseColor("#FFFFFF"))
            // Turns a stored "yyyy-MM-dd HH:mm:ss" value into "MMM dd, yyyy HH:mm", dropping the
            // seconds.
            val originalFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val targetFormat = SimpleDateFormat("MMM dd, yyyy HH:mm")
            val date = originalFormat.parse(scan.date)
            val dateStr = targetFormat.format(date)
            // A name equal to the raw date string is shown as "Doc " plus the formatted date; any
            // other name is shown as stored.
            if (scan.name == scan.date) {
                itemBinding.name.text = "Doc $dateStr"
                itemBinding.date.text = dateStr
            } else {
                itemBinding.name.text = scan.name
                itemBinding.date.text = dateStr
            }
            // The thumbnail is looked up as <app pictures dir>/<uuid>.jpg and is set only when
            // that file exists.
            val imagePath = File("${context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/${scan.uuid}.jpg")
            if (imagePath.exists()) {
                val imageURI = Uri.fromFile(imagePath)
                itemBinding.image.setImageURI(imageURI)
            }
            // Both select views open the same menu with this row's scan and its bind-time
            // position.
            itemBinding.select.setOnClickListener { callSelect(itemBinding, scan, position) }
            itemBinding.selectBig.setOnClickListener { callSelect(itemBinding, scan, position) }
        }
    }

    fun callSelect(itemBinding: MainRowBinding, scan: Scan, position: Int) {
        val listItems = arrayOf<CharSequence>("Share", "Rename", "Delete")
        val builder = AlertDialog.Builder(context)
        // The index i follows the order of listItems: 0 Share, 1 Rename, 2 Delete.
        builder.setItems(listItems) { dialog, i ->
            var nameStr: String = itemBinding.name.text as String
            when (i) {
                0 -> {
                    print("Share")
                    // Sharing covers every page with this parent_uuid, not only the scan shown in
                    // the row.
                    shareDoc(nameStr, Utils.getAllPages(scan.parent_uuid))
                }
                1 -> {
                    print("Rename")
                    renameDoc(itemBinding, nameStr, scan.parent_uuid)
                }
                2 -> {
                    print("Delete")
                    deleteDoc(scan.parent_uuid, position)
                }
                else -> {
                    print("$i is clicked")
                }
            }
        }
        builder.setPositiveButton("Back", null)
        builder.show()
    }

    /**
     * Asks for confirmation first; only the Delete button reaches deleteScan.
     */
    fun deleteDoc(parent_uuid: String, position: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Delete")
        builder.setMessage("Would you like to delete this doc permanently?")
        builder.setPositiveButton("Delete") { _, _ -> deleteScan(parent_uuid, position) }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    fun renameDoc(itemBinding: MainRowBinding, name: String, parent_uuid: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Rename")
        builder.setMessage("Enter a new name")
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setText(name)
        builder.setView(input)
        // The trimmed text is saved as entered; the shown code does not reject an empty name.
        builder.setPositiveButton("Save") { _, _ -> renameScan(itemBinding, input.text.toString().trim(), parent_uuid) }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Removes all database rows of the document, i.e. every page with this parent_uuid, but only
     * one entry from the in-memory list.
     */
    fun deleteScan(parent_uuid: String, position: Int) {
        val db = Utils.getDB()
        val whereArgs = arrayOf(parent_uuid)
        // The parent_uuid is bound as a "?" argument rather than joined into the where clause.
        db.delete("scans", "parent_uuid=?", whereArgs)
        db.close()
        // Remove the item from the data set
        scans.removeAt(position)
        // Notify the adapter that the item has been removed
        notifyDataSetChanged()
    }

    /**
     * Renames every page row of the document, then sets the TextView directly instead of notifying
     * the adapter.
     */
    fun renameScan(itemBinding: MainRowBinding, name: String, parent_uuid: String) {
        val db = Utils.getDB()
        // New value for one column
        val values = ContentValues()
        values.put("name", name)

        // Which row to update, based on the ID
        val whereArgs = arrayOf(parent_uuid)
        db.update("scans", values, "parent_uuid=?", whereArgs)
        db.close()
        itemBinding.name.text = name
    }

    fun shareDoc(name: String, pages: ArrayList<Scan>) {
        // Three buttons: positive builds a PDF, negative sends JPGs, neutral only closes the
        // dialog.
        val builder = androidx.appcompat.app.AlertDialog.Builder(context!!)
        builder.setTitle("Tiny Scanner")
        builder.setMessage("What would you like to do?")
        builder.setPositiveButton("Share As PDF") { dialog, _ ->
            dialog.dismiss()
            sharePDF(name, pages)
        }
        builder.setNegativeButton("Share As JPG") { dialog, _ ->
            dialog.dismiss()
            shareJPG(pages)
        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Adds one PDF page per page image that exists and skips missing files; the page number comes
     * from page.rank.
     */
    fun sharePDF(name: String, pages: ArrayList<Scan>) {
        val document = PdfDocument()

        for (page in pages) {
            val imagePath = File("${context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/${page.uuid}.jpg")
            if (imagePath.exists()) {
                var bitmap = BitmapFactory.decodeFile(imagePath.absolutePath)
                // Pages are 850 x 1098 points with a 10-point margin per side. The longer side of
                // the image is scaled to 1078 in portrait, less where that makes it wider than 830,
                // or to 830 in landscape.
                var maxWidth = minOf(1098 - 10 * 2, bitmap.height * (850 - 10 * 2) / bitmap.width)
                // Example: a 2000x1000 landscape image is set to 830 wide; getResizedBitmap then
                // makes it 830x415.
                if (bitmap.width > bitmap.height) {
                    maxWidth = 850 - 10 * 2
                }
                bitmap = getResizedBitmap(bitmap, maxWidth)
                var vDist = 10f
                var hDist = 10f
                // Centers on the short axis and keeps a 10-point offset on the other. 830x415
                // gives vDist (1098-415)/2 = 341.5; 539x1078 gives hDist (850-539)/2 = 155.5.
                if (bitmap.width > bitmap.height) {
                    vDist = (1098f - bitmap.height) / 2
                } else {
                    hDist = (850f - bitmap.width) / 2
                }
                val pageInfo = PdfDocument.PageInfo.Builder(850, 1098, page.rank).create()
                val pdfPage = document.startPage(pageInfo)
                val canvas = pdfPage.canvas
                canvas.drawBitmap(bitmap, hDist, vDist, null)
                document.finishPage(pdfPage)
            }
        }

        // Written to the app's Downloads directory as <name>.pdf, so a later share with the same
        // name writes over the file.
        val filePath = "${context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/$name.pdf"
        // use closes the stream after writeTo; the document is closed only after it has been
        // written.
        FileOutputStream(filePath).use { document.writeTo(it) }
        document.close()

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uriFromFile(File(filePath)))
        // Lets the receiving app read the content URI that FileProvider returns.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.type = "application/pdf"
        (context as MainActivity).startActivityForResult(Intent.createChooser(intent, "Share ..."), 2000)
    }

    /**
     * A URI is added for every page whether or not its image file exists.
     */
    fun shareJPG(pages: ArrayList<Scan>) {
        val imageURIs = arrayListOf<Uri>()
        for (page in pages) {
            val imagePath = File("${context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/${page.uuid}.jpg")
            imageURIs.add(uriFromFile(imagePath))
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.putExtra(Intent.EXTRA_STREAM, imageURIs)
        intent.type = "image/*"
        (context as MainActivity).startActivityForResult(Intent.createChooser(intent, "Share ..."), 2000)
    }

    /**
     * Scales the longer side to maxSize and keeps the aspect ratio. Example: 3000x2000 with
     * maxSize 830 has ratio 1.5, giving 830x553. Square images take the else branch.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    fun uriFromFile(file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context!!, "io.cyvavia.scanner.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Parses the string in the given zone (UTC by default) and formats it in the device zone. '#'
     * separates the date from a 12-hour time, and the AM/PM markers are fixed to "AM" and "PM"
     * whatever the locale.
     */
    fun String.toLocal(
        dateFormat: String = "yyyy-MM-dd HH:mm:ss",
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
        ): String {
            val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
            parser.timeZone = timeZone
            val date = parser.parse(this)
            //Set Output Format and AM/PM
            val formatter = SimpleDateFormat("MMM dd, yyyy#h:mm a")
            val symbols = DateFormatSymbols(Locale.getDefault())
            symbols.amPmStrings = arrayOf("AM", "PM") // create a String array with AM PM strings
            formatter.dateFormatSymbols = symbols // set the new date format symbols to your SimpleDateFormat
            formatter.timeZone = TimeZone.getDefault()
            return formatter.format(date)
    }
}
