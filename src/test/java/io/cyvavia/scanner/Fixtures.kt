// What the tests share: the app's database as the phone holds it, JPEGs that the gallery or the
// camera would give, and the steps a user takes through the app's own screens.
package io.cyvavia.scanner

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import io.cyvavia.scanner.activities.DocActivity
import io.cyvavia.scanner.activities.MainActivity
import io.cyvavia.scanner.models.Scan
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

const val DB_PATH = "/data/data/io.cyvavia.scanner/databases/scanner.db"

/**
 * Each test starts on a phone without the app's database, whose file is real on this machine and
 * outlives a test; FileProvider's static cache forgets the folders of the test before.
 */
fun freshPhone() {
    File(DB_PATH).parentFile!!.deleteRecursively()
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
}

/** The shipped database, already copied, holding these rows. */
fun seedDb(vararg rows: Scan) {
    freshPhone()
    File(DB_PATH).parentFile!!.mkdirs()
    File("src/main/assets/databases/scanner.db").copyTo(File(DB_PATH))
    SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
        for (row in rows) {
            db.execSQL("insert into scans values (?, ?, ?, ?, ?)", arrayOf(row.uuid, row.date, row.name, row.parent_uuid, row.rank))
        }
    }
}

fun dbRows(): List<Scan> = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY).use { db ->
    db.rawQuery("select uuid, date, name, parent_uuid, rank from scans order by parent_uuid, rank", null).use { c ->
        generateSequence { if (c.moveToNext()) Scan(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4)) else null }.toList()
    }
}

fun page(uuid: String, parent: String, rank: Int, name: String = "2026-03-01 09:30:00") =
    Scan(uuid, "2026-03-01 09:30:00", name, parent, rank)

val context: Context get() = RuntimeEnvironment.getApplication()

fun picture(uuid: String) = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$uuid.jpg")

fun writeJpeg(file: File, width: Int = 300, height: Int = 200): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.rgb(200, 60, 40))
    file.parentFile!!.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

fun ImageView.bitmap(): Bitmap = (drawable as BitmapDrawable).bitmap

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(activity, intent).setup().also { idle() }

fun startMain() = launch(MainActivity::class.java)

/** Back to a screen that another one covered: it pauses and resumes. */
fun <T : Activity> ActivityController<T>.back(): T = pause().resume().get().also { idle() }

fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/** Taps a document on the main list and opens the DocActivity that it starts. */
fun openDoc(main: MainActivity, position: Int = 0): ActivityController<DocActivity> {
    main.binding!!.rvScan.row(position).performClick()
    return launch(DocActivity::class.java, shadowOf(main).nextStartedActivity)
}

/** Presses a button of the latest androidx AlertDialog. */
fun clickDialog(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idle()
}

/** The next activity started for a result with this action (MainActivity first asks for permissions). */
fun startedForResult(activity: Activity, action: String): IntentForResult =
    generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == action }

/** The chooser that a share starts, for request 2000. */
fun chooser(activity: Activity): IntentForResult =
    startedForResult(activity, Intent.ACTION_CHOOSER).also { assertEquals(2000, it.requestCode) }

/** What a share hands to the chooser. */
val IntentForResult.shared: Intent get() = intent.getParcelableExtra(Intent.EXTRA_INTENT)!!

/** Menu Add -> Gallery, the gallery answering with the JPEG's Uri; returns what the screen starts next. */
fun addFromGallery(activity: Activity, jpeg: File, uri: Uri = Uri.fromFile(jpeg)): Intent? {
    shadowOf(activity).clickMenuItem(R.id.add)
    clickDialog(DialogInterface.BUTTON_POSITIVE)
    val pick = startedForResult(activity, Intent.ACTION_PICK).intent
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
    return shadowOf(activity).nextStartedActivity
}
