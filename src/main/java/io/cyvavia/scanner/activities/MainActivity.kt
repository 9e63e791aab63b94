/*
 * Lists the saved scans of rank 1, newest first, from an SQLite file that is copied from the app's
 * assets the first time it is needed, and starts new scans from the gallery or the camera. Each
 * new scan gets a fresh uuid. The camera writes its photo to a file named after that uuid, and the
 * result handler rebuilds the path from the same uuid, so the uuid is kept across recreation.
 * Pictures from either source have their EXIF orientation turned into degrees and are handed to
 * the crop screen. Ads load in onCreate: a banner picked by the scan count, and an interstitial
 * that is shown on one result code and reloaded after each show.
 */
package io.cyvavia.scanner.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import io.cyvavia.scanner.R
import io.cyvavia.scanner.Utils
import io.cyvavia.scanner.adapters.CellClickListener
import io.cyvavia.scanner.adapters.MainAdapter
import io.cyvavia.scanner.databinding.ActivityMainBinding
import io.cyvavia.scanner.models.Scan
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Also receives row clicks from MainAdapter through CellClickListener and opens the chosen
 * document.
 */
class MainActivity : AppCompatActivity(), CellClickListener {
    var binding: ActivityMainBinding? = null
    /**
     * Replaced by a fresh query in onCreate and on each resume. loadBannerAd reads its size, so it
     * must be filled before that call.
     */
    var scans = arrayListOf<Scan>()
    /**
     * Set just before the gallery or camera is launched and read when the result returns. It names
     * the camera's photo file and is passed to the crop screen as both UUID and PARENT_UUID.
     */
    var uuid: String = ""
    /**
     * Null until a load succeeds, and null again once an ad has been shown or a load fails.
     */
    private var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null
    /**
     * Registered as a field so that registration happens before the activity starts, as the result
     * API requires. The grant results are ignored.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 2000 only triggers the interstitial; no picture is handled for it.
        if (requestCode == 2000) {
            showInterstitialAd()
        } else {
            // The intent is built for every other code but started only in the two branches below,
            // so a cancelled pick or capture opens nothing.
            val intent = Intent(this, ImageCropActivity::class.java)
            intent.putExtra("UUID", uuid)
            intent.putExtra("PARENT_UUID", uuid)
            // "1" is the same rank value that getAllScans lists.
            intent.putExtra("RANK", "1")

            if (requestCode == 1111 && resultCode == Activity.RESULT_OK && data != null) {
                // get image from external Storage -> crop image activity; a provider that gives no
                // file path has its EXIF read from the picture's stream
                val rotation: Int =
                    getRotation((getRealPathFromURI(data.data!!, this)?.let { ExifInterface(it) }
                        ?: contentResolver.openInputStream(data.data!!)!!.use { ExifInterface(it) }).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
                // Degrees travel as text, for example "90" for an image whose EXIF orientation is
                // ROTATE_90.
                intent.putExtra("Rotation", rotation.toString())
                // For a gallery pick, both path extras carry the content URI string, not a file
                // path.
                intent.putExtra("photoPath", data.data.toString())
                intent.putExtra("FileDir", data.data.toString())
                startActivity(intent)

            } else if (requestCode == 1231 && resultCode == RESULT_OK) {
                // photo taken with the camera -> crop image activity
                val photoPath = getPhotoPath()
                // A plain path for ExifInterface, while photoPath carries the same file with a
                // "file:" prefix.
                val absolutePath = getAbsolutePath()
                val rotation: Int =
                    getRotation(ExifInterface(absolutePath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
                intent.putExtra("Rotation", rotation.toString())
                intent.putExtra("photoPath", photoPath)
                intent.putExtra("FileDir", photoPath)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        // A screen recreated while the camera ran gets back the uuid that names its photo.
        uuid = savedInstanceState?.getString("uuid") ?: uuid
        requestPermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.INTERNET
        ))
        // Must run before loadBannerAd, which picks the banner from the scan count.
        scans = getAllScans()
        MobileAds.initialize(this) {}
        loadBannerAd()
        loadInterstitialAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("uuid", uuid)
    }

    override fun onResume() {
        super.onResume()
        setView()
    }

    // menu --------------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.add -> {
                addScan()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
    // menu --------------------------------------------------------------------

    fun setView() {
        // Re-queried on each resume, so a scan added by the crop screen shows when the user
        // returns. A new adapter is attached each time.
        scans = getAllScans()
        val adapter = MainAdapter(scans, this)
        binding?.rvScan?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding?.rvScan?.adapter = adapter
    }

    /**
     * With five or more scans adManagerAdView is loaded, otherwise adManagerAdView2; for example,
     * 4 scans use the second view.
     */
    fun loadBannerAd() {
        val adRequest = AdManagerAdRequest.Builder().build()
        // the banner used depends on the number of scans
        if(scans.size > 4) binding?.adManagerAdView?.loadAd(adRequest)
        else binding?.adManagerAdView2?.loadAd(adRequest)
    }

