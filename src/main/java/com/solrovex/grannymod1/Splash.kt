/*
 * Shows a splash screen whose circular progress bar animates to full over 3.5 seconds, initializes
 * Mobile Ads and loads an interstitial ad. The ad listener decides when to leave the screen. When
 * the ad loads, it opens Main and shows the ad. When loading fails, it waits half a second on a
 * Timer thread, then opens Main from the UI thread. startMainActivity finishes this activity, so
 * Splash does not stay on the back stack.
 */
package com.solrovex.grannymod1

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import java.util.Timer
import java.util.TimerTask

class Splash : AppCompatActivity() {

    private lateinit var circularProgressBar: CircularProgressBar
    private lateinit var mInterstitialSplash: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        circularProgressBar = findViewById(R.id.cp)
        circularProgressBar.progressBarWidth = 20f
        circularProgressBar.backgroundProgressBarWidth = 10f
        // Animates to 100 over 3500 ms; leaving the screen waits on the ad callbacks, not on this
        // animation.
        circularProgressBar.setProgressWithAnimation(100f, 3500)

        MobileAds.initialize(this,getString(R.string.admob_app_id))

        loadInter(0)
    }

    fun loadInter(id: Int) {

        // Each call builds a new InterstitialAd and replaces the field, so the callbacks read the
        // instance assigned last.
        mInterstitialSplash = InterstitialAd(this)
        mInterstitialSplash.adUnitId = getString(R.string.ad_id_interstitial)
        mInterstitialSplash.adListener = object : AdListener() {

            override fun onAdLoaded() {

                val loaded = mInterstitialSplash.isLoaded
                // Main is started before show(), so the interstitial appears over the new screen
                // as this activity finishes.
                startMainActivity()
                if (loaded) {
                    mInterstitialSplash.show()
                }
                else {
                    // id goes up by one per retry and is read nowhere else.
                    loadInter(id + 1)
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                val timer = Timer()
                timer.schedule(object : TimerTask() {

                    override fun run() {

                        // The task runs only once, so the timer is cancelled to end its background
                        // thread.
                        timer.cancel()
                        // Timer tasks run off the main thread, so launching Main and showing the
                        // ad move back to the UI thread.
                        runOnUiThread {

                            val loaded = mInterstitialSplash.isLoaded
                            startMainActivity()
                            if (loaded) {
                                mInterstitialSplash.show()
                            }
                        }
                    }

                }, 500L) // Delay in Miliseconds
            }
        }

        mInterstitialSplash.loadAd(AdRequest.Builder().build())

    }

    fun startMainActivity() {
        startActivity(Intent(this@Splash, Main::class.java))
        finish()
    }

}
