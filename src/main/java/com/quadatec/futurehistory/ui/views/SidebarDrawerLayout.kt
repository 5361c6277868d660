/*
 * Builds the app's side navigation drawer: it finds the menu items inside the first header view of
 * the NavigationView and attaches click handlers that open screens, web pages, email, sharing,
 * rating, language changes and downloads. Nothing is wired until the host calls initialize(),
 * which binds the lateinit views first, then attaches the listeners, then fills in the version
 * label. Most item handlers act and then close the drawer; the two submenu toggles only expand or
 * collapse their section. The code casts the context to AppCompatActivity or TourToolbarActivity,
 * so the drawer must be inflated inside such an activity. BuildFlavor flags pick the targets for
 * the legal texts and feedback and decide which extra items are active.
 */
package com.quadatec.futurehistory.ui.views

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.ViewIds
import com.quadatec.futurehistory.barcodereader.BarcodeCaptureActivity
import com.quadatec.futurehistory.support.BuildFlavor
import com.quadatec.futurehistory.core.support.SupportActions
import com.quadatec.futurehistory.core.web.UrlResolver
import com.quadatec.futurehistory.ui.activities.IntroductionTutorialActivity
import com.quadatec.futurehistory.ui.activities.SettingsActivity
import com.quadatec.futurehistory.ui.activities.TourToolbarActivity
import com.quadatec.futurehistory.ui.activities.WebviewActivity
import com.google.android.material.navigation.NavigationView
import de.bjornson.custom.TypefaceTextView

class SidebarDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : DrawerLayout(context, attrs, defStyleAttr) {
    private 
    /**
     * Assigned in bindViews; every item lookup below goes through headerView, which is header 0 of
     * this NavigationView, not through the drawer itself.
     */
    lateinit var navigationView: NavigationView
    private 
    lateinit var headerView: View

    private 
    /**
     * Expanding section for the legal links; its toggle button's left icon shows whether the
     * section is open.
     */
    lateinit var legalTextsSubmenuContent: LinearLayout
    private 
    lateinit var legalTextsSubmenuToggleButton: TextView

    private 
    lateinit var languageSubmenuContent: LinearLayout
    private 
    lateinit var languageSubmenuToggleButton: TextView

    /**
     * Header taps counted by onHeaderTapped; a delayed task posted on the first tap sets it back
     * to 0.
     */
    private var tapCount = 0

    /**
     * Chooses among three sources, checked in this order: the main flavor joins the hosted base
     * URL with a path from a string resource, external-browser flavors treat the resource as a
     * full URL, and any other flavor shows bundled HTML titled with the menu label instead of the
     * passed title. openPrivacy and openTerms follow the same pattern.
     */
    private fun openImprint(title: String) {
        if (BuildFlavor.isMainFlavor) {
            openWebview(title, "https://www.app-site.example/" + context.getString(R.string.main_drawer_url_imprint))
        } else if (usesExternalBrowser()) {
            openWebview(title, context.getString(R.string.main_drawer_url_imprint))
        } else {
            context.startActivity(WebviewActivity.createHtmlIntent(
                    context.applicationContext,
                    context.getString(R.string.main_drawer_menu_imprint),
                    context.getString(R.string.imprint_html)))
        }
    }

    private fun openPrivacy(title: String) {
        if (BuildFlavor.isMainFlavor) {
            openWebview(title, "https://www.app-site.example/" + context.getString(R.string.main_drawer_url_privacy))
        } else if (usesExternalBrowser()) {
            openWebview(title, context.getString(R.string.main_drawer_url_privacy))
        } else {
            context.startActivity(WebviewActivity.createHtmlIntent(
                    context.applicationContext,
                    context.getString(R.string.main_drawer_menu_privacy),
                    context.getString(R.string.privacy_policy_html)))
        }
    }

    private fun openBarcodeScanner() {
        val intent = BarcodeCaptureActivity.createIntent(context)
        context.startActivity(intent)
    }

    /**
     * The transition override must follow startActivity so that it applies to this launch:
     * settings slides in from the right while the current screen stays put.
     */
    private fun openSettings() {
        context.startActivity(Intent(context, SettingsActivity::class.java))
        (context as AppCompatActivity).overridePendingTransition(R.animator.activity_slide_in_from_right, R.animator.activity_stay)
    }

    private fun openTerms(title: String) {
        if (BuildFlavor.isMainFlavor) {
            openWebview(title, "https://www.app-site.example/" + context.getString(R.string.main_drawer_url_terms))
        } else if (usesExternalBrowser()) {
            openWebview(title, context.getString(R.string.main_drawer_url_terms))
        } else {
            context.startActivity(WebviewActivity.createHtmlIntent(
                    context.applicationContext,
                    context.getString(R.string.main_drawer_menu_terms),
                    context.getString(R.string.terms_of_service_html)))
        }
    }