    fun loadInterstitialAd() {
        val adRequest = AdManagerAdRequest.Builder().build()
        // The callback runs later, so showInterstitialAd finds the field still null if it is
        // called before loading finishes.
        AdManagerInterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : AdManagerInterstitialAdLoadCallback(){
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mAdManagerInterstitialAd = null
            }
            override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                mAdManagerInterstitialAd = ad
            }
        })
    }

    private fun showInterstitialAd() {
        // The callback is set only on an ad that exists. Clearing the field once the ad is on
        // screen stops the same ad from being shown twice.
        mAdManagerInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                mAdManagerInterstitialAd = null
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
            }

            override fun onAdDismissedFullScreenContent() {
            }
        }

        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd!!.show(this)
            // A new load starts right after the show, filling the field again for the next 2000
            // result.
            loadInterstitialAd()
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

    // add scan to DB and open the camera/gallery
    fun addScan() {
        val dialogBuilder = AlertDialog.Builder(this)
        // set title for alert dialog
        dialogBuilder.setTitle("Tiny Scanner")
        // set message for alert dialog
        dialogBuilder.setMessage("Would you like to scan a doc or select one from your photo gallery?")
        // create pick photo intent
        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.type = "image/*"
        // create take photo intent
        val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // positive button text and action
        dialogBuilder.setPositiveButton("Gallery", DialogInterface.OnClickListener
        { dialog, _ -> //gen uuid
            dialog.dismiss()
            // A new uuid for each choice gives every scan and its camera file their own name.
            uuid = Utils.getRandomUUID8()
            startActivityForResult(pickPhoto, 1111)
        })

        // negative button text and action
        dialogBuilder.setNegativeButton("Camera", DialogInterface.OnClickListener { dialog, _ -> //gen uuid
            dialog.dismiss()
            uuid = Utils.getRandomUUID8()
            // The camera choice does nothing when no app can handle image capture.
            if (takePhoto.resolveActivity(packageManager) != null) {
                val imageFile: File? = createImageFile()
                imageFile?.also {
                    // getUriForFile needs this authority to belong to a FileProvider that covers
                    // the pictures folder; otherwise it throws.
                    val imageUri: Uri = FileProvider.getUriForFile(this,
                        "io.cyvavia.scanner.fileprovider", it)
                    // With EXTRA_OUTPUT the camera app writes the full photo into this file, which
                    // is why the result handler reads the file and not the returned data.
                    takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    startActivityForResult(takePhoto, 1231)
                }
            }
        })

        // neutral button text and action
        dialogBuilder.setNeutralButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss()
        })

        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        alert.show()
    }

    // listen for cell clicks -------------------------------------
    override fun onCellClickListener(parent_uuid: String, name: String) {
        val intent = Intent(this, DocActivity::class.java)
        intent.putExtra("PARENT_UUID", parent_uuid)
        intent.putExtra("DOC_NAME", name)
        startActivity(intent)
    }
    // listen for cell clicks -------------------------------------

    // get all scans from DB -> ArrayList
    fun getAllScans(): ArrayList<Scan> {
        // Getting the database also copies it from assets on first use. The connection is closed
        // before returning.
        val db = getDB()
        val scans = ArrayList<Scan>()
        try {
            // date desc sorts by the stored value, so its stored format decides the order.
            val c: Cursor = db.rawQuery("select uuid, date, name, parent_uuid, rank from scans where rank == 1 order by date desc", null)
            while (c.moveToNext()) {
                // Columns are read by their position in the select list. rank is read as text and
                // parsed, so it must hold digits.
                scans.add(Scan(c.getString(0), c.getString(1), c.getString(2), c.getString(3), Integer.parseInt(c.getString(4))))
            }
            c.close()
        } catch (cursorException: IOException) {
            Log.e("Error", cursorException.toString())
        }
        db.close()
        return scans
    }

    // set connection to DB
    fun getDB(): SQLiteDatabase {
        // The path is built from the package name, and the same string is passed to
        // getDatabasePath in the helpers below.
        val storagedb = "/data/data/$packageName/databases/scanner.db"
        // The copy must come first: openDatabase with OPEN_READWRITE alone does not create a
        // missing file and fails instead.
        copyDBFromStorage(storagedb)
        return SQLiteDatabase.openDatabase(storagedb, null, SQLiteDatabase.OPEN_READWRITE)
    }

    // copy the shipped DB into the databases folder for the application
    private fun copyDBFromStorage(storagedb: String) {
        // An existing file is never replaced, so the asset is copied only when no database file is
        // there.
        if (checkIfDBExists(this, storagedb)) {
            // database already exists, nothing to copy
            return
        } else {
            // output file in the application's databases folder
            val outFile = File(getDatabasePath(storagedb).toString())

            // get the input stream.  This is in the assets location.
            val iStr: InputStream = assets.open("databases/scanner.db")

            // buffer to read in the file contents
            // this size is arbitrary.  Just needs to be relatively large
            val buffer = ByteArray(32768)
            try {
                val oStr = FileOutputStream(outFile)
                // read returns -1 at the end, which ends the loop. For example, a 100000-byte
                // asset is written as three 32768-byte chunks and one chunk of 1696 bytes.
                var buffLen = iStr.read(buffer)
                while (buffLen > 0) {
                    oStr.write(buffer, 0, buffLen)
                    buffLen = iStr.read(buffer)
                }
                oStr.flush()
                oStr.close()
                iStr.close()
            } catch (t: IOException) {
                t.printStackTrace()
                // A failed copy is rethrown as an unchecked exception, which getDB does not catch.
                throw RuntimeException("Error copying storage database")
            }
        }
    }

    // function to determine if the database exists; creates the parent folder when it does not
    private fun checkIfDBExists(context: Context, database_name: String): Boolean {
        val database_file = File(context.getDatabasePath(database_name).toString())
        return if (database_file.exists()) {
            true
        } else {
            // The parent folder must exist before FileOutputStream in copyDBFromStorage can create
            // the database file.
            if (!database_file.parentFile.exists()) {
                database_file.parentFile.mkdirs()
            }
            false
        }
    }

    // create a file for camera intent
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Only builds the File object for uuid.jpg in the app's external pictures folder; nothing
        // is written here.
        return File(
            getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            ).toString() + "/" +
                    uuid +
                    ".jpg"
        )
    }

    // get photo absolute path
    private fun getAbsolutePath() : String {
        // Uses the same folder and name as createImageFile, so it matches the camera's file only
        // while uuid is unchanged. For example, uuid u gives <pictures>/u.jpg.
        val photo = File(getExternalFilesDir(
            Environment.DIRECTORY_PICTURES).toString() + "/" + uuid + ".jpg")
        return photo.absolutePath
    }

    // get photo absolute path as a file: path
    private fun getPhotoPath() : String {
        val photo = File(getExternalFilesDir(
            Environment.DIRECTORY_PICTURES).toString() + "/" + uuid + ".jpg")
        // For example, <pictures>/u.jpg becomes file:<pictures>/u.jpg.
        return "file:" + photo.absolutePath
    }

    // get photo URI
    private fun getPhotoUri() : Uri{
        val photo = File(getExternalFilesDir(
            Environment.DIRECTORY_PICTURES).toString() + "/" + uuid + ".jpg")
        // Returns a content URI for the same uuid.jpg file, through the same FileProvider
        // authority that the camera intent uses.
        return FileProvider.getUriForFile(this,
            "io.cyvavia.scanner.fileprovider", photo)
    }

    // get a URL photo real path
    private fun getRealPathFromURI(contentURI: Uri, activity: Activity): String? {
        // Used for gallery picks so that ExifInterface can open the picture by path.
        val cursor: Cursor? =
            activity.contentResolver.query(contentURI, null, null, null, null)
        return if (cursor == null) {
            // Without a cursor, the URI's own path part is returned, and the caller passes it to
            // ExifInterface as it is.
            contentURI.path
        } else {
            cursor.moveToFirst()
            // The DATA column holds the file system path that ExifInterface needs; null where the
            // provider has no such column.
            val idx: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val path = if (idx < 0) null else cursor.getString(idx)
            cursor.close()
            path
        }
    }

    // get rotation state
    private fun getRotation(rotation: Int): Int {
        // Flip and transpose orientations, normal and unknown values all map to 0.
        return when (rotation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
