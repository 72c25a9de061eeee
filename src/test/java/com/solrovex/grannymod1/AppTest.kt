/*
 * Robolectric tests for the app's flow: each test builds an activity, clicks a button, and checks
 * what the shadows recorded, such as the next started activity, the last permission request or the
 * latest toast. The splash test advances the main looper in step with real time so the ad SDK's
 * failure callback can arrive. The download tests compare the file saved in public Downloads with
 * the bundled raw resource, and share the storage permission pair with the permission-result
 * calls.
 */
package com.solrovex.grannymod1

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.Button

import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.yandex.metrica.YandexMetrica

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This is the Application Robolectric builds from the manifest, so its class is the one the
     * manifest declares.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Order matters, because assertArrayEquals compares this array element by element with the
     * permissions Download requested.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Test
    fun appStartActivatesAppMetrica() {
        assertTrue(app is AppMetrica)
        // Throws "YandexMetrica isn't initialized" unless AppMetrica.onCreate activated it.
        YandexMetrica.reportEvent("test")
    }

    @Test
    fun splashStartsMainAndFinishesWhenTheAdFailsToLoad() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Splash::class.java, launch).setup().get()
        // Offline, the real ads SDK reports the failure after about a minute of real time.
        var next: Intent? = null
        // 1500 rounds of 100 ms cap the wait at about 150 s. The sleep gives the SDK's background
        // threads real time to run, and idleFor runs main-looper tasks due in the same 100 ms of
        // fake time.
        for (i in 1..1500) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
            if (next != null) break
        }
        // The splash's progress must be exactly 100 (delta 0) by the time the next screen starts.
        assertEquals(100f, splash.findViewById<CircularProgressBar>(R.id.cp).progress, 0f)
        assertEquals(Main::class.java.name, next?.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainNextOpensInstructions() = assertNextOpens(Main::class.java, R.id.next1, Instructruction::class.java)

    @Test
    fun instructionsNextOpensDownload() = assertNextOpens(Instructruction::class.java, R.id.next2, Download::class.java)

    private fun assertNextOpens(screen: Class<out Activity>, next: Int, opened: Class<out Activity>) {
        val activity = Robolectric.buildActivity(screen).setup().get()
        activity.findViewById<Button>(next).performClick()
        // nextStartedActivity removes intents from the recorded queue in order, so the second call
        // checks that no further intent was queued.
        assertEquals(opened.name, shadowOf(activity).nextStartedActivity.component?.className)
        // No interstitial has loaded, so nothing else is shown.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadSavesTheModWhenStorageIsGranted() {
        // With permissions granted before setup, the click saves straight away without asking.
        shadowOf(app).grantPermissions(*storage)
        val download = Robolectric.buildActivity(Download::class.java).setup().get()
        download.findViewById<Button>(R.id.download_button).performClick()
        assertSaved()
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadAsksForStorageAndSavesOnlyWhenGranted() {
        val download = Robolectric.buildActivity(Download::class.java).setup().get()
        download.findViewById<Button>(R.id.download_button).performClick()
        val request = shadowOf(download).lastRequestedPermission
        // 123 is the request code Download uses, and the results passed below must carry the same
        // code.
        assertEquals(123, request.requestCode)
        assertArrayEquals(storage, request.requestedPermissions)
        assertFalse(saved().exists())

        // A denied result must still leave no file; only the granted result that follows writes
        // it.
        download.onRequestPermissionsResult(123, storage, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertFalse(saved().exists())

        download.onRequestPermissionsResult(123, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertSaved()
    }

    @Test
    fun rateOpensTheStoreElseTheWebPage() {
        val download = Robolectric.buildActivity(Download::class.java).setup().get()
        val rate = download.findViewById<Button>(R.id.rate_button)
        rate.performClick()
        // Without checkActivities, Robolectric records the market intent even though nothing
        // resolves it.
        val store = shadowOf(download).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.solrovex.grannymod1", store.dataString)

        // No store app: only a browser handles the page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solrovex.grannymod1"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // From here on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so only the web intent registered above can start.
        shadowOf(app).checkActivities(true)
        rate.performClick()
        assertEquals(web.dataString, shadowOf(download).nextStartedActivity.dataString)
    }

    /**
     * The expected file is R.string.fileName inside the public Downloads directory.
     */
    private fun saved() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getString(R.string.fileName))

    private fun assertSaved() {
        // The saved file must match the raw resource byte for byte.
        assertArrayEquals(app.resources.openRawResource(R.raw.granny).readBytes(), saved().readBytes())
    }
}
