/*
 * Walks the app's first and second start under Robolectric. The splash must lead to the language
 * selector. Its English button must store "en" and open the home screen, whose pager's first page
 * is a HomeFragment and where one HomeFragment is resumed. A second splash must then go straight
 * to HomeActivity.
 */
package com.norbenor.live

import androidx.viewpager.widget.ViewPager
import com.norbenor.live.TestSupport.click
import com.norbenor.live.TestSupport.launch
import com.norbenor.live.TestSupport.next
import com.norbenor.live.activities.HomeActivity
import com.norbenor.live.activities.LanguageSelectorActivity
import com.norbenor.live.activities.SplashActivity
import com.norbenor.live.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Launches a fresh splash and pumps the main looper until it is finishing, failing after 6000
     * ms of real time, then returns the intent it started last.
     */
    private fun splashLeadsTo(): android.content.Intent {
        val splash = launch(SplashActivity::class.java).get()
        TestSupport.waitFor("the splash timer", 6000) { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstStartChoosesLanguageThenHomeAndSecondStartGoesHome() {
        val firstIntent = splashLeadsTo()
        assertEquals(LanguageSelectorActivity::class.java.name, firstIntent.component!!.className)

        val selector = launch(LanguageSelectorActivity::class.java, firstIntent).get()
        selector.click(R.id.button_english)
        assertEquals("en", TestSupport.values().getString("userLanguage"))
        val home = next(selector, HomeActivity::class.java)
        val pager = home.findViewById<ViewPager>(R.id.viewpager)
        assertTrue(pager.adapter!!.instantiateItem(pager, 0) is HomeFragment)
        assertTrue(home.supportFragmentManager.fragments.any { it is HomeFragment && it.isResumed })

        assertEquals(HomeActivity::class.java.name, splashLeadsTo().component!!.className)
    }
}
