/*
 * Pages stat cells for a ViewPager. setSelection chooses the stat list. instantiateItem builds a
 * page with one cell per stat in its slice of three and registers it in pages, and bind writes
 * values and labels from the latest snapshot. update and setErrorCode only change snapshot or
 * located, then rebind the live pages in place. Because getItemPosition returns POSITION_NONE, the
 * notifyDataSetChanged in setSelection makes the pager rebuild its pages, so the cell count
 * follows the new list.
 */
package adapters

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.features.shared.ActivityInfo
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTypes
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import entities.GpsActivitySnapshot

/**
 * The stats of the selected activity type and goal (GpsActivityType.info), three to a page, each
 * as its value over its label. The pages are views; the fragment manager is the screen's.
 */
class GpsActivityInfoAdapter(
    fragmentManager: FragmentManager,
    private val measurement: MeasurementSystemTypes,
) : PagerAdapter() {
    private var stats: List<ActivityInfo> = emptyList()
    private var snapshot: GpsActivitySnapshot? = null
    private var located = true
    /**
     * Live pages by position, kept so that state changes can rebind them without rebuilding.
     */
    private val pages = mutableMapOf<Int, LinearLayout>()

    fun setSelection(type: GpsActivityType, goal: GoalTypes) {
        // A goal with no entry for this type gives no stats and so no pages.
        stats = type.info[goal].orEmpty()
        notifyDataSetChanged()
    }

    /** After a location error the stats are dimmed until the next update. */
    fun setErrorCode(code: Int) {
        located = false
        pages.forEach { (position, page) -> bind(page, position) }
    }

    fun update(snapshot: GpsActivitySnapshot) {
        this.snapshot = snapshot
        located = true
        pages.forEach { (position, page) -> bind(page, position) }
    }

    /**
     * Rounds up: 7 stats give (7 + 2) / 3 = 3 pages, the last holding one cell, and no stats give
     * 0.
     */
    override fun getCount() = (stats.size + PER_PAGE - 1) / PER_PAGE

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LinearLayout(container.context).apply { gravity = Gravity.CENTER }
        stats.drop(position * PER_PAGE).take(PER_PAGE).forEach { _ ->
            page.addView(LinearLayout(container.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(TextView(context).apply { textSize = 28f; gravity = Gravity.CENTER })
                addView(TextView(context).apply { textSize = 12f; gravity = Gravity.CENTER })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        bind(page, position)
        pages[position] = page
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        // The identity check keeps a newer page already stored at this position from being
        // dropped.
        if (pages[position] === item) pages.remove(position)
    }

    private fun bind(page: LinearLayout, position: Int) {
        page.alpha = if (located) 1f else 0.5f
        // Before the first update the snapshot is null, so values are computed from a null summary
        // and heart rate. A missing cell returns from bind altogether, leaving the later cells of
        // that page unfilled.
        stats.drop(position * PER_PAGE).take(PER_PAGE).forEachIndexed { index, info ->
            val cell = page.getChildAt(index) as? LinearLayout ?: return
            (cell.getChildAt(0) as TextView).text = info.value(measurement, snapshot?.summary(), snapshot?.heartRate())
            (cell.getChildAt(1) as TextView).text = info.label[measurement]
        }
    }

    private companion object {
        const val PER_PAGE = 3
    }
}
