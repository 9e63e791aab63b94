package io.cyvavia.scanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import io.cyvavia.scanner.activities.PageActivity
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DocumentTest {
    /** Document P, "Taxes", has three pages; only the first (landscape) and the third (4:5) have their JPEG. */
    @Before
    fun seed() {
        seedDb(page("P3", "P", 3, "Taxes"), page("P1", "P", 1, "Taxes"), page("P2", "P", 2, "Taxes"))
        writeJpeg(picture("P1"))
        writeJpeg(picture("P3"), 240, 300)
    }

    private fun download(name: String) = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$name.pdf")

    /** The shared PDF is the one written to Download/, reached through the FileProvider; each picture keeps within the page's margins. */
    private fun assertSharedPdf(share: Intent, pdf: File, pages: Int) {
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("io.cyvavia.scanner.fileprovider", uri.authority)
        assertEquals(pdf.readBytes().toList(), context.contentResolver.openInputStream(uri)!!.readBytes().toList())
        Loader.loadPDF(pdf).use { document ->
            assertEquals(pages, document.numberOfPages)
            val renderer = PDFRenderer(document)
            for (index in 0 until pages) {
                val image = renderer.renderImage(index)
                val white = listOf(4, image.width / 2, image.width - 5).map { image.getRGB(it, image.height / 2) and 0xFF > 200 }
                assertEquals(listOf(true, false, true), white)
            }
        }
    }

    private fun assertSharedJpgs(share: Intent, uuids: List<String>) {
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(uuids.map { "$it.jpg" }, uris.map { it.lastPathSegment })
    }

    @Test
    fun tappingADocumentOpensItsPagesInRankOrder() {
        val doc = openDoc(startMain().get()).get()
        assertEquals("Taxes", doc.title)
        val grid = doc.binding!!.rvScan
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Page 1", "Page 2", "Page 3"), (0..2).map { grid.row(it).findViewById<TextView>(R.id.rank).text })
    }

    @Test
    fun shareFromTheDocumentMenuAsPdfOfThePagesWithAJpegOrAsEveryJpg() {
        val doc = openDoc(startMain().get()).get()
        shadowOf(doc).clickMenuItem(R.id.share)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertSharedPdf(chooser(doc).shared, download("Taxes"), 2)
        shadowOf(doc).clickMenuItem(R.id.share)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertSharedJpgs(chooser(doc).shared, listOf("P1", "P2", "P3"))
    }

    @Test
    fun shareFromAMainRowAsPdfOrJpgThenBackFromTheChooserWithNoAd() {
        seedDb(page("P1", "P", 1), page("P3", "P", 2))
        val main = startMain().get()
        fun share(button: Int): IntentForResult {
            main.binding!!.rvScan.row(0).findViewById<TextView>(R.id.select).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            idle()
            clickDialog(button)
            return chooser(main)
        }
        assertSharedPdf(share(DialogInterface.BUTTON_POSITIVE).shared, download("Doc Mar 01, 2026 09:30"), 2)
        val jpgs = share(DialogInterface.BUTTON_NEGATIVE)
        assertSharedJpgs(jpgs.shared, listOf("P1", "P3"))
        shadowOf(main).clearNextStartedActivities()
        shadowOf(main).receiveResult(jpgs.intent, Activity.RESULT_OK, null)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun tappingAPageOpensItWithItsPlaceInTheDocument() {
        val doc = openDoc(startMain().get()).get()
        doc.binding!!.rvScan.row(2).performClick()
        val page = launch(PageActivity::class.java, shadowOf(doc).nextStartedActivity).get()
        assertEquals("Page 3 of 3", page.title)
        assertEquals(240, page.binding!!.image.bitmap().width)
    }
}
