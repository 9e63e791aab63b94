/*
 * Shows the pages of one scanned document in a two-column grid, read from a local SQLite table by
 * the document's uuid, and lets the user add a page from the gallery or camera or share the pages
 * as one PDF or as JPG images. Adding a page first sets a fresh page uuid, then starts the picker
 * or camera; onActivityResult reads the picture's EXIF orientation and hands the picture, its
 * rotation and the next rank to ImageCropActivity. The uuid field is the state carried across that
 * round trip, so it is also kept in the saved instance state. Page images are expected at
 * <uuid>.jpg in the app's external Pictures directory, which the camera target and both share
 * paths rely on. Interstitial ads are loaded on create and shown when a share chooser returns, and
 * each ad shown starts the load of the next.
 */
package io.cyvavia.scanner.activities

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import io.cyvavia.scanner.R
import io.cyvavia.scanner.Utils
import io.cyvavia.scanner.adapters.DocAdapter
import io.cyvavia.scanner.adapters.DocCellClickListener
import io.cyvavia.scanner.databinding.ActivityDocBinding
import io.cyvavia.scanner.models.Scan
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Implements DocCellClickListener so the adapter's cell taps come back to onCellClickListener.
 */
class DocActivity : AppCompatActivity(), DocCellClickListener {
    var binding: ActivityDocBinding? = null

    /**
     * Replaced on every setView; its size also sets the rank of a page being added.
     */
    var scans = ArrayList<Scan>()

    /**
     * Uuid of the document whose pages are shown; it filters the query and is passed on to the
     * crop and page screens.
     */
    var parent_uuid = ""
    /**
     * Uuid of the page being added, set just before the gallery or camera starts and read in
     * onActivityResult to name and find its image file.
     */
    var uuid = ""
    /**
     * Document name, used as the screen title and as the PDF file name.
     */
    var name = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDocBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        // A screen recreated while the gallery or camera ran gets back the uuid of its new page.
        uuid = savedInstanceState?.getString("uuid") ?: uuid

        // A missing extra turns into the string "null" through toString on a null String, so the
        // query then looks for that text as the parent uuid.
        parent_uuid = intent.getStringExtra("PARENT_UUID").toString()
        name = intent.getStringExtra("DOC_NAME").toString()

        title = name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The initialization callback is empty; ads are requested right after without waiting for
        // it.
        MobileAds.initialize(this) { }

