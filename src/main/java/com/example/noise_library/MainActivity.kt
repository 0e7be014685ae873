/*
 * Hosts the app's navigation graph and ties the toolbar, an optional drawer and an optional bottom
 * bar to it. It also checks for updates at start and from the drawer. Back and Up on the PIN-entry
 * screen both drop the auth token, may store the saved credentials again, and pop to login instead
 * of navigating normally. Each destination change sets what is visible: login, register, enter-PIN
 * and set-PIN hide the bottom bar, action bar and search item, and every other screen shows them
 * and redraws the save item as disabled. Search text and the save item reach HomeFragment only
 * when it is the nav host's first child fragment.
 */
package com.example.noise_library

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.ActivityMainBinding
import com.example.noise_library.ui.home.HomeFragment
import com.example.noise_library.utils.AppUpdater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var appUpdater: AppUpdater
    /**
     * Replaced each time the options menu is inflated; only the menu's search item view is kept
     * here.
     */
    private var searchView: SearchView? = null
    /**
     * Kept so that the next menu inflation can remove the listener that still holds the previous
     * menu's search item.
     */
    private var searchVisibilityListener: NavController.OnDestinationChangedListener? = null

    /**
     * Steps run in a set order: inflate and set the content view, register Back handling, start
     * the update check, install the toolbar as action bar, then wire navigation.
     * appBarConfiguration is lateinit and is assigned further down; the Back callback reads it
     * only when Back is pressed, which is after onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Handle Back Press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Cases are checked in turn: an open drawer closes first, the PIN screen returns to
            // login, and otherwise navigateUp runs. When navigateUp returns false, the activity
            // finishes.
            override fun handleOnBackPressed() {
                val navController = findNavController(R.id.nav_host_fragment)
                val currentDestination = navController.currentDestination
                val drawer = binding.drawerLayout
                
                // The binding types drawerLayout as nullable, so a layout with no drawer always
                // skips this branch.
                if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START)
                } else if (currentDestination?.id == R.id.navigation_enter_pin) {
                    // If we are on PIN screen, Back should exit to Login screen
                    ApiClient.clearAuthToken()
                    // Credentials are written back only while a user is present and both saved
                    // values are non-empty; a null or empty value skips the write.
                    if (SessionManager.getUser() != null) {
                        val email = SessionManager.getSavedEmail()
                        val pass = SessionManager.getSavedPassword()

                        if (!email.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                            SessionManager.saveCredentials(email, pass)
                        }
                    }
                    // With inclusive false, login stays on top of the stack. If login is not on
                    // the back stack, popBackStack returns false and the screen does not change.
                    navController.popBackStack(R.id.navigation_login, false)
                } else if (!navController.navigateUp(appBarConfiguration)) {
                    // With a drawer set as the openable layout, navigateUp at a top-level screen
                    // opens the drawer and returns true. So finish is reached mainly when there is
                    // no drawer, or when the fallback listener below returns false.
                    finish()
                }
            }
        })

        // Must be created before checkForUpdates, whose coroutine calls appUpdater.
        appUpdater = AppUpdater(this)
        checkForUpdates()
        
        setSupportActionBar(binding.appBarMain.toolbar)
        supportActionBar?.title = getString(R.string.app_name)

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        // Check auto-login logic for PIN (on a new start only; a recreated activity keeps its screen)
        if (savedInstanceState == null && SessionManager.isPinSet && SessionManager.isRememberCredentials) {
             val email = SessionManager.getSavedEmail()
             val pass = SessionManager.getSavedPassword()
             
             // The PIN screen opens only when both saved values are non-empty. With the remember
             // flag set but nothing stored, the graph's start destination stays.
             if (!email.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                 navController.navigate(R.id.navigation_enter_pin)
             }
        }
        
        val drawerLayout: DrawerLayout? = binding.drawerLayout
        val navView: NavigationView? = binding.navView
        
        // These three screens show no Up arrow and are treated as roots by navigateUp.
        val topLevelDestinations = setOf(
            R.id.navigation_home,
            R.id.navigation_upload,
            R.id.navigation_profile
        )
        
        // The fallback listener returns false, so navigateUp reports false when there is nothing
        // to go up to. The Back handler relies on that to finish the activity.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()
        
        setupActionBarWithNavController(navController, appBarConfiguration)
        
        // Setup Drawer Navigation
        navView?.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.navigation_home, R.id.navigation_upload, R.id.navigation_profile -> {
                     navController.navigate(menuItem.itemId)
                     binding.drawerLayout?.closeDrawer(GravityCompat.START)
                     true
                }
                R.id.navigation_exit -> {
                    // The session is cleared before navigating, so the login screen opens with no
                    // stored session.
                    SessionManager.clearSession()
                    
                    // Pop up to home and navigate to login
                    try {
                        // Popping home inclusively removes home and everything above it, so login
                        // is not left on top of the old screens. A failure in either call is only
                        // printed, and the drawer still closes.
                        navController.popBackStack(R.id.navigation_home, true)
                        navController.navigate(R.id.navigation_login)
                    } catch(e: Exception) {
                        e.printStackTrace()
                    }
                    binding.drawerLayout?.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.navigation_check_update -> {
                    binding.drawerLayout?.closeDrawer(GravityCompat.START)
                    checkForUpdatesManually()
                    true
                }
                else -> false
            }
        }

        val bottomNav = binding.appBarMain.bottomNav
        if (bottomNav != null) {
             // Labels are always shown, whatever the number of items.
             bottomNav.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
             
             // Save button is not checkable
             val saveItem = bottomNav.menu.findItem(R.id.navigation_save)
             saveItem?.let {
                 // Non-checkable, so tapping save never moves the checked mark off the current
                 // tab.
                 it.isCheckable = false
             }
             
             // setupWithNavController installs both an item-selected listener and a destination
             // listener that syncs the checked item. The setOnItemSelectedListener call below
             // replaces only the first of these, so the checked state still follows navigation.
             // This order must stay as it is.
             bottomNav.setupWithNavController(navController)
             
             // Handle save action
             bottomNav.setOnItemSelectedListener { item ->
                 when (item.itemId) {
                     // Save acts only when the nav host's first child fragment is HomeFragment.
                     // Returning false leaves the selected tab unchanged.
                     R.id.navigation_save -> {
                         // Get the fragment and call saveSelectedFiles
                         val fragment = navHostFragment.childFragmentManager.fragments.firstOrNull()
                         if (fragment is HomeFragment) {
                             fragment.saveSelectedFiles()
                         }
                         // Return false to prevent selection state change
                         return@setOnItemSelectedListener false
                     }
                     R.id.navigation_home, R.id.navigation_upload, R.id.navigation_profile -> {
                         // Returning true lets the bar mark the tapped tab as selected.
                         navController.navigate(item.itemId)
                         return@setOnItemSelectedListener true
                     }
                 }
                 // Any other id is ignored and the selection stays as it was.
                 false
             }
        }

        // Runs on every destination change. Non-auth screens reset alpha to 1 and restyle the save
        // item each time, because the bar's views may have been redrawn.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val bottomNav = binding.appBarMain.bottomNav
            if (bottomNav != null) {
                when (destination.id) {
                    R.id.navigation_login, R.id.navigation_register,
                    R.id.navigation_enter_pin, R.id.navigation_set_pin -> {
                        bottomNav.visibility = View.GONE
                        supportActionBar?.hide()
                    }
                    else -> {
                        bottomNav.visibility = View.VISIBLE
                        bottomNav.alpha = 1.0f
                        supportActionBar?.show()
                        
                        // Save button is always disabled
                        val saveItem = bottomNav.menu.findItem(R.id.navigation_save)
                        // Bottom-bar item views use their menu item's id as view id, so this finds
                        // the save item's view. It can be null before the view exists.
                        val saveView = bottomNav.findViewById<View>(R.id.navigation_save)

                        // Set enabled to false
                        saveItem.isEnabled = false
                        // The title is set again on each change along with the disabled state.
                        saveItem.title = "Сохранить"
                        
                        // Apply the disabled look manually
                        val inactiveColor = ContextCompat.getColor(this@MainActivity, R.color.gray_inactive)
                        
                        // Update Icon
                        saveItem.icon?.mutate()?.setTint(inactiveColor)
                        
                        // The material library's internal view ids may be absent, so each lookup
                        // is null-checked and a missing view is skipped. Each found view gets the
                        // inactive color plus 0.6 alpha so it looks disabled.
                        if (saveView != null) {
                             // Update Label
                             val largeLabel = saveView.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_large_label_view)
                             largeLabel?.let { 
                                 it.setTextColor(inactiveColor) 
                                 it.alpha = 0.6f
                             }
                             val smallLabel = saveView.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_small_label_view)
                             smallLabel?.let { 
                                 it.setTextColor(inactiveColor) 
                                 it.alpha = 0.6f
                             }
                             
                             // Update Icon View
                             val iconView = saveView.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)
                             iconView?.let { 
                                 it.setColorFilter(inactiveColor) 
                                 it.alpha = 0.6f
                             }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * For the toolbar Up arrow, this mirrors the PIN-screen case of the Back handler and returns
     * true after popping to login. Any other screen tries navigateUp with the top-level set, then
     * the default handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        val destination = navController.currentDestination
        
        // If we are on PIN screen, Up (Back) should exit to Login screen
        if (destination?.id == R.id.navigation_enter_pin) {
             ApiClient.clearAuthToken()
             if (SessionManager.getUser() != null) {
                 val email = SessionManager.getSavedEmail()
                 val pass = SessionManager.getSavedPassword()

                 if (!email.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                     SessionManager.saveCredentials(email, pass)
                 }
             }
             navController.popBackStack(R.id.navigation_login, false)
             return true
        }
        
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
    
    /**
     * The search item's visibility is set here from the current screen and then kept current by a
     * destination listener. Returning true shows the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        
        val searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem.actionView as SearchView
        
        // Hide search on auth screens
        val navController = findNavController(R.id.nav_host_fragment)
        val destinationId = navController.currentDestination?.id
        val isAuthScreen = destinationId == R.id.navigation_login || 
                           destinationId == R.id.navigation_register ||
                           destinationId == R.id.navigation_enter_pin ||
                           destinationId == R.id.navigation_set_pin
        searchItem.isVisible = !isAuthScreen
        
        searchView?.apply {
            queryHint = "Поиск аудио..."
            // Both submit and every text change call performSearch, so filtering runs on each
            // keystroke, including a null or empty query when the box is cleared.
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    performSearch(query)
                    return true
                }
                
                override fun onQueryTextChange(newText: String?): Boolean {
                    performSearch(newText)
                    return true
                }
            })
            
            // Style the search text
            val searchText = findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            // The internal text view may not be found, in which case the default colors stay.
            if (searchText != null) {
                searchText.setTextColor(ContextCompat.getColor(searchText.context, R.color.white))
                searchText.setHintTextColor(ContextCompat.getColor(searchText.context, R.color.white_50))
            }
        }
        
        // Listener to update visibility on destination change; the previous menu's one goes
        searchVisibilityListener?.let { navController.removeOnDestinationChangedListener(it) }
        searchVisibilityListener = NavController.OnDestinationChangedListener { _, destination, _ ->
            val isAuth = destination.id == R.id.navigation_login || 
                         destination.id == R.id.navigation_register ||
                         destination.id == R.id.navigation_enter_pin ||
                         destination.id == R.id.navigation_set_pin
            searchItem.isVisible = !isAuth
        }.also { navController.addOnDestinationChangedListener(it) }

        return true
    }
    
    /**
     * The query goes to HomeFragment only when it is the first child fragment of the nav host. Any
     * other fragment, or no fragment, ignores it.
     */
    private fun performSearch(query: String?) {
        // Get the currently active fragment
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val currentFragment = navHostFragment.childFragmentManager.fragments.firstOrNull()
        
        when (currentFragment) {
            is HomeFragment -> currentFragment.searchAudio(query)
        }
    }
    
    /**
     * Runs in lifecycleScope, so the check is cancelled when the activity is destroyed. No dialog
     * appears when there is no update, and any exception is printed and shown as a long toast with
     * its message.
     */
    private fun checkForUpdates() {
        lifecycleScope.launch {
            try {
                val updateInfo = appUpdater.checkForUpdates()
                if (updateInfo.hasUpdate) {
                    showUpdateDialog(updateInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@MainActivity, "Ошибка проверки обновлений: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * The message adds a "what's new" block only for a non-empty changelog. For example, version
     * 2.1 with an empty changelog gives a single line. A critical update gets only the download
     * button, with no "later" choice.
     */
    private fun showUpdateDialog(updateInfo: AppUpdater.UpdateInfo) {
        val message = if (updateInfo.changelog.isNotEmpty()) {
            "Доступна новая версия ${updateInfo.latestVersion}\n\nЧто нового:\n${updateInfo.changelog}"
        } else {
            "Доступна новая версия ${updateInfo.latestVersion}"
        }
        
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle("Доступно обновление")
            .setMessage(message)
            .setPositiveButton("Скачать") { _, _ ->
                downloadAndInstallUpdate(updateInfo)
            }
        
        if (!updateInfo.critical) {
            builder.setNegativeButton("Позже", null)
        }
        
        builder.show()
    }
    
    private fun downloadAndInstallUpdate(updateInfo: AppUpdater.UpdateInfo) {
        // Check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
                return
            }
        }
        
        // Not cancelable, so the user cannot dismiss it while the download runs.
        val progressDialog = MaterialAlertDialogBuilder(this)
            .setTitle("Загрузка обновления")
            .setMessage("Загрузка: 0%")
            .setCancelable(false)
            .create()
        progressDialog.show()
        
        lifecycleScope.launch {
            try {
                // The progress callback may run off the main thread, so the message is posted with
                // runOnUiThread. For example, a progress value of 42 shows "Загрузка: 42%".
                val apkFile = appUpdater.downloadUpdate(updateInfo) { progress ->
                    runOnUiThread {
                        progressDialog.setMessage("Загрузка: $progress%")
                    }
                }
                
                // Dismissed before the result is checked, so both the success path and the
                // null-file path close it. The catch branch dismisses it as well.
                progressDialog.dismiss()
                
                if (apkFile != null) {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(this@MainActivity, "${packageName}.provider", apkFile)
                        } else {
                            Uri.fromFile(apkFile)
                        }
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The read grant lets the installer open the content URI. NEW_TASK starts
                        // the installer in its own task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    startActivity(intent)
                } else {
                    Toast.makeText(this@MainActivity, "Ошибка при загрузке обновления", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog.dismiss()
                Toast.makeText(this@MainActivity, "Ошибка при загрузке обновления: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Unlike the startup check, this one shows a blocking wait dialog and also reports when no
     * update is needed, quoting latestVersion. The dialog is dismissed on both success and
     * failure.
     */
    private fun checkForUpdatesManually() {
        lifecycleScope.launch {
            val progressDialog = MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle("Проверка обновлений")
                .setMessage("Пожалуйста, подождите...")
                .setCancelable(false)
                .create()
            progressDialog.show()
            try {
                val updateInfo = appUpdater.checkForUpdates()
                progressDialog.dismiss()
                
                if (updateInfo.hasUpdate) {
                    showUpdateDialog(updateInfo)
                } else {
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle("Обновление не требуется")
                        .setMessage("У вас установлена последняя стабильная версия приложения (${updateInfo.latestVersion})")
                        .setPositiveButton("OK", null)
                        .show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog.dismiss()
                Toast.makeText(this@MainActivity, "Ошибка проверки обновлений: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    
    /**
     * Passes two callbacks to ActivationDialog.show: the first navigates to the profile screen and
     * the second to the home screen.
     */
    private fun showActivationDialog() {
        ActivationDialog.show(
            this,
            {
                val navController = findNavController(R.id.nav_host_fragment)
                navController.navigate(R.id.navigation_profile)
            },
            {
                val navController = findNavController(R.id.nav_host_fragment)
                navController.navigate(R.id.navigation_home)
            }
        )
    }
}
