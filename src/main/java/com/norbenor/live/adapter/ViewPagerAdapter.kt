/*
 * Serves three pager pages from a caller-supplied fragment list and titles them with the all,
 * submitted and accepted string resources.
 */
package com.norbenor.live.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.norbenor.live.R

import java.util.ArrayList

public class ViewPagerAdapter
/**
 * fm must be non-null, because the !! throws otherwise.
 */
constructor(fm: FragmentManager?, var context: Context, var hotlineFragments: ArrayList<Fragment>) : FragmentStatePagerAdapter(fm!!) {
    override fun getItem(position: Int): Fragment {
        return hotlineFragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        // return page title according to position
        return if (position == 0) context.resources.getString(R.string.all) else if (position == 1) context.resources.getString(R.string.submitted) else if (position == 2) context.resources.getString(R.string.accepted) else ""
    }

    // Set the number of pages to display
    override fun getCount(): Int {
        // Fixed at three whatever the list size, so hotlineFragments must hold at least three
        // fragments. Any extra fragments are never shown.
        return 3
    }

}