    // Three taps on the header within three seconds open the tours.
    private fun onHeaderTapped() {
        // The first tap starts a three-second window. Example: taps at 0 s, 1 s and 2 s give
        // counts 1, 2 and 3, so the tours open and the drawer closes. If the third tap comes at 4
        // s, the reset at 3 s has already run, so the count becomes 1 and a new window starts.
        if (++tapCount == 1) {
            Handler().postDelayed({ tapCount = 0 }, 3000)
        }
        if (tapCount == 3) {
            (context as TourToolbarActivity).openTours()
            hideDrawer()
        }
    }

    private fun openDownloads() {
        (context as TourToolbarActivity).openAllTours()
    }

    private fun rateApp() {
        SupportActions.rateApp(context as AppCompatActivity)
    }

    /**
     * Puts the build's version name into the formatted version_name string shown in the header.
     */
    private fun showVersionName() {
        val versionNameTextView = headerView.findViewById<TextView>(ViewIds.version_name)
        versionNameTextView.text = context.getString(R.string.version_name, com.quadatec.futurehistory.BuildConfig.VERSION_NAME)
    }

    private fun shareApp() {
        SupportActions.shareApp(context as AppCompatActivity)
    }

    private fun openIntroTutorial() {
        val intent = IntroductionTutorialActivity.createIntent(context, IntroductionTutorialActivity.ScenarioType.WITHOUT_DEEPLINK, false)
        context.startActivity(intent)
    }

    private fun openWebview(title: String, url: String) {
        context.startActivity(WebviewActivity.createUrlIntent(context, title, url))
    }

