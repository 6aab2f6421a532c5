/*
 * Small listener and runnable classes for the home screen, each passing work to HomeActivity. The
 * toolbar's navigation click opens the shared HomeActivity.drawer, one dialog listener calls
 * logoutService and another dismisses the dialog. Three runnables scroll mHorizontalScrollView to
 * its left end, its middle or its right end, and the page listener only logs the selected page.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.norbenor.live.R

// The drawer toggle of the home screen's toolbar
class HomeDrawerToggle(activity: Activity, drawer: DrawerLayout, toolbar: Toolbar?) :
    ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)

class ToolbarNavigationListener : View.OnClickListener {
    override fun onClick(v: View) {
        HomeActivity.drawer.openDrawer(GravityCompat.START)
    }
}

class LogoutClickListener(private val activity: HomeActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.logoutService()
    }
}

class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

class ScrollToHomeRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.mHorizontalScrollView.fullScroll(View.FOCUS_LEFT)
    }
}

class ScrollToNewsRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        val scrollView = activity.mHorizontalScrollView
        // Centres the first child: with content 900 px wide and a view 300 px wide, it scrolls to
        // x = (900 - 300) / 2 = 300. It needs the view to contain a child.
        scrollView.smoothScrollTo((scrollView.getChildAt(0).width - scrollView.width) / 2, 0)
    }
}

class ScrollToAnnouncementsRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT)
    }
}

class PageChangeListener : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        Log.d("HomeActivity", "Page selected:$position")
    }
}
