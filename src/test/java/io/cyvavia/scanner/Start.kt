// The README's start: Robolectric, standing in for the phone, creates, starts and resumes
// MainActivity and its window is drawn to a PNG. An example, not a test: the default test run
// leaves it out (only *Test classes run there).
package io.cyvavia.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import io.cyvavia.scanner.activities.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity drawn to ${png.absolutePath}")
    }
}
