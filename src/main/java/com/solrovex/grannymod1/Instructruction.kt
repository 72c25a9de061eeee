/*
 * Middle screen: its Next button opens the Download screen and then, if an interstitial has
 * finished loading, shows it. The interstitial is loaded once in onCreate and again after every
 * close, so a later click can find one ready. A native express ad with muted video is loaded as
 * well, and its listener only logs whether the ad carries video.
 */
package com.solrovex.grannymod1

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions

class Instructruction : AppCompatActivity() {
    private lateinit var next: Button
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var mAdView: NativeExpressAdView
    private lateinit var mVideoController: VideoController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_2)
        next = findViewById(R.id.next2)
        // The listener reads mInterstitialAd, which is assigned further down; clicks are
        // dispatched only after onCreate returns, so the field is set by then.
        next.setOnClickListener{
            startActivity(Intent(this, Download::class.java))
            // Navigation happens whether or not an ad is ready; without one only a log line is
            // written.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
        }

        MobileAds.initialize(this, getString(R.string.admob_app_id))

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ad_id_interstitial)



        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                super.onAdClosed()
            }
        }

        // Until this first load completes, isLoaded is false and clicks skip the ad.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        mAdView = findViewById(R.id.adView)

        mAdView.setVideoOptions(VideoOptions.Builder()
            .setStartMuted(true)
            .build())

        // Taken before loadAd because onAdLoaded reads it.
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
}
