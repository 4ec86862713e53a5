/*
 * Hosts the main screen: a toolbar, a bottom navigation bar wired to a navigation graph, and three
 * bottom sheets for a feature menu, the user's groups and the members of the selected group.
 * onCreate schedules periodic WorkManager jobs and gathers ad consent through the User Messaging
 * Platform before starting Mobile Ads. It then builds the sheets and observes network state,
 * unread counts and view-model flows. Group data comes from MyLocationViewModel: each
 * userJoinedGroups emission fills the groups list and triggers a member fetch for selectedGroup,
 * whose result arrives in groupUsers for the members list. A second after startup, missing
 * permissions go through one multi-permission launcher whose callback starts the GPS service or
 * points the user to system settings.
 */
package com.fenravex.xgpstracker.ui.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.messaging.FirebaseMessaging
import com.fenravex.xgpstracker.App
import com.fenravex.xgpstracker.ChatActivity
import com.fenravex.xgpstracker.FindObject
import com.fenravex.xgpstracker.FindRouteActivity
import com.fenravex.xgpstracker.History
import com.fenravex.xgpstracker.ListAdapter
import com.fenravex.xgpstracker.Login
import com.fenravex.xgpstracker.MyBaseActivity
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.WalkthroughActivity
import com.fenravex.xgpstracker.database.repositories.MyLocationRepository
import com.fenravex.xgpstracker.databinding.ActivityMain2Binding
import com.fenravex.xgpstracker.interfaces.InterstitialAdInterface
import com.fenravex.xgpstracker.interfaces.RewardedIntertitalAdInterface
import com.fenravex.xgpstracker.kotlin.Injection
import com.fenravex.xgpstracker.kotlin.ui.MessagesActivityKt
import com.fenravex.xgpstracker.kotlin.viewmodels.MessageViewModel
import com.fenravex.xgpstracker.kotlin.viewmodels.MessagesStatusViewModel
import com.fenravex.xgpstracker.models.GroupsResponse
import com.fenravex.xgpstracker.models.UserLocationInfo
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.fenravex.xgpstracker.scheduled_jobs.AppUsagLogsWork
import com.fenravex.xgpstracker.scheduled_jobs.GpsLocationUpdateWorker
import com.fenravex.xgpstracker.scheduled_jobs.GpsPositionServiceWorker
import com.fenravex.xgpstracker.scheduled_jobs.MyWorksManager
import com.fenravex.xgpstracker.services.GpsPositionService
import com.fenravex.xgpstracker.ui.adapters.GroupListAdapter
import com.fenravex.xgpstracker.ui.adapters.MenuListAdapter
import com.fenravex.xgpstracker.ui.adapters.ParamsAdapter
import com.fenravex.xgpstracker.ui.adapters.UsersListAdapter
import com.fenravex.xgpstracker.ui.viewmodels.MyLocationViewModel
import com.fenravex.xgpstracker.ui.viewmodels.MyLocationViewModelFactory
import com.fenravex.xgpstracker.ui.viewmodels.MyNetworkViewModel
import com.fenravex.xgpstracker.ui.viewmodels.NotificationViewModel
import com.fenravex.xgpstracker.ui.viewmodels.SharedAdsViewModel
import com.fenravex.xgpstracker.utils.AdsManager
import com.fenravex.xgpstracker.utils.AppExecutors
import com.fenravex.xgpstracker.utils.CodeDialogFragment
import com.fenravex.xgpstracker.utils.GpsUtils
import com.fenravex.xgpstracker.utils.Utils
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The lateinit fields (binding, navController, the three sheets, usersAdapter) are assigned during
 * onCreate and the helpers it calls, so nothing may read them before onCreate has reached those
 * steps.
 */
class MainActivity : MyBaseActivity() {
    private lateinit var binding: ActivityMain2Binding
    internal val TAG = "MainActivity"
    /**
     * Assigned in onCreate from UserMessagingPlatform; while it is null, isPrivacyOptionsRequired
     * reads false.
     */
    private var consentInformation: ConsentInformation? = null
    /**
     * Guards initializeMobileAdsSdk, which onCreate can reach twice: once right away and once
     * after the consent form. Only the first call gets through.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    /**
     * Property initializers run in declaration order, so this is resolved before apiService below
     * reads it; App.prefs must already be set when the activity object is constructed.
     */
    private var tokenManager = TokenManager.getInstance(App.prefs)

    /**
     * Permissions still to ask for. Only initPermissionsList appends to it, and
     * showPermissionsDialog fills it on demand when it is empty.
     */
    private val listOfPermissions: MutableList<String> = ArrayList()
    private lateinit var menuListDialog: BottomSheetDialog
    private lateinit var groupListDialog: BottomSheetDialog
    private lateinit var userListDialog: BottomSheetDialog

    private lateinit var navController: NavController
    internal lateinit var usersAdapter: UsersListAdapter
    /**
     * Authenticated Retrofit service built from tokenManager; it is handed to MyLocationRepository
     * when myLocationViewModel is first created.
     */
    private val apiService =
        RetrofitBuilder.createServiceWithAuth(ApiService::class.java, tokenManager)
    private val myNetworkViewModel: MyNetworkViewModel by viewModels()

