package io.cyvavia.scanner

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private fun toast(): Pair<CharSequence, Int> {
        val view = ShadowToast.getLatestToast().view!!
        return view.findViewById<TextView>(R.id.tvMessage).text to
            view.findViewById<CardView>(R.id.cvMain).cardBackgroundColor.defaultColor
    }

    @Test
    fun toastsShowTheirMessageInTheirColour() {
        Utils.showToastError(context, "Not saved")
        assertEquals("Not saved" to Color.RED, toast())
        Utils.showToastSuccess(context, "Saved")
        assertEquals("Saved" to Color.rgb(28, 127, 32), toast())
        Utils.showToastInfo(context, "Scanning")
        assertEquals("Scanning", toast().first)
    }

    @Test
    fun aPreferenceWrittenIsReadBackAndAMissingOneIsEmpty() {
        Utils.setPrefValue(context, "lastDoc", "P")
        assertEquals("P", Utils.getPrefValue(context, "lastDoc"))
        assertEquals("", Utils.getPrefValue(context, "never"))
    }

    @Test
    fun uuid8IsEightUppercaseHexDigitsAndConnectedFollowsTheActiveNetwork() {
        assertTrue(Utils.getRandomUUID8().matches(Regex("[0-9A-F]{8}")))
        assertTrue(Utils.isConnected(context))
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        )
        assertFalse(Utils.isConnected(context))
    }

    @Test
    fun allPagesAreADocumentsRankedPagesInRankOrder() {
        seedDb(page("P2", "P", 2), page("P0", "P", 0), page("P1", "P", 1), page("Q1", "Q", 1))
        assertEquals(listOf("P1", "P2"), Utils.getAllPages("P").map { it.uuid })
    }
}
