// View binding classes for the layouts in res/layout. The Android build generates them; the
// Maven build here has no such step, so they are written by hand.
package io.cyvavia.scanner.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.labters.documentscanner.DocumentScannerView
import io.cyvavia.scanner.R

class ActivityMainBinding private constructor(val root: LinearLayout) {
    val rvScan: RecyclerView = root.findViewById(R.id.rvScan)
    val adManagerAdView: AdManagerAdView = root.findViewById(R.id.adManagerAdView)
    val adManagerAdView2: AdManagerAdView = root.findViewById(R.id.adManagerAdView2)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}

class MainRowBinding private constructor(val root: LinearLayout) {
    val image: ImageView = root.findViewById(R.id.image)
    val name: TextView = root.findViewById(R.id.name)
    val date: TextView = root.findViewById(R.id.date)
    val select: TextView = root.findViewById(R.id.select)
    val selectBig: View = root.findViewById(R.id.selectBig)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            MainRowBinding(inflater.inflate(R.layout.main_row, parent, attachToParent) as LinearLayout)
    }
}

class ActivityDocBinding private constructor(val root: LinearLayout) {
    val rvScan: RecyclerView = root.findViewById(R.id.rvScan)
    val adManagerAdView: AdManagerAdView = root.findViewById(R.id.adManagerAdView)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityDocBinding(inflater.inflate(R.layout.activity_doc, null, false) as LinearLayout)
    }
}

class DocRowBinding private constructor(val root: LinearLayout) {
    val image: ImageView = root.findViewById(R.id.image)
    val rank: TextView = root.findViewById(R.id.rank)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DocRowBinding(inflater.inflate(R.layout.doc_row, parent, attachToParent) as LinearLayout)
    }
}

class ActivityImageCropBinding private constructor(val root: LinearLayout) {
    val documentScanner: DocumentScannerView = root.findViewById(R.id.documentScanner)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val btnImageCrop: Button = root.findViewById(R.id.btnImageCrop)
    val btnRotate: Button = root.findViewById(R.id.btnRotate)
    val btnBW: Button = root.findViewById(R.id.btnBW)
    val btnSubmit: Button = root.findViewById(R.id.btnSubmit)
    val resultLayout: FrameLayout = root.findViewById(R.id.resultLayout)
    val resultImage: ImageView = root.findViewById(R.id.resultImage)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityImageCropBinding(inflater.inflate(R.layout.activity_image_crop, null, false) as LinearLayout)
    }
}

class ActivityPageBinding private constructor(val root: ImageView) {
    val image: ImageView = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPageBinding(inflater.inflate(R.layout.activity_page, null, false) as ImageView)
    }
}