    /**
     * Any state other than VISIBLE counts as closed, so the first tap expands the section and the
     * icon changes to the remove sign; the next tap sets GONE and restores the add sign.
     */
    private fun toggleLanguageSubmenu() {
        if (languageSubmenuContent.visibility != View.VISIBLE) {
            languageSubmenuContent.visibility = View.VISIBLE
            languageSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remove_black_24dp, 0, 0, 0)
        } else {
            languageSubmenuContent.visibility = View.GONE
            languageSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_black_24dp, 0, 0, 0)
        }
    }

    private fun toggleLegalTextsSubmenu() {
        if (legalTextsSubmenuContent.visibility != View.VISIBLE) {
            legalTextsSubmenuContent.visibility = View.VISIBLE
            legalTextsSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remove_black_24dp, 0, 0, 0)
        } else {
            legalTextsSubmenuContent.visibility = View.GONE
            legalTextsSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_black_24dp, 0, 0, 0)
        }
    }

    private fun hideDrawer() {
        closeDrawer(GravityCompat.START)
    }

    /**
     * Only consulted after the main-flavor check fails, so the main flavor takes the hosted-URL
     * branch even if one of these flags is also set.
     */
    private fun usesExternalBrowser() = BuildFlavor.isContactFlavor || BuildFlavor.isExternalLegalFlavor

    private fun isLanguageSwitchEnabled() = "" == ""

    /**
     * Order matters: bindViews assigns the lateinit fields, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    fun initialize() {
        bindViews()
        setupNavigationItems()
        showVersionName()
    }

    /**
     * The click listener is attached first; when downloads are disabled the item is set to GONE,
     * so it can't be tapped.
     */
    private fun setupDownloadsItem() {
        val downloadMenuItem = headerView.findViewById<View>(R.id.nav_my_downloads)
        downloadMenuItem.setOnClickListener {
            openDownloads()
            hideDrawer()
        }
        if ((context.applicationContext as FutureHistoryApplication).isDownloadDisabled()) {
            downloadMenuItem.visibility = View.GONE
        }
    }

    /**
     * Marks the button selected when its code matches the saved language, ignoring case, so "de"
     * matches "DE". It only ever sets the flag to true and never clears it.
     */
    private fun setupLanguageOption(langButton: TextView, languageCode: String) {
        val activity = langButton.context as TourToolbarActivity
        if (languageCode.equals(activity.settings.language, ignoreCase = true)) {
            langButton.isSelected = true
        }

        langButton.setOnClickListener {
            setLanguage(languageCode)
            hideDrawer()
        }
    }

    private fun setLanguage(code: String) {
        (context as TourToolbarActivity).onLanguageSelected(code)
    }

    /**
     * Shows the language entry with four options and makes the entry itself toggle the options
     * submenu; if the switch is off, the entry is hidden.
     */
    private fun setupLanguageItems() {
        if (isLanguageSwitchEnabled()) {
            headerView.findViewById<TypefaceTextView>(ViewIds.nav_language).visibility = View.VISIBLE

            headerView.findViewById<TypefaceTextView>(ViewIds.nav_language).setOnClickListener { toggleLanguageSubmenu() }
            setupLanguageOption(headerView.findViewById(ViewIds.nav_language_de), "de")
            setupLanguageOption(headerView.findViewById(ViewIds.nav_language_en), "en")
            setupLanguageOption(headerView.findViewById(ViewIds.nav_language_fr), "fr")
            setupLanguageOption(headerView.findViewById(ViewIds.nav_language_it), "it")
        } else {
            headerView.findViewById<TypefaceTextView>(ViewIds.nav_language).visibility = View.GONE
        }
    }

    /**
     * The share and about labels are formatted with the app name. The about and legal handlers
     * pass the clicked view's current text as the page title, so the label the user sees becomes
     * the title of the web view.
     */
    private fun setupActionItems() {
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_submenu).setOnClickListener { toggleLegalTextsSubmenu() }

        headerView.findViewById<TypefaceTextView>(ViewIds.nav_feedback).setOnClickListener {
            sendFeedback()
            hideDrawer()
        }
        val shareView = headerView.findViewById<TypefaceTextView>(ViewIds.nav_share)
        shareView.text = resources.getString(R.string.main_drawer_menu_share, resources.getString(R.string.app_name))
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_share).setOnClickListener {
            shareApp()
            hideDrawer()
        }
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_rate).setOnClickListener {
            rateApp()
            hideDrawer()
        }
        val aboutView = headerView.findViewById<TypefaceTextView>(ViewIds.nav_about)
        aboutView.text = resources.getString(R.string.main_drawer_menu_about, resources.getString(R.string.app_name))
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_about).setOnClickListener {
            val title = (it as TextView).text.toString()
            openTeamPage(title)
            hideDrawer()
        }
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_imprint).setOnClickListener {
            val title = (it as TextView).text.toString()
            openImprint(title)
            hideDrawer()
        }
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_privacy).setOnClickListener {
            val title = (it as TextView).text.toString()
            openPrivacy(title)
            hideDrawer()
        }
        headerView.findViewById<TypefaceTextView>(ViewIds.nav_terms).setOnClickListener {
            val title = (it as TextView).text.toString()
            openTerms(title)
            hideDrawer()
        }
    }

    /**
     * Items are set up in a fixed order; each helper reads headerView, so it must run after
     * bindViews.
     */
    private fun setupNavigationItems() {

        headerView.findViewById<TypefaceTextView>(ViewIds.nav_intro_tutorial).setOnClickListener {
            openIntroTutorial()
            hideDrawer()
        }

        headerView.findViewById<TypefaceTextView>(ViewIds.nav_settings).setOnClickListener {
            openSettings()
            hideDrawer()
        }
        
        setupLanguageItems()
        setupActionItems()
        setupDownloadsItem()
        setupQrScannerItem()

        // The hidden three-tap shortcut is only attached for the header-shortcut flavor.
        if (BuildFlavor.isHeaderShortcutFlavor) {
            headerView.findViewById<ConstraintLayout>(ViewIds.nav_drawer_header_container)
                    .setOnClickListener { onHeaderTapped() }
        }
    }

    /**
     * When the scanner is not available, the item is hidden and gets no click listener.
     */
    private fun setupQrScannerItem() {
        val qrScannerMenuItem = headerView.findViewById<View>(R.id.nav_qr_code_scanner)
        val showScanner = BarcodeCaptureActivity.isAvailable(context)
        if (showScanner) {
            qrScannerMenuItem.setOnClickListener {
                openBarcodeScanner()
                hideDrawer()
            }
        } else {
            qrScannerMenuItem.visibility = View.GONE
        }
    }

    /**
     * Both submenu content containers and their toggle buttons are resolved inside the header
     * view, not inside the drawer.
     */
    private fun bindViews() {
        navigationView = findViewById(R.id.navigation_view)
        headerView = navigationView.getHeaderView(0)

        legalTextsSubmenuContent = headerView.findViewById(R.id.nav_submenu_content)
        legalTextsSubmenuToggleButton = headerView.findViewById(R.id.nav_submenu)

        languageSubmenuContent = headerView.findViewById(R.id.nav_language_content)
        languageSubmenuToggleButton = headerView.findViewById(R.id.nav_language)
    }

    /**
     * Uses the resolved website URL; if UrlResolver returns null, it falls back to a fixed team
     * page URL.
     */
    private fun openTeamPage(title: String) {
        val teamPageUrl = UrlResolver.resolve(context.getString(R.string.website))
        openWebview(title, teamPageUrl ?: "https://www.app-site.example/de/team")
    }

    /**
     * The info-page flavor shows bundled HTML instead of email and is checked before the contact
     * flavor. The contact flavor emails with the support address as the second argument, and other
     * flavors pass an empty value there. Every email uses the subject formatted with the app name.
     */
    private fun sendFeedback() {
        if (BuildFlavor.isInfoPageFlavor) {
            context.startActivity(WebviewActivity.createHtmlIntent(context.applicationContext,
                    context.getString(R.string.main_drawer_menu_feedback),
                    context.getString(R.string.info_html)))
        } else if (BuildFlavor.isContactFlavor) {
            val activity = context as AppCompatActivity
            SupportActions.sendEmail(activity,
                    activity.getString(R.string.email_address),
                    activity.getString(R.string.email_address_support),
                    activity.getString(R.string.email_info_subject, activity.getString(R.string.app_name)),
                    "Send email...")
        } else {
            val activity = context as AppCompatActivity
            SupportActions.sendEmail(activity,
                    activity.getString(R.string.email_address),
                    "",
                    activity.getString(R.string.email_info_subject, activity.getString(R.string.app_name)),
                    "Send email...")
        }
    }
}
