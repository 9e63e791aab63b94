/*
 * Shows an image from a content URI in a cropping view, optionally turned first by an angle passed
 * in the intent, and lets the user crop it, turn it by quarter turns and switch to grayscale
 * before saving it. The rotate, black-and-white and submit handlers each take a new crop from the
 * view and reapply the shared degree and original fields, so the preview and the saved file go
 * through the same steps. Submit writes a JPEG named by the UUID extra and then inserts a row into
 * the scans table of a local SQLite database. Grayscale goes through OpenCV: bitmap to Mat, colour
 * conversion, and back to an ARGB_8888 bitmap.
 */
package io.cyvavia.scanner.activities

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.cyvavia.scanner.databinding.ActivityImageCropBinding
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.CvException
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

class ImageCropActivity : AppCompatActivity() {

    companion object {
        private const val FILE_DIR = "FileDir"
    }

    var binding: ActivityImageCropBinding? = null

    /**
     * Quarter-turn angle applied to every later crop, cycling 0, 90, 180, 270 and back to 0.
     */
    var degree = 0

    /**
     * True shows and saves the crop in colour; false passes it through getGrayBitmap.
     */
    var original = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageCropBinding.inflate(layoutInflater)

        setContentView(binding?.root)

        val bundle = intent.extras

        // The extra holds a URI string for assetToBitmap; the !! on the next line throws if it is
        // absent.
        val fileDir: String? = bundle?.getString(FILE_DIR)

        var bitmap = assetToBitmap(fileDir!!)

        binding?.documentScanner?.setOnLoadListener { isLoading ->
            binding?.progressBar?.visibility =
                if (isLoading) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        // The Rotation extra must be present and numeric, or this line throws; only positive
        // angles rotate the bitmap.
        val rotation_float = intent.getStringExtra("Rotation")!!.toFloat()

        if(rotation_float > 0f) {
            val matrix = Matrix()
            matrix.postRotate(rotation_float)
            bitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }


        binding?.documentScanner?.setImage(bitmap)

        binding?.btnImageCrop?.setOnClickListener {
            // Crop the image and show the result
            lifecycleScope.launch {
                binding?.progressBar?.visibility = View.VISIBLE
                val result = binding?.documentScanner?.getCroppedImage()
                binding?.progressBar?.visibility = View.GONE
                binding?.resultLayout?.visibility = View.VISIBLE
                binding?.resultImage?.setImageBitmap(result)
            }
        }

        val uuid = intent.getStringExtra("UUID").toString()
        val parent_uuid = intent.getStringExtra("PARENT_UUID").toString()
        // A missing extra becomes the text "null" here, so RANK must be present and numeric or
        // toInt throws.
        val rank = intent.getStringExtra("RANK").toString().toInt()
        binding?.btnRotate?.setOnClickListener {
            var result = binding?.documentScanner?.getCroppedImage()
            var returnImage = result
            // From 270 the angle wraps to 0 and the plain crop is shown; otherwise, for example,
            // 90 becomes 180 and the crop is turned by the new value.
            if(degree == 270) degree = 0
            else {
                degree += 90
                returnImage = result?.let { rotateImage(it, degree) }
            }
            if(original)
                binding?.resultImage?.setImageBitmap(returnImage)
            else
                binding?.resultImage?.setImageBitmap(getGrayBitmap(returnImage))
        }
        binding?.btnBW?.setOnClickListener {
            original = !original
            var result = binding?.documentScanner?.getCroppedImage()
            // A zero angle needs no turn, so the crop is rotated only when degree is positive.
            if(degree > 0)
                result = result?.let { rotateImage(it, degree) }
            if(original)
                binding?.resultImage?.setImageBitmap(result)
            else
                binding?.resultImage?.setImageBitmap(getGrayBitmap(result))
        }
        binding?.btnSubmit?.setOnClickListener {
            var result = binding?.documentScanner?.getCroppedImage()
            if(degree > 0)
                result = result?.let { rotateImage(it, degree) }
            if(!original)
                result = getGrayBitmap(result)

            // The file sits in the app's own Pictures folder and a repeated UUID overwrites the
            // earlier image.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()+"/$uuid.jpg")
            try {
                val stream: OutputStream = FileOutputStream(
                    file
                )
                result?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                // No page row for a picture that was not written; the screen stays open.
                return@setOnClickListener
            }
            addScan(uuid,parent_uuid,rank)
            finish()
        }
    }

