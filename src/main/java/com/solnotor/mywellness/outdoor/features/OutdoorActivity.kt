/*
 * Runs the outdoor GPS workout screen. It saves the launch extras to preferences and builds the
 * tracker fragment once location permissions are in place. It also lets the user pick an activity
 * type and a goal before starting, pausing or resuming a session. Session work lives in the shared
 * GpsActivityTracker instance, and this screen observes its state LiveData, sending each state to
 * the status, progress or error handler, which update the goal countdown, progress bar and info
 * adapter. Permission prompts, the settings screen and child screens report back through
 * onRequestPermissionsResult and onActivityResult, which re-run tracker setup or refresh the menu
 * icons.
 */
package com.solnotor.mywellness.outdoor.features

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTypes
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.sdk.btle.heartrate.HeartRateDevicesManager
import com.solnotor.tgapp.R
import com.solnotor.tgapp.databinding.ActivityOutdoorBinding
import com.solnotor.mywellness.outdoor.features.shared.TimeFormat

import adapters.GpsActivityInfoAdapter
import common.OutdoorViewModel
import common.isWearable
import entities.GpsActivitySnapshot
import location.LocationPermissions
import trackerfragments.OutdoorActivityTracker
import trackerfragments.PhoneActivityTracker
import trackerfragments.WearActivityTracker
import tracking.GpsActivityTracker
import utils.hasPermissions
import utils.isNotNullOrEmpty
import utils.missingPermissions
import utils.replaceFragment
import utils.requiredPermissions
import utils.setVisible
import utils.showToast
import utils.tint

import java.util.Calendar
import java.util.concurrent.TimeUnit

class OutdoorActivity : AppCompatActivity() {

    /**
     * Set in onCreate and read only through safe calls, so any view update made while it is null
     * is skipped without error.
     */
    private var binding: ActivityOutdoorBinding? = null
    /**
     * Created on first use, after the activity exists; onCreate calls init on it, and
     * restoreActiveSession loads the stored session from it.
     */
    private val viewModel: OutdoorViewModel by lazy { ViewModelProvider(this).get(OutdoorViewModel::class.java) }
    /**
     * Private "user_data" file; onCreate writes measurementSystem, userId and weight into it from
     * the launch extras.
     */
    private val preferences by lazy { getSharedPreferences("user_data", Context.MODE_PRIVATE) }

    /**
     * The four menu references stay null until onCreateOptionsMenu runs, so the update helpers do
     * nothing before the menu exists.
     */
    private var locationMenuItem: MenuItem? = null
    private var backgroundLocationMenuItem: MenuItem? = null
    private var heartRateMenuItem: MenuItem? = null
    private var heartRateValueItem: MenuItem? = null
    /**
     * Colour applied to the whole heart-rate value span shown in the menu.
     */
    private var heartRateColor: Int = Color.WHITE
    /**
     * When true, only requiredPermissions() are checked and requested. When false, external
     * storage read and write permissions are added, and WRITE_EXTERNAL_STORAGE must also be
     * granted.
     */
    private var basicPermissionsOnly: Boolean = true

    /**
     * Assigned in onCreate before the type selector and progress handlers use it; reading it
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var gpsActivityInfoAdapter: GpsActivityInfoAdapter

    /**
     * Stays null until setupActivityTracker gets past the permission check.
     */
    private var activityTracker: OutdoorActivityTracker? = null

    /**
     * Set by the goal picker listener. goalValue is in minutes for DURATION and in the units of
     * the snapshot's distance or moves for the other goal types.
     */
    private var goalType: GoalTypes = GoalTypes.UNDEFINED
    private var goalValue: Int = 0
    /**
     * Makes the goal-reached voice line play once rather than on every later progress update.
     */
    private var goalReachedAnnounced: Boolean = false
    private var voiceFeedback: TgTextToSpeech? = null
    /**
     * Read once in onCreate, so a change to the setting takes effect only when the activity is
     * created again.
     */
    private var voiceEnabled: Boolean = false