    private val mSharedAdsViewModel: SharedAdsViewModel by viewModels()
    /**
     * The factory runs only when no MyLocationViewModel exists yet for this activity; later
     * lookups, including after a configuration change, get the existing instance and its state.
     */
    internal val myLocationViewModel: MyLocationViewModel by viewModels {
        MyLocationViewModelFactory(MyLocationRepository(apiService))
    }
    /**
     * Holds the numMsg and numNotif LiveData; the observers set in initUIData redraw the toolbar
     * badges whenever either value changes.
     */
    private val mMessagesStatusViewModel: MessagesStatusViewModel by viewModels()
    /**
     * The badges currently attached to the toolbar, kept so each redraw can detach the old one
     * before attaching a new one.
     */
    private var msgBadge: BadgeDrawable? = null
    private var notifBadge: BadgeDrawable? = null

    private var pressedTime: Long = 0
    private var toolbar: Toolbar? = null
    /**
     * Cancelled and cleared in both onStop and onDestroy.
     */
    private var myAdTimer: CountDownTimer? = null
    /**
     * The single snackbar used for no-network and sign-in prompts, kept so it can be dismissed
     * when the connection returns.
     */
    private var snackBar: Snackbar? = null

    /**
     * Last known grant states. initPermissionsList sets them from checkSelfPermission, and the
     * launcher callback updates them from each result.
     */
    private var isLocationPermissionGranted: Boolean = false
    private var isBackgroundLocationPermissionGranted: Boolean = false
    private var isActivityPermissionGranted: Boolean = false
    private var isNotificationPermissionGranted: Boolean = false
    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as the Activity Result API requires. The callback gets a map holding only the
     * permissions that were asked for in that launch.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // A key is absent when that permission was not in the launched array, and the elvis then
        // keeps the earlier flag. Example: launching only POST_NOTIFICATIONS leaves
        // isLocationPermissionGranted as it was.
        isLocationPermissionGranted = it[Manifest.permission.ACCESS_FINE_LOCATION]
            ?: isLocationPermissionGranted
        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (Q), so the map is read for it
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            isBackgroundLocationPermissionGranted =
                it[Manifest.permission.ACCESS_BACKGROUND_LOCATION]
                    ?: isBackgroundLocationPermissionGranted
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); if it is
        // denied, the dialog pointing to app settings is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isNotificationPermissionGranted = it[Manifest.permission.POST_NOTIFICATIONS]
                ?: isNotificationPermissionGranted
            if (!isNotificationPermissionGranted)
                setupPermissionFromSettings()
        }
        // ACTIVITY_RECOGNITION became a runtime permission in Android 10 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isActivityPermissionGranted = it[Manifest.permission.ACTIVITY_RECOGNITION]
                ?: isActivityPermissionGranted
        }
        Log.d(
            TAG,
            "grantedLocation: $isNotificationPermissionGranted  $isActivityPermissionGranted"
        )

        // Fine location is what the GPS service depends on, so once it is granted the service is
        // started at once.
        if (isLocationPermissionGranted) {
            initMainService()
        } else {
            Toast.makeText(this, getString(R.string.permission_needed), Toast.LENGTH_SHORT)
                .show()
            // After a denial, shouldShowRequestPermissionRationale returns false when the system
            // will no longer prompt, so only the settings dialog can help. When it returns true,
            // the explanation dialog lets the user ask again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    MyPERMISSIONS[0]
                )
            ) {
                setupPermissionFromSettings()
            } else
                showPermissionsDialog()

        }
        // The background flag comes from initPermissionsList or earlier results, because no array
        // launched from here contains it. On Q and up, each result with this flag false sends the
        // user straight to the app details screen.
        if (!isBackgroundLocationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Toast.makeText(this, getString(R.string.permission_needed), Toast.LENGTH_SHORT)
                .show()

            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            settingsIntent.data = Uri.fromParts("package", packageName, null)

            // resolveActivity returns null when no installed activity handles the intent; calling
            // startActivity in that case would throw ActivityNotFoundException.
            if (settingsIntent.resolveActivity(packageManager) != null) {
                startActivity(settingsIntent)
            } else {
                Toast.makeText(this, "Unable to open app settings", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    /**
     * The navigation graph handles the toolbar Up arrow first; the default handling is used only
     * when navigateUp has nothing to pop.
     */
    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    /**
     * Order matters here. The binding and toolbar must exist before the action bar is tied to the
     * nav controller. The three sheets are constructed before initUIData fills them and before the
     * bottom bar listener can show them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMain2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        toolbar = findViewById(R.id.tool_bar)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.app_name)

        // Runs on every launch; the unique name keeps a single periodic job instead of stacking
        // copies.
        startLocationUpdateWorker()

        // Consent stored from an earlier session may already allow ads, so the SDK starts without
        // waiting for the consent refresh below.
        if (UserMessagingPlatform.getConsentInformation(this).canRequestAds()) {
            initializeMobileAdsSdk()
        }

        val params = ConsentRequestParameters
            .Builder()
            .build()

        consentInformation =
            UserMessagingPlatform.getConsentInformation(this)

        // The update is asynchronous. On success, UMP shows the form only when it is required, and
        // its completion callback gets null when nothing failed, which is why loadAndShowError is
        // read with safe calls.
        consentInformation?.requestConsentInfoUpdate(
            this,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError ->
                    Log.w(
                        TAG, String.format(
                            "%s: %s",
                            loadAndShowError?.errorCode,
                            loadAndShowError?.message
                        )
                    )
                    // Stores in App whether a privacy options entry point is required, read from
                    // consentInformation once the form flow is done.
                    App.EEConsent = isPrivacyOptionsRequired

                    Log.d(TAG, "onCreateConsent: $isPrivacyOptionsRequired")
                    Log.d(TAG, "onCreateConsent: ${App.EEConsent}")
                    // A second chance to start ads once consent is settled; if the SDK was already
                    // started above, the AtomicBoolean guard makes this call return at once.
                    if (consentInformation?.canRequestAds() == true) {
                        initializeMobileAdsSdk()
                    }
                }
            },
            { requestConsentError ->
                // Consent gathering failed.
                Log.w(
                    TAG, String.format(
                        "%s: %s",
                        requestConsentError.errorCode,
                        requestConsentError.message
                    )
                )
            }
        )

        userListDialog = BottomSheetDialog(this)
        groupListDialog = BottomSheetDialog(this)
        menuListDialog = BottomSheetDialog(this)
        // The cast assumes the navHostFragment container holds a NavHostFragment; any other
        // fragment type there throws ClassCastException.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment

        navController = navHostFragment.navController
        // These keep the bottom bar's highlight in step with the current destination. The
        // setOnItemSelectedListener call further down replaces the selection listener set here, so
        // taps are decided by that custom when block.
        binding.bottomNavigation.setupWithNavController(navController)
        // Without an explicit AppBarConfiguration, only the graph's start destination counts as
        // top level, so the Up arrow appears on every other destination.
        setupActionBarWithNavController(navController)
        NavigationUI.setupWithNavController(binding.bottomNavigation, navController)

        // On the first run initUI calls finish and opens the walkthrough. finish only schedules
        // destruction, so the rest of onCreate still runs.
        initUI()

        initUIData()
        // LiveData delivers the current value when observation starts and then every change.
        // Online, the login state decides between refreshing the groups and an indefinite sign-in
        // prompt. Offline, an indefinite no-network snackbar is anchored above the bottom bar.
        myNetworkViewModel.connexionLiveData.observe(this) { isNetworkAvailable ->
            // Show or hide a message based on the network connection status
            binding.tvNoNetwork.visibility = if (isNetworkAvailable) View.GONE else View.VISIBLE
            Log.i(TAG, "myNetworkViewModel: $isNetworkAvailable")

            if (isNetworkAvailable) {
                snackBar?.dismiss()
                // App.isNetwork is written here only when the connection is available.
                App.isNetwork = isNetworkAvailable

                if (tokenManager.isLoggedIn()) {
                    myLocationViewModel.getUserJoinedGroups()
                } else {
                    snackBar = Snackbar.make(
                        binding.navHostFragment,
                        getString(R.string.need_sign_in),
                        Snackbar.LENGTH_INDEFINITE
                    )
                    // The Sign in action opens Login, and the snackbar stays anchored above the
                    // bottom bar rather than covering it.
                    snackBar?.setAction(getString(R.string.signin)) {
                        Log.d(TAG, "onCreate: clicked")
                        startActivity(Intent(this, Login::class.java))
                    }
                        ?.setAnchorView(binding.bottomNavigation)
                        ?.show()

                }
            } else {
                snackBar = Snackbar.make(
                    binding.navHostFragment,
                    getString(R.string.no_net),
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setAnchorView(binding.bottomNavigation)
                snackBar?.show()
            }

        }
        // Returning false keeps the tapped item from becoming selected; items that only open a
        // sheet or dialog use this. Returning true marks the item as selected.
        binding.bottomNavigation.setOnItemSelectedListener { menuItem ->
            // Handle bottom navigation item selection
            when (menuItem.itemId) {
                R.id.showMenu -> {
                    menuListDialog.show()
                    false
                }

                R.id.homeFragment -> {
                    // Navigating only when home is not current avoids pushing a second
                    // homeFragment onto the back stack.
                    if (navController.currentDestination?.id != R.id.homeFragment)
                        navController.navigate(R.id.homeFragment)
                    else
                        NavigationUI.onNavDestinationSelected(menuItem, navController)
                    true
                }

                R.id.placesFragment -> {
                    // A signed-in user gets the members sheet instead of navigating. A signed-out
                    // user sees a toast and reaches placesFragment through the menu item.
                    if (App.getInstance().isLoggedIn()) {
                        userListDialog.show()
                        false
                    } else {
                        Toast.makeText(this, getString(R.string.need_sign_in), Toast.LENGTH_SHORT)
                            .show()
                        NavigationUI.onNavDestinationSelected(menuItem, navController)
                        true
                    }
                }

                R.id.bNavParam -> {
                    setupSettingsMenu()
                    false
                }

                R.id.webFragment -> {
                    // webFragment is opened with a link argument of /blog.
                    val b = bundleOf(
                        "link" to "/blog",
                    )
                    navController.navigate(R.id.webFragment, b)
                    true
                }

                else -> {
                    NavigationUI.onNavDestinationSelected(menuItem, navController)
                    true
                }
            }
        }

        // Both register observers that keep the App counters and the toolbar badges in sync from
        // now on.
        loadNumUnreadMsgs()
        loadUnseenNotifications()
    }

    /**
     * Pushes the App-level message count back into the view model, so the badge reflects changes
     * made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        mMessagesStatusViewModel.numMsg.value = App.numMsg
    }

    /**
     * Each badge redraw is launched in lifecycleScope, so it runs on the main thread only while
     * the activity is alive. A null count is drawn as zero, which removes the badge.
     * initUserGroups runs before the groups sheet is built, and each keeps its own collector on
     * userJoinedGroups.
     */
    private fun initUIData() {

        mMessagesStatusViewModel.numMsg.observe(this) { numMsg ->
            lifecycleScope.launch {
                showMsgBadge(numMsg ?: 0)
            }
        }
        mMessagesStatusViewModel.numNotif.observe(this) { numNotif ->
            lifecycleScope.launch {
                showNotificationsBadge(numNotif ?: 0)
            }
        }
        setupMenuBottomDialog()

        initUserGroups()

        setupGroupsBottomDialog()

        setupGroupUsersBottomDialog()
    }

    /**
     * Requests the groups once, then loads the members of selectedGroup on every non-empty
     * emission. collectLatest cancels an unfinished block when a newer list arrives. An empty list
     * loads no members.
     */
    private fun initUserGroups() {
        myLocationViewModel.getUserJoinedGroups()
        lifecycleScope.launch {
            myLocationViewModel.userJoinedGroups.collectLatest { groupList ->
                if (groupList.isNotEmpty()) {
                    initGroupUsersList(myLocationViewModel.selectedGroup)
                }
            }
        }
    }

    /**
     * Only starts the fetch; the result arrives through groupUsers, which
     * setupGroupUsersBottomDialog collects into usersAdapter.
     */
    internal fun initGroupUsersList(groupId: Int) {
        myLocationViewModel.getGroupUsers(groupId)
    }

    /**
     * Builds the members sheet once. Because its adapter follows groupUsers, switching groups
     * later only needs a new fetch, not a rebuild.
     */
    private fun setupGroupUsersBottomDialog() {

        // STATE_EXPANDED makes the sheet open at full height instead of peeking.
        userListDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val view = layoutInflater.inflate(R.layout.group_users_bottom_sheet, null)
        val rvUsers = view.findViewById<RecyclerView>(R.id.rvUsers)

        val btnAddUser = view.findViewById<MaterialButton>(R.id.btnAddUser)
        val btnJoinGroup = view.findViewById<MaterialButton>(R.id.btnJoinGroup)
        val btnCreateGroup = view.findViewById<MaterialButton>(R.id.btnCreateGroup)

        // Tapping a member opens placesFragment for that user and closes the sheet.
        usersAdapter = UsersListAdapter(this, { userItem ->
            onUserClick(userItem, userListDialog)
        }, null)

        lifecycleScope.launch {
            myLocationViewModel.groupUsers.collectLatest { usersList ->
                usersAdapter.submitList(usersList)
            }
        }

        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.adapter = usersAdapter


        btnCreateGroup.setOnClickListener {
            navController.navigate(R.id.groupManagementFragment, null)
            userListDialog.dismiss()
        }
        // Passing the current selectedGroup opens groupManagementFragment on that group; the
        // create button passes no arguments.
        btnAddUser.setOnClickListener {
            val bundle = bundleOf(
                "groupId" to myLocationViewModel.selectedGroup,
            )
            navController.navigate(R.id.groupManagementFragment, bundle)
            userListDialog.dismiss()
        }
        // The join-code dialog is shown as a fragment on the activity's fragment manager, so it
        // stays up after the sheet is dismissed.
        btnJoinGroup.setOnClickListener {
            val newFragment = CodeDialogFragment()
            newFragment.show(supportFragmentManager, "codeDialogFragment")
            userListDialog.dismiss()
        }
        userListDialog.setContentView(view)
    }

    /**
     * bundleOf throws IllegalArgumentException for a value type a Bundle cannot hold, so
     * UserLocationInfo must be something a Bundle can store, such as Parcelable or Serializable.
     */
    private fun onUserClick(userItem: UserLocationInfo, dialog: BottomSheetDialog) {
        val args = bundleOf(
            "user" to userItem,
            "userId" to userItem.id,
            "group" to myLocationViewModel.selectedGroup,
        )
        navController.navigate(R.id.placesFragment, args)
        dialog.dismiss()
    }

    /**
     * selectedGroup is updated before the fetch, so later add-user bundles and member taps use the
     * newly chosen group.
     */
    private fun onGroupClick(groupItem: GroupsResponse, dialog: BottomSheetDialog) {
        Log.d(TAG, "onGroupClick: $groupItem")
        myLocationViewModel.selectedGroup = groupItem.id
        initGroupUsersList(groupItem.id)
        dialog.dismiss()
    }

    /**
     * Opens the management screen for the tapped group without changing selectedGroup.
     */
    private fun onGroupOptionClick(groupItem: GroupsResponse, dialog: BottomSheetDialog) {
        val bundle = bundleOf(
            "groupId" to groupItem.id
        )
        navController.navigate(R.id.groupManagementFragment, bundle)
        dialog.dismiss()
    }

    /**
     * Builds the groups sheet once. Its list follows userJoinedGroups through a collector separate
     * from the one in initUserGroups.
     */
    private fun setupGroupsBottomDialog() {

        groupListDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val view = layoutInflater.inflate(R.layout.group_list_layout, null)
        val rvMenus = view.findViewById<RecyclerView>(R.id.rvGroupList)
        val pb = view.findViewById<ProgressBar>(R.id.progressBar)


        val btnCreateGroup = view.findViewById<MaterialButton>(R.id.btnGroupListAddNewGroup)
        val btnJoinGroup = view.findViewById<MaterialButton>(R.id.btnGroupListJoinGroup)

        btnCreateGroup.setOnClickListener {
            navController.navigate(R.id.groupManagementFragment, null)
            groupListDialog.dismiss()
        }
        btnJoinGroup.setOnClickListener {
            val newFragment = CodeDialogFragment()
            newFragment.show(supportFragmentManager, "codeDialogFragment")
            groupListDialog.dismiss()
        }
        val groupsAdapter = GroupListAdapter(
            { groupItem ->
                onGroupClick(groupItem, groupListDialog)
            },
            { groupItem ->
                onGroupOptionClick(groupItem, groupListDialog)
            },
        )

        // Only an explicit true shows the spinner; false and null both hide it.
        myLocationViewModel.progress.observe(this) {
            pb.visibility = if (it == true) View.VISIBLE else View.GONE
        }

        lifecycleScope.launch {
            myLocationViewModel.userJoinedGroups.collectLatest { groupList ->
                Log.d(TAG, "userJoinedGroups: $groupList")
                groupsAdapter.submitList(groupList)
            }
        }
        rvMenus.layoutManager = LinearLayoutManager(this)
        rvMenus.adapter = groupsAdapter
        groupListDialog.setContentView(view)
    }

    /**
     * A new sheet is built on every tap, so nothing is cached between taps. The RecyclerView with
     * ParamsAdapter is shown and the ListView hidden. Any exception, such as the
     * NullPointerException from !! when tvSettingsHeader is missing, is logged instead of crashing
     * the screen.
     */
    private fun setupSettingsMenu() {
        try {
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(R.layout.params_content_layout)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED


            val params = resources.getStringArray(R.array.params_list_items)
            val lvParams = dialog.findViewById<ListView>(R.id.lvParams)
            val rvParams = dialog.findViewById<RecyclerView>(R.id.rvParams)
            val tvSettingsHeader = dialog.findViewById<TextView>(R.id.tvSettingsHeader)
            val paramsAdapter = ListAdapter(this, params, null)

            val paramsRvAdapter = ParamsAdapter(this, params)

            tvSettingsHeader!!.visibility = View.VISIBLE
            lvParams?.visibility = View.GONE
            rvParams?.visibility = View.VISIBLE
            rvParams?.layoutManager = LinearLayoutManager(this)
            rvParams?.adapter = paramsRvAdapter

            dialog.show()

        } catch (e: Exception) {
            Log.e(TAG, "setupSettingsMenu: ${e.message}", e)
            e.printStackTrace()
        }

    }

    /**
     * Builds the menu sheet once from a string array. The integer each tap reports is passed on to
     * onMenuItemClick.
     */
    private fun setupMenuBottomDialog() {

        menuListDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val view = layoutInflater.inflate(R.layout.menu_list_layout, null)
        val rvMenus = view.findViewById<RecyclerView>(R.id.rvMenuList)

        val menusAdapter = MenuListAdapter { menuItem ->
            onMenuItemClick(menuItem, menuListDialog)
        }

        val menusItems = resources.getStringArray(R.array.bottom_sheet_menu_list)
        menusAdapter.setListOfMenus(menusItems.toList())

        rvMenus.layoutManager = LinearLayoutManager(this)
        rvMenus.adapter = menusAdapter

        menuListDialog.setContentView(view)
    }

    /**
     * One set of scene-transition options is used for every launch. Items 2 (History) and 3
     * (messages) need sign-in; without it, a toast shows and Login opens instead. A value outside
     * 0 to 3 starts nothing but still dismisses the sheet.
     */
    private fun onMenuItemClick(menuItem: Int, dialog: BottomSheetDialog) {
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this)

        when (menuItem) {
            0 -> {
                startActivity(Intent(this, FindObject::class.java), options.toBundle())
            }

            1 -> {
                startActivity(Intent(this, FindRouteActivity::class.java), options.toBundle())
            }

            2 -> {
                if (App.getInstance().isLoggedIn()) {
                    startActivity(Intent(this, History::class.java), options.toBundle())
                } else {
                    Toast.makeText(this, getString(R.string.need_sign_in), Toast.LENGTH_SHORT)
                        .show()
                    startActivity(Intent(this, Login::class.java), options.toBundle())
                }
            }

            3 -> {
                if (App.getInstance().isLoggedIn()) {
                    startActivity(
                        Intent(this, MessagesActivityKt::class.java),
                        options.toBundle()
                    )
                } else {
                    Toast.makeText(this, getString(R.string.need_sign_in), Toast.LENGTH_SHORT)
                        .show()
                    startActivity(Intent(this, Login::class.java), options.toBundle())
                }
            }
        }
        dialog.dismiss()
    }

    /**
     * If FIRST_RUN has no first_run key, the activity finishes and opens the walkthrough.
     * Otherwise permissions are checked after a delay and the pro-version dialog is shown if
     * App.show_dialog is 0. Push extras are handled, the GPS service is started if it is not
     * running, and the daily usage job is scheduled.
     */
    private fun initUI() {


        //FirstTime
        val pref = getSharedPreferences("FIRST_RUN", Context.MODE_PRIVATE)
        if (pref != null && !pref.contains("first_run")) {
            finish()
            startActivity(Intent(this, WalkthroughActivity::class.java))
        } else {
            setupConsentAndPermission()
            // Setting the flag to 1 before showing the dialog stops later creations of this
            // activity from showing it again while the flag stays set.
            if (App.show_dialog == 0) {
                App.show_dialog = 1
                mSharedAdsViewModel.launchProVersionDialog(this, supportFragmentManager)
            }

            // Extras mean the activity may have been launched from a push notification, whose
            // click_action processPushNotifications reads.
            if (intent != null) {
                if (intent.extras != null)
                    processPushNotifications(intent)
            }

            if (!GpsPositionService.isServiceRunning) {
                initMainService()
            }
            setupAppUsageStats()
        }

    }

    /**
     * Below Android 14 the service starts directly. From Android 14 it starts only when
     * Utils.checkAllPermissions passes; otherwise nothing happens here, and the permission
     * callback can call this again later. Both paths enqueue the keeper worker before starting the
     * service.
     */
    private fun initMainService() {
        if (!GpsPositionService.isServiceRunning) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Before Android 14, start the service without checking permissions
                startMainGpsServiceViaWorker()
                val serviceIntent = Intent(this, GpsPositionService::class.java)
                // The gpsPosition extra carries the localized started message to the service.
                serviceIntent.putExtra("gpsPosition", getString(R.string.gps_tracker_started))
                startService(serviceIntent)
            } else {
                if (Utils.checkAllPermissions(this)) {
                    startMainGpsServiceViaWorker()
                    val serviceIntent = Intent(this, GpsPositionService::class.java)
                    serviceIntent.putExtra("gpsPosition", getString(R.string.gps_tracker_started))
                    startService(serviceIntent)
                } else {
                    Log.d(TAG, "initMainService: ")
                }
            }

        }
    }

    /**
     * Scheduling runs on the disk IO executor instead of the main thread. The job runs every 24
     * hours only while a network is connected and the battery is not low. REPLACE cancels any job
     * under the same name and enqueues this one, so each launch restarts the 24-hour period.
     */
    private fun setupAppUsageStats() {
        AppExecutors.getInstance().diskIO().execute {
            Log.d(TAG, "run: Executing in background work")

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true)
                .build()

            val myWorkRequest =
                PeriodicWorkRequest.Builder(AppUsagLogsWork::class.java, 24, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build()

            WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork(
                    "sendAppUsageLogs",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    myWorkRequest
                )

            MyWorksManager.addRemovePositionsWork()
        }
    }

    /**
     * Only logs whether a token arrived, never its value.
     */
    private fun getFirebaseDeviceToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                }
                // Get new FCM registration token
                val token = task.result
                Log.i(TAG, "myDeviceTokenId: ${if (token != null) "received" else "null"}")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getFirebaseDeviceToken: ", ex)
            ex.printStackTrace()
        }
    }

    /**
     * A one-shot CountDownTimer of 1000 ms delays the check by about a second, and onTick does
     * nothing. The timer is not kept in a field, so onStop and onDestroy cannot cancel it. The
     * isDestroyed guard keeps dialogs off an activity finished in the meantime. Missing
     * permissions lead to the explanation dialog; if all are granted, GpsUtils.turnOnLocation
     * runs.
     */
    private fun setupConsentAndPermission() {
        object : CountDownTimer(1000, 1000) {
            override fun onFinish() {
                Log.d(
                    "MainActivity",
                    "onCreateMain: ${
                        getSharedPreferences("FIRST_RUN", Context.MODE_PRIVATE)
                            .getBoolean("first_run", false)
                    }"
                )
                Log.i(TAG, "onFinishMain: ${App.isLocationConsentOk}")
                if (!this@MainActivity.isDestroyed) {
                    if (!Utils.checkAllPermissions(this@MainActivity)) {
                        initPermissionsList()
                        showPermissionsDialog()
                    } else {
                        GpsUtils.turnOnLocation(this@MainActivity)
                    }
                }
                cancel()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    /**
     * Refreshes all four flags from checkSelfPermission. It then appends each missing permission:
     * fine location always, activity recognition from Q and notifications from TIRAMISU. The
     * version checks keep permissions that are not runtime permissions on older Android out of the
     * request. Background location is checked but never appended.
     */
    private fun initPermissionsList() {
        isLocationPermissionGranted = (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
        isBackgroundLocationPermissionGranted = (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
        isActivityPermissionGranted = (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED)
        isNotificationPermissionGranted = (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED)

        if (!isLocationPermissionGranted) {
            listOfPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (!isActivityPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listOfPermissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        if (!isNotificationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOfPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Frees nativeAd when there is one and stops the ad timer before the base class teardown.
     */
    override fun onDestroy() {
        if (nativeAd != null) {
            nativeAd?.destroy()
        }
        if (myAdTimer != null) {
            Log.d(TAG, "onDestroy: clearing myAdTimer")
            myAdTimer?.cancel()
            myAdTimer = null
        }
        super.onDestroy()
    }

    private fun startLocationUpdateWorker() {
        Log.d(TAG, "startLocationUpdateWorker called")
        val wm = WorkManager.getInstance(this)
        // Fifteen minutes is the shortest period WorkManager runs; GpsPositionService sends the
        // frequent fixes.
        val request =
            PeriodicWorkRequest.Builder(GpsLocationUpdateWorker::class.java, 15, TimeUnit.MINUTES)
                .build()
        // UPDATE keeps the job scheduled under this name and applies this request's spec, rather
        // than starting another chain.
        wm.enqueueUniquePeriodicWork(
            "UtrackMeLocationUpdateWorker",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * KEEP leaves a job that is already scheduled untouched, so repeated calls from
     * initMainService add nothing. The 16-minute period is above WorkManager's 15-minute minimum.
     */
    private fun startMainGpsServiceViaWorker() {
        Log.d(TAG, "startGpsWorkerServiceViaWorker called")
        val wm = WorkManager.getInstance(this)
        val request =
            PeriodicWorkRequest.Builder(GpsPositionServiceWorker::class.java, 16, TimeUnit.MINUTES)
                .build()
        wm.enqueueUniquePeriodicWork(
            "StartGpsPositionServiceWorker",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Dispatches on the click_action extra. open_url opens the url extra in a viewer, and
     * open_message opens ChatActivity with msgid and sender parsed to Int. update_app opens the
     * Play Store listing for this package, and any other value does nothing. Exceptions are caught
     * and printed, for example a missing or non-numeric msgid (NullPointerException or
     * NumberFormatException) or no app for the view intent.
     */
    private fun processPushNotifications(intent: Intent?) {
        try {
            Log.i(TAG, "processPushNotifications: $intent")
            if (intent != null) {
                if (intent.extras != null) {
                    val clickAction = intent.getStringExtra("click_action")
                    if (clickAction != null) {
                        if (clickAction == "open_url") {
                            val urlIntent = Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    intent.getStringExtra("url")
                                )
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(urlIntent)
                        }
                        if ((clickAction == "open_message")) {
                            val chatIntent = Intent(this, ChatActivity::class.java)
                            val msgid = intent.getStringExtra("msgid")
                            chatIntent.putExtra("msgid", msgid!!.toInt())
                            val senderId = intent.getStringExtra("sender")
                            chatIntent.putExtra("sender", senderId!!.toInt())
                            startActivity(chatIntent)
                        }
                        if (clickAction == "update_app") {
                            val appPackageName = packageName
                            val storeIntent = Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=$appPackageName"
                                )
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(storeIntent)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Cancels the ad timer so it cannot fire while the activity is not visible.
     */
    override fun onStop() {
        super.onStop()
        if (myAdTimer != null) {
            myAdTimer?.cancel()
            myAdTimer = null
        }
    }

    /**
     * A loaded ad is stored in SharedAdsViewModel for later display; an earned reward is only
     * logged.
     */
    private fun loadRewardedIntertitial() {
        AdsManager.loadRewardedIntertitialAd(this, object : RewardedIntertitalAdInterface {
            override fun onRewardedAdReady(rewardedAd: RewardedInterstitialAd) {
                mSharedAdsViewModel.initRewardedInterstitialAd(rewardedAd)
                Log.d(TAG, "onRewardedAdReady: $rewardedAd")
            }

            override fun onEarnedRewardedAd(rewardItem: RewardItem) {
                Log.d(TAG, "onEarnedRewardedAd: ${rewardItem.amount}")
            }

        })
    }

    /**
     * Started from the MobileAds initialization callback; the loaded interstitial is stored in
     * SharedAdsViewModel.
     */
    internal fun loadIntertitial() {
        AdsManager.loadIntertitialAd(this, object : InterstitialAdInterface {
            override fun onInterstitialAdReady(interstitialAd: InterstitialAd) {
                mSharedAdsViewModel.initInterstitialAd(interstitialAd)
            }
        })
    }

    /**
     * Offers the app details settings screen, where the user can grant permissions the system will
     * no longer prompt for; cancel only shows a toast.
     */
    private fun setupPermissionFromSettings() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_title))
            .setMessage(getString(R.string.grant_gps_permission_settings))
            .setPositiveButton(R.string.grant_permission_title) { dialog: DialogInterface?, which: Int ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, which: Int ->
                Toast.makeText(this, getString(R.string.gps_permission_needed), Toast.LENGTH_SHORT)
                    .show()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Launches the full MyPERMISSIONS set unless everything is already granted. If a rationale is
     * due for fine location, the explanation dialog comes first.
     */
    private fun setupPermissions() {
        if (Utils.checkAllPermissions(this)) {
            Log.d(TAG, "setupPermissions: All ok")
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            showPermissionsDialog()
        } else {
            requestPermissionLauncher.launch(MyPERMISSIONS)
        }
    }

    /**
     * Grant launches only listOfPermissions, filling it through initPermissionsList if it is
     * empty. If everything is already granted the launched array is empty, and
     * RequestMultiplePermissions returns an empty map without prompting, so every flag keeps its
     * value.
     */
    private fun showPermissionsDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_title))
            .setMessage(getString(R.string.permissions_needed))
            .setPositiveButton(getString(R.string.grant)) { dialog: DialogInterface?, which: Int ->
                if (listOfPermissions.isEmpty()) {
                    initPermissionsList()
                }
                requestPermissionLauncher.launch(listOfPermissions.toTypedArray())

            }
            .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * getAndSet(true) returns the previous value, so the first call proceeds and every later call
     * returns at once. The first interstitial loads in lifecycleScope after initialization, so it
     * is skipped if the activity is already destroyed.
     */
    private fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this) { initializationStatus: InitializationStatus ->
            lifecycleScope.launch {
                loadIntertitial()
            }
        }
    }

    /** Returns whether the privacy options entry point is required.  */
    val isPrivacyOptionsRequired: Boolean
        get() = (consentInformation?.privacyOptionsRequirementStatus
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)

    /**
     * ViewModelProvider returns the same NotificationViewModel for this activity on every call,
     * and each call adds another observer to it. Each total is stored in App.numNotifs and pushed
     * to numNotif, which redraws the badge.
     */
    fun loadUnseenNotifications() {
        Log.i(TAG, "loadUnseenNotifications: executing")
        val viewModel =
            ViewModelProvider(this, Injection.provideNotifViewModelFactory(this)).get(
                NotificationViewModel::class.java
            )
        viewModel.getUnSeenNotifTotal()
        viewModel.unreadTotal.observe(this) { totalNotifs ->
            App.numNotifs = totalNotifs
            mMessagesStatusViewModel.numNotif.value = totalNotifs
        }
    }

    /**
     * Works like loadUnseenNotifications but for messages. Each unread total goes to App.numMsg
     * and numMsg, which onResume also re-reads.
     */
    private fun loadNumUnreadMsgs() {
        Log.i(TAG, "loadNumUnreadMsgs: executing")
        val viewModel =
            ViewModelProvider(
                this,
                Injection.provideViewModelFactory(this)
            ).get(MessageViewModel::class.java)

        viewModel.getUnreadMessagesTotal()
        viewModel.unreadTotal.observe(this) { numUnreadMsgs ->
            App.numMsg = numUnreadMsgs
            mMessagesStatusViewModel.numMsg.value = numUnreadMsgs
            Log.i(TAG, "loadNumUnreadMsgs: $numUnreadMsgs")
        }
    }

    /**
     * A new BadgeDrawable is made on each call. With maxCharacterCount 3 the badge shows at most
     * two digits plus a plus sign: a count of 150 is drawn as 99+, while 7 is drawn as 7.
     */
    internal fun showMsgBadge(unseenmsg: Int) {
        val toolbar: Toolbar = binding.toolBar.root
        val badgeDrawable: BadgeDrawable = BadgeDrawable.create(this)
        badgeDrawable.maxCharacterCount = 3
        badgeDrawable.backgroundColor = ContextCompat.getColor(this, R.color.orange_red)
        // The previous badge is removed first; a count of zero or below attaches no new one.
        BadgeUtils.detachBadgeDrawable(msgBadge, toolbar, R.id.newMsg)
        msgBadge = null
        if (unseenmsg > 0) {
            badgeDrawable.number = unseenmsg
            msgBadge = badgeDrawable
            BadgeUtils.attachBadgeDrawable(
                badgeDrawable,
                toolbar,
                R.id.newMsg
            )
        }
    }

    /**
     * Mirrors showMsgBadge for the R.id.notif item, but looks the toolbar up by id, with the same
     * 99+ cap for large counts.
     */
    internal fun showNotificationsBadge(unseenNotifs: Int) {
        val toolbar =
            findViewById<Toolbar>(R.id.tool_bar)
        val badgeDrawable = BadgeDrawable.create(this)
        badgeDrawable.backgroundColor = this.resources.getColor(R.color.orange_red)
        badgeDrawable.maxCharacterCount = 3
        // The toolbar is the tool_bar include of the main layout; nothing is attached without it.
        // The previous badge is removed first.
        if (toolbar != null) BadgeUtils.detachBadgeDrawable(notifBadge, toolbar, R.id.notif)
        notifBadge = null
        if (unseenNotifs > 0 && toolbar != null) {
            badgeDrawable.number = unseenNotifs
            notifBadge = badgeDrawable
            BadgeUtils.attachBadgeDrawable(badgeDrawable, toolbar, R.id.notif)
        }
    }

    /**
     * The full set launched by setupPermissions. The launcher callback uses index 0, fine
     * location, for its rationale check. As a var on the companion object it is shared by every
     * instance.
     */
    companion object {
        var MyPERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }
}
