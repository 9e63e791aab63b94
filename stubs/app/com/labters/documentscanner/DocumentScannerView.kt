// Stand-in for the document-scanner library's view, which is not served here. It shows the
// image and hands back the selected part as a new bitmap; the selection is the whole image, as
// corner dragging and edge detection are the library's own and are not rebuilt.
package com.labters.documentscanner

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import nu.pattern.OpenCV

class DocumentScannerView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var image: Bitmap? = null
    private var onLoad: (Boolean) -> Unit = {}

    init {
        // The library loads OpenCV's natives itself.
        OpenCV.loadLocally()
    }

    fun setOnLoadListener(listener: (isLoading: Boolean) -> Unit) {
        onLoad = listener
    }

    fun setImage(bitmap: Bitmap) {
        onLoad(true)
        image = bitmap
        setImageBitmap(bitmap)
        onLoad(false)
    }

    fun getCroppedImage(): Bitmap = image!!.copy(Bitmap.Config.ARGB_8888, true)
}