        loadBannerAd()
        loadInterstitialAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("uuid", uuid)
    }

    override fun onResume() {
        super.onResume()
        // Reloading here makes a page saved by the crop screen, or changed in the page screen,
        // show up on return.
        setView()
    }

    /**
     * Builds a new adapter from a fresh query each time; the grid manager set last, with two
     * columns, is the one in effect.
     */
    fun setView() {
        scans = getAllPages()
        val docAdapter = DocAdapter(scans, this)
        binding?.rvScan?.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
        binding?.rvScan?.adapter = docAdapter
        val layoutManager = GridLayoutManager(this, 2)
        binding?.rvScan?.layoutManager = layoutManager
    }

    fun loadBannerAd() {
        val adRequest = AdManagerAdRequest.Builder().build()

        binding?.adManagerAdView?.loadAd(adRequest)
    }

    // Interstitial
    private var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null

    /**
     * Only the load callbacks write the interstitial field: set on success, cleared on failure, so
     * null means no ad is ready.
     */
    fun loadInterstitialAd() {
        val adRequest = AdManagerAdRequest.Builder().build()
        AdManagerInterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mAdManagerInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    mAdManagerInterstitialAd = interstitialAd
                }
            })
    }


    /**
     * With no loaded ad this only logs; the callback clears the field once the ad is on screen, so
     * the same ad cannot be shown twice.
     */
    private fun showInterstitialAd() {
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                }

                override fun onAdShowedFullScreenContent() {
                    mAdManagerInterstitialAd = null
                }
            })
        }

        // Loading the next ad right after show keeps one ready for the next share.
        mAdManagerInterstitialAd?.also { ad ->
            ad.show(this)


            // Preload the next interstitial ad.
            loadInterstitialAd()
        } ?: run {

            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

    /**
     * Request codes: 2000 is a share chooser, 1111 the gallery picker, 1231 the camera; any other
     * code, or a cancelled pick or capture, builds the crop intent but starts nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The ad is shown whatever the chooser's result code, including when the user backed out.
        if (requestCode == 2000) {
            showInterstitialAd()
            return
        }

        val intent = Intent(this, ImageCropActivity::class.java)
        intent.putExtra("UUID", uuid)
        intent.putExtra("PARENT_UUID", parent_uuid)
        // The new page goes after the existing ones: with 3 pages listed it gets rank "4". Rank
        // and rotation travel as strings.
        intent.putExtra("RANK", (scans.size + 1).toString())

        if (requestCode == 1111 && resultCode == RESULT_OK && data != null) {
            val selectedImage = data.data
            // The gallery Uri is resolved to a file path first; a provider that gives none has its
            // EXIF read from the picture's stream.
            val exif = getRealPathFromURI(selectedImage!!, this)?.let { ExifInterface(it) }
                ?: contentResolver.openInputStream(selectedImage)!!.use { ExifInterface(it) }
            // A picture without the orientation tag counts as normal, which getRotation maps to 0.
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            intent.putExtra("Rotation", getRotation(orientation).toString())
            // For a gallery pick the content Uri string is passed as both the photo path and the
            // file dir.
            intent.putExtra("photoPath", data.data.toString())
            intent.putExtra("FileDir", data.data.toString())
            startActivity(intent)
        } else if (requestCode == 1231 && resultCode == RESULT_OK) {
            // The camera wrote straight to Pictures/<uuid>.jpg through EXTRA_OUTPUT, so the paths
            // are rebuilt from uuid; this depends on uuid surviving a recreation of the screen.
            val path: String = getPhotoPath()
            val absolutePath: String = getAbsolutePath()
            val exif = ExifInterface(absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            intent.putExtra("Rotation", getRotation(orientation).toString())
            intent.putExtra("photoPath", path)
            intent.putExtra("FileDir", path)
            startActivity(intent)
        }
    }

    /**
     * Opens the tapped page; rank and page count are sent as strings.
     */
    override fun onCellClickListener(
        uuid: String,
        rank: Int,
        parent_uuid: String,
        pages: Int
    ) {
        val intent = Intent(this, PageActivity::class.java)
        intent.putExtra("PAGE_UUID", uuid)
        intent.putExtra("PAGE_RANK", rank.toString())
        intent.putExtra("PARENT_UUID", parent_uuid)
        intent.putExtra("PAGE_COUNT", pages.toString())
        startActivity(intent)
    }

    // OPTION MENU
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.doc_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation just finishes, returning to whatever screen started this one.
        return when (item.itemId) {
            R.id.add -> {
                addScan()
                return true
            }
            R.id.share -> {
                shareDoc()
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun shareDoc() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Tiny Scanner")
        builder.setMessage("What would you like to do?")

        builder.setPositiveButton("Share As PDF") { dialog, _ ->
            dialog.dismiss()
            sharePDF()
        }
        builder.setNegativeButton("Share As JPG") { dialog, _ ->
            dialog.dismiss()
            shareJPG()
        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Pages are 850 by 1098 units with a 10 unit margin; scans whose image file is missing are
     * skipped and add no page.
     */
    fun sharePDF() {
        val pdfDocument = PdfDocument()

        for (scan in scans) {
            val file = File(
                "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/${scan.uuid}.jpg"
            )
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)

                val margin = 10f
                // Portrait pictures are fitted to the page height unless that makes them wider than
                // the page, landscape ones to the page width
                var newSize = minOf(1098 - 2 * margin, bitmap.height * (850 - 2 * margin) / bitmap.width)
                // Example: 1000x2000 gives min(1078, 1660) = 1078, resized to 539x1078; 2000x1000
                // gives 830, resized to 830x415; a square 1000x1000 gives min(1078, 830) = 830.
                if (bitmap.width > bitmap.height) {
                    newSize = 850 - 2 * margin
                }
                val newBitmap = getResizedBitmap(bitmap, newSize.toInt())
                var x = margin
                val y: Float
                // Landscape images sit at the left margin and are centred vertically, e.g. 830x415
                // at y = 341.5; others sit at the top margin and are centred horizontally, e.g.
                // 539x1078 at x = 155.5.
                if (newBitmap.width > newBitmap.height) {
                    y = (1098 - newBitmap.height) / 2f
                } else {
                    x = (850 - newBitmap.width) / 2f
                    y = margin
                }
                // The scan's rank is used as the PDF page number.
                val pageInfo = PdfDocument.PageInfo.Builder(850, 1098, scan.rank).create()
                val page = pdfDocument.startPage(pageInfo)
                val canvas = page.canvas
                canvas.drawBitmap(newBitmap, x, y, null)
                pdfDocument.finishPage(page)
            }
        }

        // write the document content
        val myFile = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // FileOutputStream truncates, so sharing a document again overwrites the earlier PDF of
        // the same name.
        val strPDF =
            myFile?.absolutePath + "/" + name + ".pdf"
        val fos = FileOutputStream(strPDF)
        pdfDocument.writeTo(fos)
        fos.close()
        pdfDocument.close()

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriFromFile(File(strPDF)))
        // The read grant lets the receiving app open the FileProvider content Uri.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.setType("application/pdf")
        // Code 2000 routes the chooser's return to showInterstitialAd in onActivityResult.
        startActivityForResult(Intent.createChooser(shareIntent, "Share ..."), 2000)
    }

    /**
     * Unlike sharePDF, a Uri is added for every scan without checking that its file exists.
     */
    fun shareJPG() {
        val list = ArrayList<Uri>()
        for (scan in scans) {
            val file = File(
                "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/${scan.uuid}.jpg"
            )
            list.add(uriFromFile(file))
        }
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.putExtra(Intent.EXTRA_STREAM, list)
        shareIntent.setType("image/*")

        startActivityForResult(Intent.createChooser(shareIntent, "Share ..."), 2000)
    }

    /**
     * Scales the longer side to maxSize and keeps the aspect ratio; square images take the height
     * branch. Example: 3000x2000 with maxSize 830 has ratio 1.5, so 830x553.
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


    /**
     * From API 24 a content Uri from the app's FileProvider authority is returned; older versions
     * get a plain file Uri.
     */
    fun uriFromFile(file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this,
                "io.cyvavia.scanner.fileprovider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
    }

    // ADD STUFF

    fun addScan() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Tiny Scanner")
        builder.setMessage("Would you like to scan a doc or select one from your photo gallery?")
        builder.setPositiveButton("Gallery") { dialog, _ ->
            dialog.dismiss()
            // Set before the picker starts so the result can be tied to this page's uuid.
            uuid = Utils.getRandomUUID8()
            val takePictureIntent = Intent(Intent.ACTION_PICK)
            takePictureIntent.type = "image/*"
            startActivityForResult(takePictureIntent, 1111)
        }
        builder.setNegativeButton("Camera") { dialog, _ ->
            dialog.dismiss()
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no app can take the picture, the button does nothing.
            if (takePictureIntent.resolveActivity(packageManager) != null) {

                //Var to identify the photo
                uuid = Utils.getRandomUUID8()

                // Get the file where the photo should go
                val photofile: File? = createImageFile()
                if (photofile != null) {
                    val photoUri = FileProvider.getUriForFile(
                        this,
                        "io.cyvavia.scanner.fileprovider",
                        photofile
                    )
                    // With EXTRA_OUTPUT the camera writes the full-size image into
                    // Pictures/<uuid>.jpg instead of returning a thumbnail.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    startActivityForResult(takePictureIntent, 1231)
                }
            }
        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    // Get Scans for this doc
    fun getAllPages(): ArrayList<Scan> {
        // A fresh connection is opened on each call and closed before returning.
        val database = getDB()
        val query =
            "select uuid, date, name, parent_uuid, rank from scans where parent_uuid == ? and rank>0 order by rank"
        val list = ArrayList<Scan>()
        try {
            val cursor: Cursor = database.rawQuery(query, arrayOf(parent_uuid))
            // looping through all rows and adding to list
            while (cursor.moveToNext()) {
                val uuid = cursor.getString(0)
                val date = cursor.getString(1)
                val name = cursor.getString(2)
                val parent_uuid = cursor.getString(3)
                // Rank is read as text and parsed with toInt.
                val rank = cursor.getString(4).toInt()
                list.add(Scan(uuid, date, name, parent_uuid, rank))
            }
            cursor.close()
        } catch (e: IOException) {
            Log.e("Error", e.toString())
        }
        database.close()
        return list
    }

    fun getDB(): SQLiteDatabase {
        // The path is built by hand inside the app's own databases directory.
        val dbPath = "/data/data/" + packageName + "/databases/scanner.db"
        // Opens the database read-write and fails if the file does not exist.
        return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
    }


    // UTILS

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Only builds the File for Pictures/<uuid>.jpg; nothing is created on disk here.
        return File("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/$uuid.jpg")
    }

    private fun getAbsolutePath(): String {
        val image = File("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/$uuid.jpg")
        return image.absolutePath
    }

    private fun getPhotoPath(): String {
        val image = File("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/$uuid.jpg")
        // The "file:" prefix makes the camera path a file Uri string, matching the Uri string the
        // gallery branch passes.
        return "file:" + image.absolutePath
    }

    private fun getPhotoUri(): Uri {
        val image = File("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/$uuid.jpg")
        // Content Uri for the same Pictures/<uuid>.jpg, using the same authority as uriFromFile.
        return FileProvider.getUriForFile(this, "io.cyvavia.scanner.fileprovider", image)
    }

    private fun getRealPathFromURI(contentURI: Uri, activity: Activity): String? {
        val cursor = activity.contentResolver.query(contentURI, null, null, null, null)
        // Without a cursor, the Uri's own path is used. Otherwise the DATA column of the first row
        // is returned, or null where the provider has no such column.
        return if (cursor == null) {
            contentURI.path
        } else {
            // The DATA column is read from the first row only.
            cursor.moveToFirst()
            val index: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val path = if (index < 0) null else cursor.getString(index)
            cursor.close()
            path
        }
    }

    /**
     * Maps the four EXIF rotation values to degrees; undefined, flipped or transposed orientations
     * all give 0.
     */
    private fun getRotation(orientation: Int): Int {
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return 0
            ExifInterface.ORIENTATION_ROTATE_90 -> return 90
            ExifInterface.ORIENTATION_ROTATE_180 -> return 180
            ExifInterface.ORIENTATION_ROTATE_270 -> return 270
            ExifInterface.ORIENTATION_UNDEFINED -> return 0
            else -> return 0
        }
    }

}