    /**
     * Recycles the input bitmap, so callers must use only the returned bitmap afterwards.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        img.recycle()
        return rotatedImg
    }

    fun createGrayscale(src: Bitmap): Bitmap {
        val width: Int = src.width
        val height: Int = src.height
        val dest: Bitmap = Bitmap.createBitmap(width, height, src.config)

        var A: Int; var R: Int; var G: Int; var B: Int
        var pixel: Int

        for (x in 0 until width) {
            for (y in 0 until height) {
                pixel = src.getPixel(x, y)
                A = Color.alpha(pixel)
                R = Color.red(pixel)
                G = Color.green(pixel)
                B = Color.blue(pixel)
                // Weighted luminance with alpha kept; for example R=200, G=100, B=50 gives 59.78 +
                // 58.7 + 5.7 = 124.18, truncated to 124.
                val gray = (0.2989 * R + 0.5870 * G + 0.1140 * B).toInt()
                dest.setPixel(x, y, Color.argb(A, gray, gray, gray))
            }
        }
        return dest
    }

    fun createBlackAndWhite(src: Bitmap): Bitmap {
        val width: Int = src.width
        val height: Int = src.height
        val dest: Bitmap = Bitmap.createBitmap(width, height, src.config)

        var A: Int; var R: Int; var G: Int; var B: Int
        var pixel: Int

        for (x in 0 until width) {
            for (y in 0 until height) {
                pixel = src.getPixel(x, y)
                A = Color.alpha(pixel)
                R = Color.red(pixel)
                G = Color.green(pixel)
                B = Color.blue(pixel)
                val gray = (0.2989 * R + 0.5870 * G + 0.1140 * B).toInt()
                // Strictly above 128 turns white, so the 124 from the grayscale example and 128
                // itself both become black.
                val bw: Int = if (gray > 128) 255 else 0
                dest.setPixel(x, y, Color.argb(A, bw, bw, bw))
            }
        }
        return dest
    }

    private fun assetToBitmap(fileName: String): Bitmap {
        val stream: InputStream? = contentResolver.openInputStream(Uri.parse(fileName))
        val bitmap: Bitmap = BitmapFactory.decodeStream(stream)
        stream?.close()
        return bitmap
    }

    fun addScan(uuid: String, parent_uuid: String, rank: Int) {
        val db = getDB()
        val cv = ContentValues()

        // One timestamp fills both the date and name columns.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = formatter.format(Date())

        cv.put("uuid", uuid)
        cv.put("date", date)
        cv.put("name", date)
        cv.put("parent_uuid", parent_uuid)
        cv.put("rank", rank)

        db.insert("scans", null, cv)

        db.close()
    }

    fun getDB(): SQLiteDatabase {
        // Opens an existing database file read-write at a fixed path; without a create flag the
        // call throws if the file is missing.
        return SQLiteDatabase.openDatabase(
            "/data/data/" + this.packageName + "/databases/" + "scanner.db",
            null,
            SQLiteDatabase.OPEN_READWRITE
        )
    }

    private fun bitmapToMat(bitmap: Bitmap): Mat {
        System.gc()
        val mat = Mat()
        // A mutable ARGB_8888 copy is made before conversion and recycled straight after, so the
        // caller's bitmap is left untouched.
        val bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        Utils.bitmapToMat(bmp32, mat)
        bmp32.recycle()
        return mat
    }

    private fun matToBitmap(mat: Mat): Bitmap {
        try {
            val updatedBitmap =
                Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(mat, updatedBitmap)
            return updatedBitmap
        } catch (e: CvException) {
            // A failed conversion surfaces as an unchecked RuntimeException that keeps the OpenCV
            // cause.
            throw RuntimeException("Not able to convert mat to bitmap", e)
        }
    }

    fun getGrayBitmap(bitmap: Bitmap?): Bitmap {
        val mat = bitmapToMat(bitmap!!)
        val mat2 = mat.clone()
        // The result has one channel, which matToBitmap spreads back into an ARGB_8888 bitmap with
        // equal red, green and blue.
        Imgproc.cvtColor(mat, mat2, Imgproc.COLOR_RGB2GRAY)
        return matToBitmap(mat2).also { mat.release(); mat2.release() }
    }

    fun getMagicColorBitmap(bitmap: Bitmap): Bitmap {
        val mat2 = bitmapToMat(bitmap).clone()
        // Type -1 keeps the 8-bit depth, so each channel becomes 1.9 × value − 80, clamped to
        // 0..255: 100 becomes 110, 50 becomes 15 and 200 becomes 255; alpha 255 stays 255.
        mat2.convertTo(mat2, -1, 1.9, -80.0)
        return matToBitmap(mat2)
    }
}
