/*
 * Final screen: one button saves a file bundled as a raw resource into the public Downloads
 * folder, the other opens this app's store page. A save click first goes through
 * checkPermissionForReadExternalStorage, which on API 23 and up either calls download() at once or
 * requests both storage permissions under code 123. onRequestPermissionsResult resumes the save
 * when the first result is granted. download() copies the bytes, has the media scanner index the
 * file, registers it with DownloadManager and reports the outcome in a toast. onCreate also loads
 * a native express ad with muted video.
 */
package com.solrovex.grannymod1

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Download : AppCompatActivity() {
    private lateinit var download: Button
    private lateinit var rate: Button
    private var isDownloaded: Boolean = false
    private lateinit var mAdView: NativeExpressAdView
    private lateinit var mVideoController: VideoController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_3)
        download = findViewById(R.id.download_button)
        rate = findViewById(R.id.rate_button)

        download.setOnClickListener{
            checkPermissionForReadExternalStorage()
        }


        rate.setOnClickListener{
            rate()
        }

        MobileAds.initialize(this, getString(R.string.admob_app_id))
        mAdView = findViewById(R.id.adView)

        mAdView.setVideoOptions(VideoOptions.Builder()
            .setStartMuted(true)
            .build())

        // Taken before the listeners are set and before loadAd, because onAdLoaded reads this
        // field.
        mVideoController = mAdView.videoController

        mVideoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                Log.d("MYLOG", "Video playback is finished.")
                super.onVideoEnd()
            }
        }

        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (mVideoController.hasVideoContent()) {
                    Log.d("MYLOG", "Received an ad that contains a video asset.")
                } else {
                    Log.d("MYLOG", "Received an ad that does not contain a video asset.")
                }
            }
        }
        val adRequest = AdRequest.Builder().build()

        mAdView.loadAd(adRequest)
    }
    fun checkPermissionForReadExternalStorage() {
        // Before API 23 storage permissions are granted at install, so the file is saved without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val readPermission: Int =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            val writePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                download()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), 123)
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), 123)
            }
        } else download()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 123){
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because it comes
            // first in the requested array. An empty array from a cancelled request, or a denial,
            // does nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download()
            }
        }
    }

    private fun download(){
        val mydir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val outFile = File(mydir, getString(R.string.fileName))

        try {
            // The mkdirs result is not checked; if the folder still does not exist, opening the
            // output stream throws an IOException handled below.
            mydir.mkdirs()
            // The whole resource is read into one buffer sized by available() and written in one
            // call; use closes both streams even when a step throws.
            resources.openRawResource(R.raw.granny).use { inputStream ->
                FileOutputStream(outFile).use { fileOutputStream ->
                    val buffer = ByteArray(inputStream.available())
                    inputStream.read(buffer)
                    fileOutputStream.write(buffer)
                }
            }

            // Asks the media scanner to index the new file; the completion callback ignores its
            // result.
            MediaScannerConnection.scanFile(this, arrayOf(outFile.toString()), null
            ) { _, _ -> }

            val dm = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // Runs after the streams are closed, so outFile.length() gives the bytes written. The
            // entry is marked scannable and shows a notification.
            dm.addCompletedDownload(
                getString(R.string.fileName), "Downloaded", true,
                getString(R.string.mimeType),
                outFile.toString(), outFile.length(), true
            )

            Toast.makeText(this.applicationContext, R.string.saved, Toast.LENGTH_SHORT).show()

            isDownloaded = true
        } catch (e: IOException) {
            Log.e("MYLOG", "Saving the file failed", e)
            Toast.makeText(this.applicationContext, R.string.not_saved, Toast.LENGTH_SHORT).show()
        }
    }

    private fun rate(){
        val appPackageName = this.packageName
        try {
            // Tries the store app's market: URI first; if no activity handles it, the same details
            // page is opened as a web URL.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        }
        catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }
}
