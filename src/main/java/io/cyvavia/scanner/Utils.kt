/*
 * Shared helpers for short random ids, string settings kept in one private preferences store, a
 * network check, styled toasts and loading page scans from the app's SQLite file. setPrefValue and
 * getPrefValue use the same store name, so a value written by one is read back by the other. The
 * three toast methods inflate one layout and differ only in the card colour. getAllPages opens the
 * database through getDB, reads the matching rows into Scan objects and closes the database before
 * returning.
 */
package io.cyvavia.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.CONNECTIVITY_SERVICE
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import io.cyvavia.scanner.models.Scan
import java.io.IOException
import java.util.ArrayList
import java.util.UUID

object Utils {
    /**
     * The first eight characters of a UUID string come before its first hyphen, so the result is
     * eight uppercase hex digits, such as "3F2A9C1B".
     */
    fun getRandomUUID8(): String {
        val uuid: String = UUID.randomUUID().toString()

        return uuid.substring(0,8).uppercase()
    }
    /**
     * A missing key gives "". A null context leaves pref null, and Kotlin's toString on null then
     * returns the text "null".
     */
    fun getPrefValue(context: Context?, key:String):String {
        val pref: SharedPreferences? = context?.getSharedPreferences("io.cyvavia.scanner", Context.MODE_PRIVATE)
        return pref?.getString(key, "").toString()
    }
    fun setPrefValue(context: Context?, key:String, value:String) {
        if (context == null) return
        val pref: SharedPreferences? = context.getSharedPreferences(
            "io.cyvavia.scanner",
            Context.MODE_PRIVATE
        )
        val ed: SharedPreferences.Editor? = pref?.edit()
        ed?.putString(key, value)
        // apply updates the in-memory values at once and writes them to disk in the background.
        ed?.apply()
    }
    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    fun isConnected(context: Context?): Boolean {
        @SuppressLint("ServiceCast") val connectivityManager =
            context?.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        return !(networkInfo == null || !networkInfo.isConnected)
    }
    /**
     * Keeps the card colour defined in the layout and shows the toast at the top centre of the
     * screen.
     */
    fun showToastInfo(context: Context?, message: String?) {
        val toast = Toast(context)
        val view: View = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val infoMessage: TextView = view.findViewById<TextView>(R.id.tvMessage)
        infoMessage.text = message
        toast.view = view
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL,0,0)
        toast.show()
    }
    fun showToastError(context: Context?, message: String?) {
        val toast = Toast(context)
        val view: View = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val infoMessage: TextView = view.findViewById<TextView>(R.id.tvMessage)
        infoMessage.text = message
        val mainLayout: CardView = view.findViewById<CardView>(R.id.cvMain)
        // Only the card colour differs from showToastInfo.
        mainLayout.setCardBackgroundColor(Color.RED)
        toast.view = view
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL,0,0)
        toast.show()
    }
    fun showToastSuccess(context: Context?, message: String?) {
        val toast = Toast(context)
        val view: View = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val infoMessage: TextView = view.findViewById<TextView>(R.id.tvMessage)
        infoMessage.text = message
        val mainLayout: CardView = view.findViewById<CardView>(R.id.cvMain)
        // Green card colour for success, built from RGB values 28, 127 and 32.
        mainLayout.setCardBackgroundColor(Color.rgb(28, 127, 32))
        toast.view = view
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL,0,0)
        toast.show()
    }
    fun getDB(): SQLiteDatabase {
        // Opens an existing database file for reading and writing; callers must close the handle,
        // as getAllPages does.
        return SQLiteDatabase.openDatabase("/data/data/io.cyvavia.scanner/databases/scanner.db", null, SQLiteDatabase.OPEN_READWRITE)
    }
    @SuppressLint("Recycle")
    fun getAllPages(parent_uuid: String): ArrayList<Scan> {
        val db = getDB()

        // Keeps only rows of the given parent with rank above 0, in ascending rank order.
        val query = "select uuid, date, name, parent_uuid, rank from scans where parent_uuid == ? and rank>0 order by rank"
        val scans: ArrayList<Scan> = ArrayList()

        try {
            val cursor = db.rawQuery(query, arrayOf(parent_uuid))

            while (cursor.moveToNext()) {
                scans.add(Scan(cursor.getString(0)!!,
                               cursor.getString(1)!!,
                               cursor.getString(2)!!,
                               cursor.getString(3)!!,
                               cursor.getString(4).toInt()))
            }

            cursor.close()
        } catch (iOException: IOException) {
            Log.e("Error", iOException.toString())
        }

        db.close()
        return scans
    }
}
