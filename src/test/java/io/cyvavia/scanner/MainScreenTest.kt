package io.cyvavia.scanner

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import io.cyvavia.scanner.activities.MainActivity
import io.cyvavia.scanner.models.Scan
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun clean() = freshPhone()

    private fun labels(main: MainActivity) = (0 until main.binding!!.rvScan.adapter!!.itemCount)
        .map { main.binding!!.rvScan.row(it).findViewById<TextView>(R.id.name).text.toString() }

    /** A row's options (0 Share, 1 Rename, 2 Delete): returns the dialog that the choice opens. */
    private fun rowOption(main: MainActivity, item: Int): AlertDialog {
        main.binding!!.rvScan.row(0).findViewById<TextView>(R.id.select).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun startListsEveryDocumentNewestFirst() {
        seedDb(
            Scan("A1", "2026-01-05 08:15:00", "2026-01-05 08:15:00", "A", 1),
            Scan("B1", "2026-02-10 17:40:00", "Taxes", "B", 1),
            Scan("B2", "2026-02-10 17:41:00", "Taxes", "B", 2),
        )
        assertEquals(listOf("Taxes", "Doc Jan 05, 2026 08:15"), labels(startMain().get()))
    }

    @Test
    fun firstStartCopiesTheShippedDatabaseOnceAndNeverOverwritesIt() {
        assertEquals(emptyList<String>(), labels(startMain().get()))
        assertTrue(File(DB_PATH).exists())
        seedDb(Scan("A1", "2026-01-05 08:15:00", "Kept", "A", 1))
        assertEquals(listOf("Kept"), labels(startMain().get()))
    }

    @Test
    fun renameStoresTheTrimmedNameOnEveryPage() {
        seedDb(page("P1", "P", 1), page("P2", "P", 2), Scan("Q1", "2026-01-01 10:00:00", "Other", "Q", 1))
        val main = startMain().get()
        val dialog = rowOption(main, 1)
        (shadowOf(dialog).view as EditText).setText("  Receipts  ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Receipts", "Receipts", "Other"), dbRows().map { it.name })
        assertEquals(listOf("Receipts", "Other"), labels(main))
    }

    @Test
    fun deleteConfirmedRemovesEveryPageAndTheRow() {
        seedDb(page("P1", "P", 1), page("P2", "P", 2), Scan("Q1", "2026-01-01 10:00:00", "Other", "Q", 1))
        val main = startMain().get()
        rowOption(main, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Q1"), dbRows().map { it.uuid })
        assertEquals(listOf("Other"), labels(main))
    }
}
