package io.cyvavia.scanner.activities

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import io.cyvavia.scanner.databinding.ActivityPageBinding
import java.io.File

class PageActivity : AppCompatActivity() {
    var binding: ActivityPageBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPageBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        val uuid = intent.getStringExtra("PAGE_UUID").toString()
        title = "Page ${intent.getStringExtra("PAGE_RANK")} of ${intent.getStringExtra("PAGE_COUNT")}"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val imgFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/" + uuid + ".jpg")
        if (imgFile.exists()) {
            binding?.image?.setImageURI(Uri.fromFile(imgFile))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
