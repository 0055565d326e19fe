package trackerfragments

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solnotor.mywellness.outdoor.core.provider.GpsLocationFactory
import com.solnotor.mywellness.outdoor.core.provider.GpsLocationListener
import com.solnotor.mywellness.outdoor.core.provider.preferredLocationProvider
import com.solnotor.tgapp.R

/**
 * Shows the GPS signal before and during an activity: it listens to the location from start()
 * on, shows the accuracy of the last fix and shows the tracker layout it is given.
 */
abstract class OutdoorActivityTracker : Fragment(), GpsLocationListener {
    private var locations: GpsLocationFactory? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setText(R.string.gps_searching) }

    fun start() {
        if (locations != null) return
        locations = GpsLocationFactory(requireContext(), preferredLocationProvider(requireContext()), this).also { it.start() }
    }

    fun attachLayout(layout: View?) {
        layout?.visibility = View.VISIBLE
    }

    override fun onLocationChanged(location: Location) {
        (view as? TextView)?.text = getString(R.string.gps_accuracy, location.accuracy)
    }

    override fun onLocationError(code: Int) {
        (view as? TextView)?.setText(R.string.gps_searching)
    }

    override fun onDestroy() {
        locations?.stop()
        super.onDestroy()
    }
}

class PhoneActivityTracker : OutdoorActivityTracker()

class WearActivityTracker : OutdoorActivityTracker()
