/*
 * Shows a vertical, centered LinearLayout holding one ViewPager, 100.dpToPx() tall, whose pages
 * come from the adapter passed to setAdapter.
 */
package com.solnotor.mywellness.outdoor.features.shared.views

import adapters.GpsActivityInfoAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.solnotor.tgapp.R
import units.dpToPx

class GpsActivityTrackerInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }

    private val pager = ViewPager(context).apply {
        // A fixed id lets the pager save and restore its state with the view hierarchy.
        id = R.id.gps_activity_info_view_pager
    }

    /**
     * Initializers run in declaration order, so this block must follow pager's declaration, or
     * pager would still be null here.
     */
    init {
        addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100.dpToPx()))
    }

    fun setAdapter(adapter: GpsActivityInfoAdapter) {
        pager.adapter = adapter
    }

}