    /**
     * The latest snapshot and error code are kept so the pause dialog can show them.
     */
    private var lastSnapshot: GpsActivitySnapshot? = null
    private var lastErrorCode: Int? = null

    /**
     * Stays blank until the first heart-rate value arrives, and then keeps the address of the
     * first device that reported. It is used to attach the tracker and to disconnect on back.
     */
    private var deviceAddress: String = ""

    /**
     * Sent back to the caller as the OUTDOOR_RESULT extra; setResultAndFinish sets it just before
     * leaving.
     */
    private var resultSaved: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOutdoorBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        // If extras are missing, weight is stored as 0.0f through the elvis operator.
        // Bundle.getDouble also returns 0.0 for an absent key.
        preferences.edit()
            .putString("measurementSystem", intent?.extras?.getString("measurementSystem"))
            .putString("userId", intent?.extras?.getString("userId"))
            .putFloat("weight", intent?.extras?.getDouble("weight")?.toFloat() ?: 0.0f)
            .apply()

        // The measurement system falls back to Metric when the extra is absent, as it is at every
        // later lookup.
        gpsActivityInfoAdapter =  GpsActivityInfoAdapter(supportFragmentManager, MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem")
            ?: "Metric"))
        binding?.content?.progress?.trackerInfo?.setAdapter(gpsActivityInfoAdapter)

        binding?.controls?.backButton?.setOnClickListener(::onBackClicked)

        // On Android 12 and later this requests READ_PHONE_STATE with code 1002. The result
        // arrives in onRequestPermissionsResult, which does not check codes, so it also re-runs
        // the location check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !hasPermissions(this, Manifest.permission.READ_PHONE_STATE)
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 1002)
        }

        // The adapter above must exist first, because setupActivityTypeSelector pushes the initial
        // selection into it. observeSessionState runs here for a tracker that already exists, and
        // restoreActiveSession calls it again after creating one.
        setupActivityTracker()
        setupActivityTypeSelector()
        setupPlayControls()
        observeSessionState()
        restoreActiveSession()
        setupGoalPicker()

        // Attaches an existing tracker to the first connected monitor; deviceAddress is not set
        // here.
        val devices = HeartRateDevicesManager.getConnectedDevices()
        if (devices.isNotNullOrEmpty()) {
            GpsActivityTracker.instance?.attach(this, devices.first().device.address)
        }

        viewModel.init(this)

        voiceFeedback = TgTextToSpeech.create(this)
        voiceEnabled = NotificationText.isEnabled(this)
    }

    @SuppressLint("MissingPermission")
    override fun onBackPressed() {
        // Reached from the system back action, the back button and the pause dialog callback. It
        // ends the tracker and disconnects deviceAddress, which is blank if no heart-rate value
        // has arrived yet.
        GpsActivityTracker.instance?.finish()
        HeartRateDevicesManager.disconnect(deviceAddress)
        // RESULT_FIRST_USER is returned on every exit through this method; OUTDOOR_RESULT tells
        // the caller whether a result was saved.
        setResult(Activity.RESULT_FIRST_USER, Intent().putExtra("OUTDOOR_RESULT", resultSaved))
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Registered only while the screen is in the foreground and removed in onPause, so values
        // that arrive in the background are not applied to the menu.
        HeartRateDevicesManager.addListener(heartRateListener)
    }

    override fun onPause() {
        HeartRateDevicesManager.removeListener(heartRateListener)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_outdoor, menu)
        locationMenuItem = menu.findItem(R.id.location)
        backgroundLocationMenuItem = menu.findItem(R.id.background_location)
        heartRateMenuItem = menu.findItem(R.id.heart_rate)
        heartRateValueItem = menu.findItem(R.id.heart_rate_value)
        // Refreshes all three icons as soon as the items exist, because earlier update calls had
        // nothing to act on.
        updateLocationItem()
        updateBackgroundLocationItem()
        updateHeartRateIcon()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items are matched by reference against the stored menu entries, so this only works after
        // onCreateOptionsMenu has stored them.
        when (item) {
            locationMenuItem -> ensureLocationEnabled()
            // Index 1 of requiredPermissions() is the permission that updateBackgroundLocationItem
            // checks to decide the item's visibility.
            backgroundLocationMenuItem -> ActivityCompat.requestPermissions(this, arrayOf(requiredPermissions()[1]), REQUEST_PERMISSION)
            // On return, REQUEST_OUTDOOR_HR refreshes the heart-rate icon in onActivityResult.
            heartRateMenuItem -> startActivityForResult(Intent(this, HrMonitorActivity::class.java), REQUEST_OUTDOOR_HR)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Initialized when the activity object is built, so it already exists when onResume registers
     * it.
     */
    private val heartRateListener = object : HeartRateDevicesManager.Listener {
        override fun onStateChanged(state: HeartRateDevicesManager.State) {
            updateHeartRateIcon()
        }

        override fun onHeartRateDeviceValueChange(device: BluetoothDevice, value: Int) {
            // Only the first reporting device is remembered; values from other devices still
            // update the displayed number.
            if (deviceAddress.isBlank()) {
                deviceAddress = device.address
            }
            // If the menu is not created yet, the value is dropped after the address has been
            // captured.
            val item = heartRateValueItem ?: return
            val s = SpannableString(value.toString())
            // The span covers the whole text; for example, 72 becomes "72" coloured from index 0
            // to 2.
            s.setSpan(ForegroundColorSpan(heartRateColor), 0, value.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            item.title = s
        }
    }

    @SuppressLint("MissingPermission")
    private fun restoreActiveSession() {
        // With no running tracker, the stored session is loaded. Otherwise only the UI is synced
        // from the live session.
        val tracker = GpsActivityTracker.instance
        if (tracker == null || !tracker.isTracking()) {
            viewModel.loadSession(this).observe(this) { session ->
                if (session != null && session.state().status() != GpsActivityStatus.ENDED) {
                    // Elapsed time since the session started. toHours truncates, so 3 h 59 min
                    // gives 3 and the session resumes, while exactly 4 h gives 4 and it does not.
                    val duration = Calendar.getInstance().timeInMillis - session.startDate().time
                    val durationHours = TimeUnit.MILLISECONDS.toHours(duration)
                    // Sessions started four or more hours ago are not resumed
                    if (durationHours < 4) {
                        val activeTracker = GpsActivityTracker.getOrCreate(this)
                        activeTracker.restore(session)
                        // The heart-rate monitor is attached only when the restored state has a
                        // non-empty name.
                        if (session.state().name().isNotEmpty()) {
                            activeTracker.attach(this, deviceAddress)
                        }
                        activeTracker.start()
                        // The foreground service keeps the restored session running. Observing
                        // again is needed because the tracker instance may not have existed when
                        // onCreate first observed.
                        startForegroundService(OutdoorService.createIntent(this))
                        observeSessionState()
                    }
                }
            }
        } else {
            val session = GpsActivityTracker.instance?.currentSession() ?: return
            val state = session.state()
            binding?.controls?.activityTypeView?.setGpsActivityType(state.activityType())
            binding?.content?.titleText?.text = String.format(getString(R.string.gps_track), getString(state.activityType().label))
            binding?.content?.playControls?.playButton?.setGpsActivityStatus(state.status())
        }
    }

    /**
     * Returns the result of LocationPermissions.request when location is off, and false when
     * location is already on.
     */
    private fun ensureLocationEnabled(): Boolean {
        if (!LocationPermissions.isEnabled(this)) {
            return LocationPermissions.request(this, requestCode = 103)
        }
        return false
    }

    private fun requestStoragePermissions(): Boolean {
        // The full list is requested, not just the missing entries, whenever anything is missing.
        val permissions = when (basicPermissionsOnly) {
            true -> requiredPermissions()
            false -> requiredPermissions().toMutableList().apply {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }.toTypedArray()
        }

        val missing = missingPermissions(this, permissions)
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION)
            // Returning true means a permission dialog is now pending and its result will come
            // back through onRequestPermissionsResult.
            return true
        }
        return false
    }

    private fun updateBackgroundLocationItem() {
        backgroundLocationMenuItem?.run {
            tint(Color.BLACK)
            // Shown only on Android 10 and later, and only while the permission at index 1 is not
            // granted.
            isVisible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                !hasPermissions(this@OutdoorActivity, requiredPermissions()[1])
            } else {
                false
            }
        }
    }

    private fun updateLocationItem() {
        locationMenuItem?.run {
            tint(Color.BLACK)
            // Visible only while location is disabled, so the user can tap it to turn location on.
            isVisible = !LocationPermissions.isEnabled(this@OutdoorActivity)
        }
    }

    private fun updateHeartRateIcon() {
        val item = heartRateMenuItem ?: return

        // Shows the filled icon when a monitor is connected and the empty one otherwise; it is
        // tinted black in both cases.
        val icon = if (HeartRateDevicesManager.hasConnectedDevice()) {
            R.drawable.ic_gps_hr
        } else {
            R.drawable.ic_gps_hr_empty
        }
        item.setIcon(icon)
        item.tint(Color.BLACK)
    }

    private fun startLocationUpdatesIfReady() {
        // Only refreshes the location item, and only when location is off and no location request
        // could be launched.
        if (!LocationPermissions.isEnabled(this) &&
            !ensureLocationEnabled()
        ) {
            updateLocationItem()
        }
    }

    private fun ensurePermissionsGranted(): Boolean {
        // Index 0 of requiredPermissions() must be granted; write storage is required only when
        // basicPermissionsOnly is false.
        if (hasPermissions(this, requiredPermissions()[0]) &&
            (basicPermissionsOnly ||
                hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        ) {
            startLocationUpdatesIfReady()
            return true
        } else if (!requestStoragePermissions()) {
            updateLocationItem()
        }

        // False in every branch except the granted one, so setupActivityTracker stops and waits
        // for a result callback to call it again.
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Every request code, including 1002 and REQUEST_PERMISSION, ends up in the same location
        // check.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        updateBackgroundLocationItem()
        checkLocationPermission()
    }

    private fun checkLocationPermission() {
        // With permission granted, this asks for location services if they are off and then
        // retries tracker setup. Without permission, a dialog offers the app settings screen or
        // leaves the activity.
        if (hasPermissions(this, requiredPermissions()[0])) {
            if (!LocationPermissions.isEnabled(this)) {
                if (!LocationPermissions.request(this, requestCode = 103)) {
                    updateLocationItem()
                }
            } else {
                updateLocationItem()
            }
            // Runs again even if tracker setup already succeeded earlier, so a new tracker
            // fragment replaces the old one.
            setupActivityTracker()
        } else {
            MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.gps_error_location_authorization_title)
                .setMessage(R.string.gps_error_location_authorization_message)
                .setPositiveButton(R.string.gps_settings_app, this::openAppSettings)
                .setNegativeButton(R.string.common_ok, this::exitActivity)
                .create().show()
        }
    }

    /**
     * The parameters exist only to match the dialog click listener signature. Returning from
     * settings triggers REQUEST_APPLICATION_DETAILS_SETTINGS, which re-runs the permission check.
     */
    private fun openAppSettings(di: DialogInterface, value: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivityForResult(intent, REQUEST_APPLICATION_DETAILS_SETTINGS)
    }

    private fun exitActivity(di: DialogInterface, value: Int) {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored, and each branch re-reads the real permission or device state
        // instead.
        when (requestCode) {
            // 103 is the code used by the location requests in ensureLocationEnabled and
            // checkLocationPermission.
            103 -> {
                updateLocationItem()
                setupActivityTracker()
            }
            REQUEST_APPLICATION_DETAILS_SETTINGS -> {
                checkLocationPermission()
            }
            REQUEST_ALTERNATIVE_ACTIVITY -> {
                finish()
            }
            REQUEST_OUTDOOR_HR -> updateHeartRateIcon()
        }
    }

    /**
     * Called from onCreate, after permission results and after the location request returns, so it
     * can run more than once.
     */
    private fun setupActivityTracker() {
        if (!ensurePermissionsGranted()) {
            return
        }

        // The wearable and phone variants share the OutdoorActivityTracker contract used below.
        val tracker: OutdoorActivityTracker = if (isWearable(this)) {
            WearActivityTracker()
        } else {
            PhoneActivityTracker()
        }
        activityTracker = tracker

        binding?.controls?.trackerContainer?.let { container ->
            replaceFragment(tracker, container.id)
        }

        activityTracker?.start()

        // The tracker receives the content's trackerLayout, or null when the content binding is
        // missing.
        activityTracker?.attachLayout(binding?.content?.trackerLayout.takeIf { binding?.content != null })
    }

    private fun setupActivityTypeSelector() {
        // The selector starts on WALKING, and the title and adapter selection are built from that
        // default.
        binding?.controls?.activityTypeView?.setGpsActivityType(GpsActivityType.WALKING)
        binding?.controls?.activityTypeView?.let { typeView ->
            binding?.content?.titleText?.text =
                String.format(getString(R.string.gps_track), getString(typeView.selectedGpsActivityType.label))
            binding?.content?.goalPicker?.let {
                // The adapter selection combines the activity type with the goal picker's current
                // goal type, and it is refreshed on every type change below.
                gpsActivityInfoAdapter.setSelection(typeView.selectedGpsActivityType, it.getSelectedGoalType())
            }
        }
        binding?.controls?.activityTypeView?.setListener { type ->
            binding?.content?.titleText?.text = String.format(getString(R.string.gps_track), getString(type.label))
            binding?.content?.goalPicker?.let {
                gpsActivityInfoAdapter.setSelection(type, it.getSelectedGoalType())
            }
        }
    }

    private fun observeSessionState() {
        // Does nothing when no GpsActivityTracker instance exists yet. restoreActiveSession and
        // startTracking call this again once they have created one.
        activityTracker?.start()

        GpsActivityTracker.instance?.stateLiveData()?.observe(this) {
            // Null states are ignored; every other state goes to handleSessionState.
            it?.let { state ->
                handleSessionState(state)
            }
        }
    }

    private fun handleSessionState(state: GpsActivityTracker.TrackerState) {
        when (state) {
            is GpsActivityTracker.TrackerState.TrackingStatus -> handleTrackingStatus(state)
            is GpsActivityTracker.TrackerState.Progress -> handleProgressUpdate(state)
            is GpsActivityTracker.TrackerState.Error -> showErrorMessage(state)
        }
    }

    private fun showErrorMessage(error: GpsActivityTracker.TrackerState.Error) {
        // The toast shows the raw numeric code. The code is also kept for the pause dialog and
        // passed to the adapter.
        showToast(error.code().toString())
        lastErrorCode = error.code()
        gpsActivityInfoAdapter.setErrorCode(error.code())
    }

    @SuppressLint("MissingPermission")
    private fun handleProgressUpdate(progressState: GpsActivityTracker.TrackerState.Progress) {
        lastSnapshot = progressState.snapshot()

        val progress = binding?.content?.progress?.progressBar
        val goal = binding?.content?.progress?.valueText
        when (goalType) {
            GoalTypes.DISTANCE -> {
                // For example, a goal of 5000 with a snapshot distance of 3200 shows 1800. At zero
                // or below it shows 0 and speaks the goal line once, if voice is enabled.
                val distanceLeft = goalValue - progressState.snapshot().distance()
                when {
                    distanceLeft > 0 -> goal?.text = goalType.toDisplayText(distanceLeft.toDouble())
                    distanceLeft <= 0 -> {
                        goal?.text = goalType.toDisplayText(0.0)
                        if (!goalReachedAnnounced) {
                            goalReachedAnnounced = true
                            if (voiceEnabled) {
                                voiceFeedback?.speak(getString(R.string.gps_speech_goal_distance))
                            }
                        }
                    }
                    else -> goal?.text = goalType.toDisplayText(1.0)
                }
                if (goalType.isProgressVisible) {
                    progress?.progress = progressState.snapshot().distance()
                }
            }
            GoalTypes.DURATION -> {
                // The goal is converted from minutes to milliseconds. For example, 30 min is
                // 1,800,000 ms; minus a duration of 1,000,000 ms leaves 800,000 ms.
                val durationLeft = TimeUnit.MINUTES.toMillis(goalValue.toLong()).toInt() - progressState.snapshot().duration()
                when {
                    // toMinutes truncates, so adding 1 rounds up: 800,000 ms gives 13 minutes and
                    // 14 is shown.
                    durationLeft > 0 -> goal?.text = goalType.toDisplayText(TimeUnit.MILLISECONDS.toMinutes(durationLeft).toDouble() + 1)
                    durationLeft <= 0 -> {
                        goal?.text = goalType.toDisplayText(0.0)
                        if (!goalReachedAnnounced) {
                            goalReachedAnnounced = true
                            if (voiceEnabled) {
                                voiceFeedback?.speak(getString(R.string.gps_speech_goal_duration))
                            }
                        }
                    }
                    else -> goal?.text = goalType.toDisplayText(1.0)
                }
                if (goalType.isProgressVisible) {
                    // Progress is set in seconds, matching the maximum of goal minutes × 60 set by
                    // updateGoalProgress.
                    progress?.progress = TimeUnit.MILLISECONDS.toSeconds(progressState.snapshot().duration()).toInt()
                }
            }
            GoalTypes.MOVES -> {
                val movesLeft = goalValue - progressState.snapshot().moves()
                when {
                    movesLeft > 0 -> goal?.text = goalType.toDisplayText(movesLeft.toDouble())
                    movesLeft <= 0 -> {
                        goal?.text = goalType.toDisplayText(0.0)
                        if (!goalReachedAnnounced) {
                            goalReachedAnnounced = true
                            if (voiceEnabled) {
                                voiceFeedback?.speak(getString(R.string.gps_speech_goal_moves))
                            }
                        }
                    }
                    else -> goal?.text = goalType.toDisplayText(1.0)
                }
                // Unlike the other goal types, the moves progress is set without checking
                // isProgressVisible.
                progress?.progress = progressState.snapshot().moves().toInt()
            }
            else  -> {
                // With no goal, elapsed time is shown as minutes and seconds. For example, 125,000
                // ms gives 2 minutes and 125 − 120 = 5 seconds. Minutes do not wrap at 60.
                val durationMinutes = TimeUnit.MILLISECONDS.toMinutes(progressState.snapshot().duration())
                val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(progressState.snapshot().duration()) - 60 * durationMinutes

                goal?.text = "%s:%s".format(
                    TimeFormat.pad(durationMinutes),
                    TimeFormat.pad(durationSeconds)
                )
            }
        }
        // The info adapter receives every snapshot, whatever the goal type.
        gpsActivityInfoAdapter.update(progressState.snapshot())
    }

    private fun handleTrackingStatus(trackingStatus: GpsActivityTracker.TrackerState.TrackingStatus) {
        // Syncs the type selector, title and play button with the session the tracker reports.
        binding?.controls?.activityTypeView?.setGpsActivityType(trackingStatus.session().state().activityType())
        binding?.content?.titleText?.text = String.format(getString(R.string.gps_track), getString(trackingStatus.session().state().activityType().label))
        binding?.content?.playControls?.playButton?.setGpsActivityStatus(trackingStatus.session().state().status())
    }

    private fun onBackClicked(view: View) {
        // Leaving through the back button always reports that no result was saved.
        setResultAndFinish(false)
    }

    private fun setResultAndFinish(withResult: Boolean) {
        // Set before onBackPressed so the result intent built there carries this value; the pause
        // dialog passes its own flag through the same path.
        resultSaved = withResult
        onBackPressed()
    }

    @SuppressLint("MissingPermission")
    private fun setupPlayControls() {
        binding?.content?.playControls?.run {
            playButton?.setOnClickListener(::onPlayButtonClicked)
            settingsButton?.setOnClickListener(::openSettings)
        }
    }

    private fun onPlayButtonClicked(view: View) {
        // The branch follows the button's status before the toggle at the end, which runs in every
        // case, including a null status.
        when (binding?.content?.playControls?.playButton?.status) {
            GpsActivityStatus.STARTED -> {
                GpsActivityTracker.instance?.pause()
                // The pause dialog opens only when both an activity type and a goal type are
                // available; the tracker is paused either way.
                binding?.controls?.activityTypeView?.selectedGpsActivityType?.let { type ->
                    binding?.content?.goalPicker?.getSelectedGoalType()?.let { goal ->
                        PauseDialog.create(
                            type,
                            goal,
                            goalValue,
                            MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem")
                            ?: "Metric"),
                            lastSnapshot,
                            lastErrorCode,
                            ::setResultAndFinish
                        ).show(supportFragmentManager, "pause_fragment")
                    }
                }
            }
            GpsActivityStatus.PAUSED -> {
                GpsActivityTracker.instance?.start()
            }
            GpsActivityStatus.ENDED -> {
                // A new session starts only after the countdown dialog calls startTracking.
                CountDownDialog.create(this::startTracking).show(supportFragmentManager, "count_down_dialog")
            }
            else -> Unit
        }
        binding?.content?.playControls?.playButton?.toggle()
    }

    private fun openSettings(view: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    @SuppressLint("MissingPermission")
    private fun startTracking() {
        // Hides the goal row and sizes the progress bar before the tracker starts sending
        // progress.
        binding?.controls?.goalRow?.setVisible(false)
        updateGoalProgress()
        binding?.controls?.activityTypeView?.selectedGpsActivityType?.let { type ->
            GpsActivityTracker.getOrCreate(this).apply {
                // Weight comes from the launch extras and is 0.0 when absent.
                configure(intent?.extras?.getDouble("weight") ?: 0.0, type)
                // The heart-rate monitor is attached only if a value has already been received and
                // so an address is known.
                if (deviceAddress.isNotEmpty()) {
                    attach(this@OutdoorActivity, deviceAddress)
                }
                start()
            }

            val goalPicker = binding?.content?.goalPicker
            // The layout follows the play button's status at this moment, and the goal picker is
            // hidden for every handled status.
            when (binding?.content?.playControls?.playButton?.status) {
                GpsActivityStatus.STARTED -> {
                    binding?.content?.progress?.root?.setVisible(true)
                    binding?.controls?.activityTypeView?.setVisible(false)
                    goalPicker?.visibility = View.INVISIBLE
                }
                GpsActivityStatus.PAUSED -> {
                    binding?.content?.progress?.root?.setVisible(true)
                    binding?.controls?.activityTypeView?.setVisible(false)
                    goalPicker?.visibility = View.INVISIBLE
                }
                GpsActivityStatus.ENDED -> {
                    binding?.content?.progress?.root?.setVisible(false)
                    binding?.controls?.activityTypeView?.setVisible(true)
                    goalPicker?.visibility = View.INVISIBLE
                }
                else -> Unit
            }
            // Runs the session in a foreground service, then observes the tracker state now that
            // an instance exists.
            startForegroundService(OutdoorService.createIntent(this))
            observeSessionState()
        }
    }

    private fun setupGoalPicker() {
        // Choosing a goal type updates the adapter selection, shows or hides the goal row, and
        // resets goalValue to the type's default, truncated to Int.
        binding?.content?.goalPicker?.setOnTypeSelectedListener { type ->
            binding?.controls?.activityTypeView?.selectedGpsActivityType?.let {
                gpsActivityInfoAdapter.setSelection(it, type)
            }

            binding?.controls?.goalRow?.setVisible(type.itemVisibility)
            binding?.controls?.valueText?.text = type.toDisplayText(type.defaultValue)
            binding?.controls?.unitLabel?.setText(type.itemLabel(
                MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem")
                    ?: "Metric")))
            goalType = type
            goalValue = type.defaultValue.toInt()
        }

        binding?.controls?.goalRow?.setOnClickListener(::showSetGoalDialog)
    }

    private fun showSetGoalDialog(view: View) {
        // Does nothing when the picker has no selected goal type; the dialog's value is passed to
        // setGoalValue.
        val goalType = binding?.content?.goalPicker?.getSelectedGoalType() ?: return
        SetGoalValueDialog.create(goalType, MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem")
            ?: "Metric"),
            { value -> setGoalValue(goalType, value) })
            .show(supportFragmentManager, "set_goal_value")
    }

    private fun setGoalValue(selectedGoalType: GoalTypes, value: Double) {
        // The value is normalized through the goalType field and truncated toward zero by toInt.
        // Display and units use the type passed in from the dialog.
        goalValue = goalType.normalize(value).toInt()

        binding?.controls?.valueText?.text = selectedGoalType.toDisplayText(goalValue.toDouble())
        binding?.controls?.unitLabel?.setText(selectedGoalType.itemLabel(MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem")
            ?: "Metric")))
    }

    private fun updateGoalProgress() {
        val progress = goalType.isProgressVisible
        binding?.content?.progress?.progressBar?.setVisible(progress)
        // For DURATION, the maximum is in seconds (30 minutes gives 1800) to match the progress
        // values set by handleProgressUpdate; other goal types use goalValue directly.
        binding?.content?.progress?.progressBar?.max = if (goalType == GoalTypes.DURATION) {
            TimeUnit.MINUTES.toSeconds(goalValue.toLong()).toInt()
        } else {
            goalValue
        }
        when(goalType) {
            // FREE and UNDEFINED show only the elapsed label; every other goal type wraps it in
            // the gps_goal_left format.
            GoalTypes.FREE,
            GoalTypes.UNDEFINED -> {
                binding?.content?.progress?.goalText?.text = getString(goalType.elapsedLabel(MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem") ?: "Metric")))
            }
            else -> {
                binding?.content?.progress?.goalText?.text = String.format(getString(R.string.gps_goal_left), getString(goalType.elapsedLabel(MeasurementSystemTypes.valueOf(intent?.extras?.getString("measurementSystem") ?: "Metric"))))
            }
        }
    }

    companion object {
        /**
         * These request codes are matched in onOptionsItemSelected, requestStoragePermissions and
         * onActivityResult; the location request code 103 is written inline instead.
         */
        const val REQUEST_PERMISSION = 99
        const val REQUEST_APPLICATION_DETAILS_SETTINGS = 1001
        const val REQUEST_ALTERNATIVE_ACTIVITY = 105
        const val REQUEST_OUTDOOR_HR = 106

        /**
         * Sets no extras, so launching through this intent stores weight 0 and falls back to the
         * Metric measurement system.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, OutdoorActivity::class.java)
                .setAction("gpsActivity")
        }
    }
}
