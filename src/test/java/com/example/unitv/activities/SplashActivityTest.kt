/*
 * Drives SplashActivity under Robolectric against a local ProviderServer that accepts one account
 * and serves a panel list of addresses. Each test seeds the shared preferences and cache files
 * that the splash reads, then launches the app by its launcher intent. It lets background network
 * work finish by pumping the paused main looper, then checks which screen starts, after how long,
 * and what was saved or wiped.
 */
package com.example.unitv.activities

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.example.unitv.R
import com.example.unitv.utils.DnsChecker
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
    private val server = ProviderServer("ana", "s3cret")
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Binds a free port and closes it at once, so connections to this address are refused.
     */
    private val deadUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
    /**
     * The same server under the name localhost, so a baseUrl equal to this can only have come from
     * the panel.
     */
    private val liveUrl = server.url.replace("127.0.0.1", "localhost")

    @After
    fun stop() = server.stop()

    /**
     * Writes n streams as the array [1,...,n], so n = 0 gives [] and n = 4 gives [1,2,3,4]; the
     * panel lists the refused address first, which picking must skip.
     */
    private fun savedLogin(baseUrl: String, streams: Int = 0) {
        prefs.edit().putBoolean("isLoggedIn", true).putString("username", "ana").putString("password", "s3cret")
            .putString("baseUrl", baseUrl).putString("panelUrl", server.url + "panel").apply()
        File(app.cacheDir, "streams.json").writeText((1..streams).joinToString(",", "[", "]"))
        server.panel = listOf(deadUrl, liveUrl)
    }

    private fun paid() {
        server.status = "Active"
        // Expiry one day ahead, in epoch seconds as the server reports it.
        server.expDate = System.currentTimeMillis() / 1000 + 86400
    }

    /** Runs the main looper, its clock held, while other threads work, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Stops after 10 s; the caller's asserts then report what never happened.
        val until = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(20); looper.idle() }
    }

    /** Starts the app by its launcher intent; waits until the next screen is started or due. */
    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Stops once a screen has started, or once the next queued main-looper task lies over 1 s
        // ahead, which is the splash delay waiting on the paused clock.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null || looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() + 1000 }
        return activity
    }

    /**
     * Pops the started intent, so each screen is seen at most once.
     */
    private fun next(activity: SplashActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** The clock moves a few frames while the splash starts, so its delay is checked to 100 ms. */
    private fun assertStartsAfter(activity: SplashActivity, millis: Long, screen: Class<*>) {
        // For example, with 2000 ms no screen may start in the first 1900 ms, and one must start
        // in the next 100 ms.
        looper.idleFor(Duration.ofMillis(millis - 100))
        assertNull(next(activity))
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(screen.name, next(activity))
    }

    @Test
    fun showsTheGifFullScreenWithoutActionBar() {
        val activity = launch()
        val loader = activity.findViewById<ImageView>(R.id.gifLoader)
        waitFor { loader.drawable != null }
        assertTrue(loader.drawable is GifDrawable)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(activity.window.attributes.flags and FLAG_FULLSCREEN != 0)
    }

    @Test
    fun withoutSavedLoginGoesToLoginAfterTwoSeconds() {
        assertStartsAfter(launch(), 2000, LoginActivity::class.java)
        // An empty saved password counts as no login, even with isLoggedIn true.
        prefs.edit().putBoolean("isLoggedIn", true).putString("username", "ana").putString("password", "").apply()
        assertStartsAfter(launch(), 2000, LoginActivity::class.java)
    }

    @Test
    fun activeAccountWithCachedStreamsGoesToMainOnThePanelsAddress() {
        // Five cached streams and a paid account reach Main after 5 s, and the panel's live
        // address replaces the seeded one.
        savedLogin(server.url, 5)
        paid()
        assertStartsAfter(launch(), 5000, MainActivity::class.java)
        assertEquals(liveUrl, prefs.getString("baseUrl", null))
    }

    @Test
    fun tooFewCachedStreamsGoesToErrorAtOnce() {
        // Four streams are too few: Error starts with no delay, but the account details are still
        // stored and baseUrl is left as seeded.
        savedLogin(server.url, 4)
        paid()
        assertEquals(ErrorActivity::class.java.name, next(launch()))
        assertEquals(server.expDate, prefs.getLong("EXP_DATE", 0))
        assertEquals("Active", prefs.getString("USER_STATUS", null))
        assertEquals(server.url, prefs.getString("baseUrl", null))
        assertTrue(File(app.cacheDir, "user_info.json").exists())
    }

    @Test
    fun inactiveOrExpiredAccountIsLoggedOut() {
        // Expired status should give the desativada toast, and Active with the server's default
        // expiry of a day ago should give the expirou toast, since paid() is not called.
        for ((status, toast) in listOf("Expired" to "desativada", "Active" to "expirou")) {
            savedLogin(server.url, 5)
            server.status = status
            val activity = launch()
            assertTrue(ShadowToast.getTextOfLatestToast().contains(toast))
            // Logout wipes every preference and both cache files, and Login follows 2 s later.
            assertTrue(prefs.all.isEmpty())
            assertTrue(listOf("streams.json", "user_info.json").none { File(app.cacheDir, it).exists() })
            assertStartsAfter(activity, 2000, LoginActivity::class.java)
        }
    }

    @Test
    fun deadSavedAddressIsReplacedByThePanels() {
        savedLogin(deadUrl)
        // Even unpaid and with no streams cached, a refused saved address leads to Main after 5 s
        // once the panel's live address has been saved.
        assertStartsAfter(launch(), 5000, MainActivity::class.java)
        assertEquals(liveUrl, prefs.getString("baseUrl", null))
    }

    @Test
    fun dnsCheckerKeepsTheSavedAddressWhenThePanelOrEveryAddressFails() {
        savedLogin(server.url)
        server.panel = listOf(deadUrl)
        // First the panel itself is refused, then the panel answers but lists only a refused
        // address; both times the callback gets the saved baseUrl.
        for (panelUrl in listOf(deadUrl, server.url + "panel")) {
            prefs.edit().putString("panelUrl", panelUrl).apply()
            var result: String? = null
            DnsChecker.checkAndUpdateDns(prefs) { result = it }
            // The callback arrives on an IO thread, so the test polls for it.
            waitFor { result != null }
            assertEquals(server.url, result)
        }
    }
}
