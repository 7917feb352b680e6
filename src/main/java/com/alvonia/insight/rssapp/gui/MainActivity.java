/*
 * Hosts the app's main screen: a navigation drawer whose buttons swap fragments into the content
 * frame, plus the first-run terms dialog and permission handling. Static drawer buttons go through
 * onClick and feed buttons built from resource arrays go through the feed listener. Options-menu
 * actions follow the same pattern: clear the back stack, replace the content frame, and record the
 * chosen button in mCurrentId. Fragments are created lazily and cached, in fields or in a map
 * keyed by feed URL, so reopening a screen reuses its instance. While a test runs,
 * setDrawerEnabled(false) locks the drawer and makes Back and menu items inert. On each resume the
 * activity rechecks usage-stats access and may jump to a screen named by an intent extra.
 */
package com.alvonia.insight.rssapp.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.OnBackStackChangedListener;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.enums.ThreeState;
import com.alvonia.insight.performancelibrary.data.Types;
import com.alvonia.insight.performancelibrary.interfaces.OnDetailViewListener;
import com.alvonia.insight.performancelibrary.interfaces.OnInfoIconClickedListener;
import com.alvonia.insight.rssapp.AppConstants;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.gui.fragments.HistoryFragment;
import com.alvonia.insight.rssapp.gui.fragments.ImprintFragment;
import com.alvonia.insight.rssapp.gui.fragments.LegalNotesFragment;
import com.alvonia.insight.rssapp.gui.fragments.PerformanceContainerFragment;
import com.alvonia.insight.rssapp.gui.fragments.PerformanceHistoryFragment;
import com.alvonia.insight.rssapp.gui.fragments.PrivacyPolicyFragment;
import com.alvonia.insight.rssapp.gui.fragments.RssListFragment;
import com.alvonia.insight.rssapp.gui.fragments.SettingsFragment;
import com.alvonia.insight.rssapp.gui.fragments.SpeedtestFragment;
import com.alvonia.insight.rssapp.gui.fragments.TermsFragment;
import com.alvonia.insight.rssapp.util.NotificationUtils;
import com.alvonia.insight.rssapp.util.PermissionUtils;
import com.alvonia.insight.rssapp.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for the static drawer buttons (onClick below) and answers the two
 * performance-library callback interfaces through onDetailViewOpened/Closed and onInfoIconClicked.
 */
public class MainActivity extends AppCompatActivity implements AppConstants, OnClickListener, OnDetailViewListener,
        OnInfoIconClickedListener {
    /**
     * The indicator is switched between the drawer icon and the up arrow by
     * syncActionBarArrowState, and onOptionsItemSelected hands it the home item only while the
     * indicator is on.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    //nav drawer title
    private String mFragmentTitle;
    /**
     * Root drawer layout, opened, closed and locked by Back handling, button clicks and
     * setDrawerEnabled.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer panel view; the open/close checks and calls are made against this view rather
     * than a gravity.
     */
    private ScrollView navigation_drawer;
    /**
     * Id of the navigation button whose screen is in the content frame. Clicks on this id are
     * ignored, and menu actions compare against the static button ids, so every path that shows a
     * screen also updates it; setCurrentId lets other code set it too.
     */
    private int mCurrentId;
    //true if test is running
    private boolean mIsRunning = false;
    //back button and actionbar back arrow no pressed -> show warning
    private boolean mShowedCloseWarning;
    //speedtest fragment
    private SpeedtestFragment mSpeedtestFragment;
    //performance fragment
    private PerformanceContainerFragment mPerformanceFragment;
    /**
     * Cached performance history screen, created on first selection from either the drawer or the
     * options menu.
     */
    private PerformanceHistoryFragment mPerformanceHistoryFragment;
    //history fragment
    private HistoryFragment mHistoryFragment;
    //settings fragment
    private SettingsFragment mSettingsFragment;
    //terms fragment
    private TermsFragment mTermsFragment;
    //privacy fragment
    private PrivacyPolicyFragment mPrivacyFragment;
    //legal notes fragment
    private LegalNotesFragment mLegalNotesFragment;
    //imprint fragment
    private ImprintFragment mImprintFragment;
    /**
     * Obtained in onCreate after setupDrawer, so the back-stack listener registered there can rely
     * on mDrawerToggle already existing.
     */
    private FragmentManager mFragmentManager;
    //hashmap list fragments, every feed has own fragment
    private HashMap<String, RssListFragment> mHashMapRssFragments;
    //generate id
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    // RSS Click Listener
    private OnClickListener mRssButtonClickListener = new OnClickListener() {
        // Feed buttons carry their feed URL as tag. The fragment for a URL is built once with a
        // "url" argument and cached in mHashMapRssFragments, so switching back to a feed reuses
        // the same fragment instance.
        public void onClick(final View pNavigationButton) {
            // don't react on clicks for currently selected button
            if (pNavigationButton.getId() == mCurrentId || mFragmentManager.executePendingTransactions()) {
                mDrawerLayout.closeDrawers();
                return;
            }
            // tag of the button -> holds feed link
            String feedUrl = (String) pNavigationButton.getTag();

            // A button with no tag or an empty one does nothing, and the drawer stays open.
            if (feedUrl != null && feedUrl.length() != 0) {
                // The first feed's fragment is already in the map from setupNavButtons, so
                // clicking it reuses that instance.
                RssListFragment fragment = mHashMapRssFragments.get(feedUrl);
                if (fragment == null) {
                    Bundle arguments = new Bundle();
                    arguments.putString("url", feedUrl);
                    fragment = new RssListFragment();
                    fragment.setArguments(arguments);
                    mHashMapRssFragments.put(feedUrl, fragment);
                }
                // Clears the back stack, shows the feed fragment and records this generated button
                // id as current.
                performFragmentTransaction(fragment, pNavigationButton.getId());
            }
        }
    };

    /*
     * Main activity creation
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the fragment manager does not restore
        // fragments from an earlier instance; the screen is rebuilt by the code below.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // Title shown in the action bar by the drawer toggle whenever the drawer opens.
        mFragmentTitle = getString(R.string.app_name);
        setTitle(mFragmentTitle);
        // Must exist before setupNavButtons runs, because that method puts the first feed's
        // fragment into it.
        mHashMapRssFragments = new HashMap<>();
        // reference main drawer from the main layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setFocusableInTouchMode(false);
        // Shadow is drawn along the start edge, where the drawer slides in.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // reference navigation drawer from main layout
        navigation_drawer = (ScrollView) findViewById(R.id.navigation_drawer);
        // set fonts and icons
        TextView textViewHeaderRss = (TextView) findViewById(R.id.menu_rss);
        textViewHeaderRss.setTypeface(TYPEFACE.RobotoLight(this));
        TextView textViewHeaderTest = (TextView) findViewById(R.id.menu_speedtest);
        textViewHeaderTest.setTypeface(TYPEFACE.RobotoLight(this));
        TextView textViewHeaderAbout = (TextView) findViewById(R.id.menu_about);
        textViewHeaderAbout.setTypeface(TYPEFACE.RobotoLight(this));
        // Replaces the plain title display with the actionbar_header layout.
        getSupportActionBar().setCustomView(R.layout.actionbar_header);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // setup the drawer
        setupDrawer();
        mFragmentManager = getSupportFragmentManager();
        // Each back-stack change re-evaluates whether the toggle shows the drawer icon (empty
        // stack) or the up arrow.
        mFragmentManager.addOnBackStackChangedListener(new OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                syncActionBarArrowState();
            }
        });
        // setup navbar buttons - init with first
        setupNavButtons();
        // setupNavButtons puts only the first feed into the map, so this single entry is that
        // feed; with no feeds configured the content frame starts empty.
        if (mHashMapRssFragments.size() > 0) {
            final RssListFragment fragment = mHashMapRssFragments.entrySet().iterator().next().getValue();
            mFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        // Shows the home affordance that both the drawer toggle and the up handling in
        // onOptionsItemSelected rely on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Creates the rss/imprint folders and copies the bundled imprint files if they are not
        // there yet.
        prepareAppStart();

        DatabaseHelper helper = new DatabaseHelper(this);
        helper.inheritAndDeleteOldDatabase();

        // Until the privacy acknowledgement is stored, every start shows the blocking terms dialog
        // and the permission check waits for acceptance; after that, startup checks permissions
        // without requesting them (false).
        AppSettings settings = new AppSettings(this);
        if (!settings.getAckPrivacy()) {
            showTerms();
        } else {
            checkPermissionsGranted(false);
        }
    }

    /**
     * Uploads files directly if the device is in power saving mode
     */
    private void uploadIfPowerSavingMode() {
        // Only an explicit Enabled state triggers the upload; any other state of the three-state
        // value does nothing here.
        if (DeviceController.getDeviceInfo(this).PowerSaveMode == ThreeState.Enabled) {
            InsightCore.getUploadManager().uploadFiles(false);
        }
    }

    /**
     * Syncs the actionbar arrow state to the fragment manager back-stack entry count
     */
    private void syncActionBarArrowState() {
        // With an empty back stack the toggle shows the drawer icon; once showOnBackStack has
        // pushed an entry it shows the up arrow, and the home item then pops the stack in
        // onOptionsItemSelected.
        int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
    }

    /*
     * Adds icons to menu and setClickListener
     */
    private void setupNavButtons() {
        // Speedtest
        setupButton(R.id.buttonMenuSpeedtest, R.drawable.navigation_menu_networktest_speedtester);
        // Performance
        setupButton(R.id.buttonMenuPerformance, R.drawable.navigation_menu_networktest_performance);
        // History
        setupButton(R.id.buttonMenuHistory, R.drawable.navigation_menu_networktest_history);
        // Settings
        setupButton(R.id.buttonMenuSettings, R.drawable.navigation_menu_networktest_settings);
        // Privacy Policy
        setupButton(R.id.buttonMenuPrivacy, R.drawable.navigation_menu_about_privacy_policy);
        // Terms and Conditions
        setupButton(R.id.buttonMenuTerms, R.drawable.navigation_menu_about_terms_and_conditions);
        // Legal
        setupButton(R.id.buttonMenuLegal, R.drawable.navigation_menu_about_legal);
        // Imprint
        setupButton(R.id.buttonMenuImprint, R.drawable.navigation_menu_about_imprint);

        // The performance history button reuses the history icon.
        setupButton(R.id.buttonMenuPerformanceHistory, R.drawable.navigation_menu_networktest_history);
        // load feeds from resource
        TypedArray rssFeedNames = getResources().obtainTypedArray(R.array.rss_feed_names);
        // The three arrays are read by the same index, so they need equal lengths and matching
        // order; entry i of names, URLs and icons forms one feed button.
        TypedArray rssFeedURLs = getResources().obtainTypedArray(R.array.rss_feed_urls);
        TypedArray rssFeedIcons = getResources().obtainTypedArray(R.array.rss_feed_icons);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutRssFeeds);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // get color from resources
        int color = getResources().getColor(R.color.navigation_drawer_icons);
        Drawable drawable;
        for (int i = 0; i < rssFeedNames.length(); i++) {
            // Inflated with a null root, so the template root's layout_ attributes are not
            // applied; addView below attaches it with the layout's default parameters.
            Button button = (Button) inflater.inflate(R.layout.navigation_button_template, null);
            button.setText(rssFeedNames.getText(i));
            button.setTypeface(TYPEFACE.RobotoLight(this));
            // This URL tag is what mRssButtonClickListener reads to find or build the feed
            // fragment.
            button.setTag(rssFeedURLs.getString(i));
            // create a new id
            button.setId(generateViewId());
            drawable = rssFeedIcons.getDrawable(i);
            // Tinted with the same colour and SRC_IN mode as the static buttons, so every drawer
            // icon keeps its shape and takes one colour.
            drawable.setColorFilter(color, Mode.SRC_IN);
            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            button.setOnClickListener(mRssButtonClickListener);
            layout.addView(button);
            // A divider line is inflated straight into the layout after each feed button,
            // including the last.
            inflater.inflate(R.layout.navigation_drawer_stripline, layout);
            // select first items
            if (i == 0) {
                // Only the first feed gets a fragment up front and becomes the selected id, which
                // onCreate then shows; the other feeds get theirs on first click.
                String feedUrl = rssFeedURLs.getString(i);
                Bundle arguments = new Bundle();
                arguments.putString("url", feedUrl);
                RssListFragment fragment = new RssListFragment();
                fragment.setArguments(arguments);
                mHashMapRssFragments.put(feedUrl, fragment);
                mCurrentId = button.getId();
            }
        }
        // clean up
        rssFeedNames.recycle();
        rssFeedURLs.recycle();
        rssFeedIcons.recycle();
    }

    /*
     * Creates a button to switch between fragments in the navigation bar
     * Sets icon and click listener
     */
    private void setupButton(int id, int iconResource) {
        // The buttons already exist in activity_main; this only tints the icon and sets the font
        // and listener, so their clicks reach this activity's onClick.
        Button button;
        Drawable drawable;
        int color;
        // get color from resources
        color = getResources().getColor(R.color.navigation_drawer_icons);
        drawable = ContextCompat.getDrawable(this, iconResource);
        drawable.setColorFilter(color, Mode.SRC_IN);
        button = (Button) findViewById(id);
        button.setOnClickListener(this);
        button.setTypeface(TYPEFACE.RobotoLight(this));
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    // sets up the drawer toggle, which updates the title when the drawer opens or closes
    private void setupDrawer() {
        // Opening the drawer shows mFragmentTitle and resets mShowedCloseWarning, so the
        // Back-press close warning is given again each time the drawer opens; closing restores the
        // app name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(final View pDrawerView) {
                super.onDrawerOpened(pDrawerView);
                getSupportActionBar().setTitle(mFragmentTitle);
                mShowedCloseWarning = false;
                // Rebuilds the options menu through onCreateOptionsMenu after each drawer state
                // change.
                invalidateOptionsMenu();
            }
            public void onDrawerClosed(final View pDrawerView) {
                super.onDrawerClosed(pDrawerView);
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        // Starts with the drawer icon; syncActionBarArrowState later switches it according to
        // back-stack depth.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Closes the drawer if possible
     */
    public void closeDrawer() {
        // Checked first so the call does nothing when the drawer is already closed.
        if (mDrawerLayout.isDrawerOpen(navigation_drawer)) {
            mDrawerLayout.closeDrawer(navigation_drawer);
        }
    }

    // back button is disabled while a test is running
    // if menu is closed, back button opens drawer
    // if menu is open, back button first shows a close warning, then closes the app
    // if back stack entry count > 0 back button goes back to previous fragment
    @Override
    public void onBackPressed() {
        // mIsRunning is set by setDrawerEnabled(false) while a test runs.
        if (mIsRunning) { // no back button when test is running
            return;
        }
        // With an empty back stack, Back never leaves directly. With the drawer closed, press 1
        // opens it (and onDrawerOpened clears the warning flag), press 2 shows the toast and sets
        // the flag, and press 3 goes to the default handling.
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            if (!mDrawerLayout.isDrawerOpen(navigation_drawer)) {
                mDrawerLayout.openDrawer(navigation_drawer);
            } else {
                if (!mShowedCloseWarning) {
                    Toast.makeText(this, getString(R.string.menu_warning_close), Toast.LENGTH_SHORT).show();
                    mShowedCloseWarning = true;
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            // Entries pushed by showOnBackStack are popped by the default handling, which plays
            // their reverse animations.
            super.onBackPressed();
        }
    }

    /**
     * Shows the terms dialog
     */
    private void showTerms() {
        // The acceptance dialog cannot be dismissed by Back or an outside touch; it closes only
        // through accept, which needs both boxes ticked, or cancel, which finishes the activity.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_custom_term_conditions, null);
        // first textView -> terms&condition
        final String terms = getString(R.string.menu_terms);
        // The message must contain the terms link text, since the span bounds come from indexOf,
        // which finds only the first occurrence.
        final String messageTerms = getString(R.string.dialog_term_term_usage_text);
        final SpannableString spannableStringTerms = new SpannableString(messageTerms);
        // Tapping the linked words opens a separate dialog showing the HTML terms text rendered by
        // Html.fromHtml.
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                AlertDialog.Builder builder = new Builder(MainActivity.this);
                builder.setTitle(terms)
                        .setMessage(Html.fromHtml(getString(R.string.terms_of_use)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        };
        // The span covers the first occurrence of terms: for message "Accept the Terms now" and
        // terms "Terms", indexOf gives 11, so the span runs from 11 to 16.
        spannableStringTerms.setSpan(clickableSpanTerms, messageTerms.indexOf(terms), messageTerms.indexOf(terms)
                + terms.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView textViewTerms = (TextView) view.findViewById(R.id.dialogTermMsg);
        textViewTerms.setText(spannableStringTerms);
        // LinkMovementMethod is needed for taps to reach the ClickableSpan; the transparent
        // highlight hides the selection tint on tap.
        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
        textViewTerms.setHighlightColor(Color.TRANSPARENT);
        textViewTerms.setTypeface(TYPEFACE.RobotoBold(this));
        // second textView -> privacy policy
        final String privacy = getString(R.string.menu_privacy);
        final String messageUsage = getString(R.string.dialog_term_main_msg);
        final SpannableString spannableStringUsage = new SpannableString(messageUsage);
        ClickableSpan clickableSpanUsage = new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                AlertDialog.Builder builder = new Builder(MainActivity.this);
                builder.setTitle(privacy)
                        .setMessage(Html.fromHtml(getString(R.string.privacy_policy)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        };
        // Same bounds rule as above: the usage message must contain the privacy link text.
        spannableStringUsage.setSpan(clickableSpanUsage, messageUsage.indexOf(privacy), messageUsage.indexOf(privacy) + privacy.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView textViewUsage = (TextView) view.findViewById(R.id.dialogTermUseMsg);
        textViewUsage.setText(spannableStringUsage);
        textViewUsage.setMovementMethod(LinkMovementMethod.getInstance());
        textViewUsage.setHighlightColor(Color.TRANSPARENT);
        textViewUsage.setTypeface(TYPEFACE.RobotoLight(this));
        // main message
        TextView textViewMessage = (TextView) view.findViewById(R.id.dialogPrivacyMsg);
        textViewMessage.setTypeface(TYPEFACE.RobotoBold(this));
        // title
        TextView textViewTitle = (TextView) view.findViewById(R.id.dialogTermTitle);
        textViewTitle.setTypeface(TYPEFACE.RobotoBold(this));
        final CheckBox cbTerms = (CheckBox) view.findViewById(R.id.dialogTermsCheck);
        final CheckBox cbPrivacy = (CheckBox) view.findViewById(R.id.dialogPrivacyCheck);
        final Button acceptBtn = (Button) view.findViewById(R.id.buttonAccept);
        // setCancelable(false) is what blocks Back and outside taps for this dialog.
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        // Both listeners apply one rule: accept is enabled only while both boxes are checked, with
        // its text colour switched to match. Each listener reads the other box, since it is told
        // only its own change.
        cbTerms.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked && cbPrivacy.isChecked()) {
                    acceptBtn.setEnabled(true);
                    acceptBtn.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dialog_button_right_text_not_pressed, null));
                } else {
                    acceptBtn.setEnabled(false);
                    acceptBtn.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dialog_button_disabled_text, null));
                }
            }
        });
        cbPrivacy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked && cbTerms.isChecked()) {
                    acceptBtn.setEnabled(true);
                    acceptBtn.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dialog_button_right_text_not_pressed, null));
                } else {
                    acceptBtn.setEnabled(false);
                    acceptBtn.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dialog_button_disabled_text, null));
                }
            }
        });
        acceptBtn.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // Stores acceptance of terms and privacy and turns on passive monitoring and the
                // background test service before the permission check. The stored privacy flag
                // makes onCreate skip this dialog on later starts, and the check passes true so
                // permissions are requested right away.
                alertDialogBuilder.cancel();
                AppSettings appSettings = new AppSettings(MainActivity.this);
                appSettings.setPassiveMonitoringEnabled(true);
                appSettings.setAckTerms(true);
                appSettings.setAckPrivacy(true);
                InsightCore.setBackgroundTestServiceEnabled(true);
                // check required permissions
                checkPermissionsGranted(true);
            }
        });
        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Declining stores nothing, so the dialog returns on the next start.
                alertDialogBuilder.cancel();
                finish();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Checks if all permissions are granted and if not starts the check and request process
     *
     * @param requestPermission true to request permissions
     */
    private void checkPermissionsGranted(boolean requestPermission) {
        // When everything is granted, the only follow-up is the power-save upload; otherwise
        // PermissionUtils takes over, with requestPermission telling it whether to request the
        // permissions.
        if (PermissionUtils.allPermissionsGranted(this)) {
            uploadIfPowerSavingMode();
        } else {
            PermissionUtils.checkAndRequestPermissions(this, requestPermission);
        }
    }

    /**
     * Called when the user allows/denies test permissions
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so, for example, two denials give a
        // sum of -2.
        int sum = 0;
        // all grantResults will be 0 if all permissions are granted
        boolean addPermissionsIntent = false;
        for (int i = 0; i < grantResults.length; i++) {
            // background location is not taken into account
            if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                continue;
            }
            sum += grantResults[i];
            // shouldShowRequestPermissionRationale is false after a denial typically when the user
            // chose not to be asked again; such a denial sets addPermissionsIntent, which is
            // passed on to the explanation dialog.
            if ((grantResults[i] == PackageManager.PERMISSION_DENIED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                addPermissionsIntent = true;
            }
        }
        // An empty result array, as Android delivers for an interrupted request, also leaves sum
        // at 0 and takes this branch.
        if (sum == 0) {
            uploadIfPowerSavingMode();
        } else {
            PermissionUtils.permissionExplanationDialog(this, addPermissionsIntent);
        }
    }

    // menu item selected event
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While a test runs, every menu item, including home, is consumed without effect.
        if (mIsRunning) { // do not react on touches
            return true;
        }
        // handle drawer toggle selection and close drawer
        if ((item.getItemId() == android.R.id.home) && mDrawerLayout.isDrawerOpen(navigation_drawer)) {
            mDrawerLayout.closeDrawers();
            return true;
        }
        // show / hide navigation drawer
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // handle back button click
        if ((item.getItemId() == android.R.id.home) && getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        // handle menu selectionn
        switch (item.getItemId()) {
            // Handle performance selection
            case R.id.action_performance:
                // Menu actions share mCurrentId with the drawer buttons, so choosing a screen that
                // is already selected does nothing but still consumes the item.
                if (mCurrentId != R.id.buttonMenuPerformance) {
                    if (mPerformanceFragment == null) {
                        mPerformanceFragment = new PerformanceContainerFragment();
                    }
                    // if backstack > 0, pop all (till bottom of the history)
                    mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // add performance fragment
                    mFragmentManager.beginTransaction().replace(R.id.content_frame, mPerformanceFragment).commit();
                    mCurrentId = R.id.buttonMenuPerformance;
                    closeDrawer();
                }
                return true;
            // Handle performance history selection
            case R.id.action_performance_history:
                if (mCurrentId != R.id.buttonMenuPerformanceHistory) {
                    if (mPerformanceHistoryFragment == null) {
                        mPerformanceHistoryFragment = new PerformanceHistoryFragment();
                    }
                    // if backstack > 0, pop all (till bottom of the history)
                    mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // add perfromance history fragment
                    mFragmentManager.beginTransaction().replace(R.id.content_frame, mPerformanceHistoryFragment).commit();
                    mCurrentId = R.id.buttonMenuPerformanceHistory;
                    closeDrawer();
                }
                return true;
            // Handle speedtest selection
            case R.id.action_speedtest:
                if (mCurrentId != R.id.buttonMenuSpeedtest) {
                    if (mSpeedtestFragment == null) {
                        mSpeedtestFragment = new SpeedtestFragment();
                    }
                    // if backstack > 0, pop all (till bottom of the history)
                    mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // add speedtest fragment
                    mFragmentManager.beginTransaction().replace(R.id.content_frame, mSpeedtestFragment).commit();
                    mCurrentId = R.id.buttonMenuSpeedtest;
                    closeDrawer();
                }
                return true;
        }
        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /*
     * Generates a value suitable for use in View.setId when using older api
     */
    private static int generateViewId() {
        // Lock-free loop: if another thread changed the counter between get and compareAndSet, the
        // exchange fails and the loop retries with the fresh value. Each call returns the current
        // value and advances the counter; after 0x00FFFFFF is handed out, the next stored value is
        // 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /*
     * Performs a fragment transaction and selects a new navigation bar button by ID
     */
    private void performFragmentTransaction(final Fragment pFragment, final int pButtonId) {
        // A null fragment is ignored, leaving mCurrentId and the drawer unchanged.
        if (pFragment != null) {
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                // An inclusive pop with a null name clears every back-stack entry, so the new
                // screen replaces anything showOnBackStack had pushed and Back no longer returns
                // to it.
                mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // add fragment to main fragment container
            mFragmentManager.beginTransaction().replace(R.id.content_frame, pFragment).commitAllowingStateLoss();
            mCurrentId = pButtonId;
            if (mDrawerLayout.isDrawerOpen(navigation_drawer)) {
                mDrawerLayout.closeDrawers();
            }
        }
    }

    // Navigation button onCLick events
    @Override
    public void onClick(final View v) {
        // don't react on clicks for currently selected button
        if (v.getId() == mCurrentId || mFragmentManager.executePendingTransactions()) {
            mDrawerLayout.closeDrawers();
            return;
        }
        // Any view id without a case leaves fragment null, so nothing happens apart from the
        // checks above.
        Fragment fragment = null;
        switch (v.getId()) {
            // History clicked
            case R.id.buttonMenuHistory:
                // Shared with callHistoryFragment, which shows the same instance.
                if (mHistoryFragment == null) {
                    mHistoryFragment = new HistoryFragment();
                }
                fragment = mHistoryFragment;
                break;
            // Imprint clicked
            case R.id.buttonMenuImprint:
                if (mImprintFragment == null) {
                    mImprintFragment = new ImprintFragment();
                }
                fragment = mImprintFragment;
                break;
            // Legal clicked
            case R.id.buttonMenuLegal:
                if (mLegalNotesFragment == null) {
                    mLegalNotesFragment = new LegalNotesFragment();
                }
                fragment = mLegalNotesFragment;
                break;
            // Performance clicked
            case R.id.buttonMenuPerformance:
                if (mPerformanceFragment == null) {
                    mPerformanceFragment = new PerformanceContainerFragment();
                }
                fragment = mPerformanceFragment;
                break;
            case R.id.buttonMenuPerformanceHistory:
                if (mPerformanceHistoryFragment == null) {
                    mPerformanceHistoryFragment = new PerformanceHistoryFragment();
                }
                fragment = mPerformanceHistoryFragment;
                break;
            // Privacy clicked
            case R.id.buttonMenuPrivacy:
                if (mPrivacyFragment == null) {
                    mPrivacyFragment = new PrivacyPolicyFragment();
                }
                fragment = mPrivacyFragment;
                break;
            // Settings clicked
            case R.id.buttonMenuSettings:
                if (mSettingsFragment == null) {
                    mSettingsFragment = new SettingsFragment();
                }
                fragment = mSettingsFragment;
                break;
            // Speedtest clicked
            case R.id.buttonMenuSpeedtest:
                if (mSpeedtestFragment == null) {
                    mSpeedtestFragment = new SpeedtestFragment();
                }
                fragment = mSpeedtestFragment;
                break;
            // Terms clicked
            case R.id.buttonMenuTerms:
                if (mTermsFragment == null) {
                    mTermsFragment = new TermsFragment();
                }
                fragment = mTermsFragment;
                break;
            // default case - nothing added
            default:
                break;
        }
        if (fragment != null) {
            // performFragmentTransaction clears the back stack, replaces the content and stores
            // the clicked id as current.
            performFragmentTransaction(fragment, v.getId());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sync the toggle state after on restore instance state has occurred
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Items from R.menu.main are handled in onOptionsItemSelected; invalidateOptionsMenu in
        // the drawer callbacks rebuilds this menu.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the test history fragment in the main window
     */
    public void callHistoryFragment() {
        // Uses the same cached history fragment as the drawer button. When it is already added
        // nothing is replaced and mCurrentId stays as is, but the drawer still closes.
        if (mHistoryFragment == null) {
            mHistoryFragment = new HistoryFragment();
        }
        if (!mHistoryFragment.isAdded()) {
            // if backstack > 0, pop all (till bottom of the history)
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // add fragment to main fragment container
            mFragmentManager.beginTransaction().replace(R.id.content_frame, mHistoryFragment).commit();
            // Marks the history button as current, so a following tap on it only closes the
            // drawer.
            mCurrentId = R.id.buttonMenuHistory;
        }
        closeDrawer();
    }

    /**
     * Shows a fragment in place of the current screen, sliding in from the right, with Back
     * returning to that screen
     *
     * @param fragment the fragment to show
     */
    public void showOnBackStack(final Fragment fragment) {
        // Unlike the drawer paths, this adds an unnamed back-stack entry, which turns the toggle
        // into an up arrow through the back-stack listener. Back or home then pops it with the
        // enter_from_left/exit_to_right pair, and any later drawer selection clears such entries.
        mFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Creates the rss and imprint folders and copies the initial imprint files
     */
    private void prepareAppStart() {
        // Folders live under the app's internal files directory.
        String path = getFilesDir().getAbsolutePath() + File.separator + "rss";
        File rssFolder = new File(path);
        if (!rssFolder.exists() || !rssFolder.isDirectory()) {
            rssFolder.mkdirs();
        }
        path = getFilesDir().getAbsolutePath() + File.separator + "rss" + File.separator + "imprint";
        File imprintFolder = new File(path);
        if (!imprintFolder.exists() || !imprintFolder.isDirectory()) {
            imprintFolder.mkdirs();
        }
        // copy initial imprint.xml from the assets to the imprint folder
        String filePath = getFilesDir() + File.separator + "rss" + File.separator + "imprint"
                + File.separator + "initial_offline_imprint.xml";
        File file = new File(filePath);
        // Each file is copied only when absent, so an existing file at that path is never
        // overwritten at startup; a failed copy is logged and does not stop the other copy or
        // startup.
        if (!file.exists()) {
            try {
                storeAssetsFileInternal("initial_offline_imprint.xml", filePath);
            } catch (Exception e) {
                Log.e(TAG, "[Launcher] prepareAppStart(): " + e.getMessage());
            }
        }
        // copy initial imprint.mht from the assets to the imprint folder
        filePath = getFilesDir() + File.separator + "rss" + File.separator + "imprint" + File.separator
                + "initial_offline_imprint.mht";
        file = new File(filePath);
        if (!file.exists()) {
            try {
                storeAssetsFileInternal("initial_offline_imprint.mht", filePath);
            } catch (Exception e) {
                Log.e(TAG, "[Launcher] prepareAppStart(): " + e.getMessage());
            }
        }
    }

    /**
     * Writes an asset file to internal memory
     *
     * @param filename    name of the file to copy
     * @param destination target file
     * @throws IOException
     */
    private void storeAssetsFileInternal(final String filename, final String destination) throws IOException {
        int count;
        byte[] buffer;
        InputStream inputStream;
        OutputStream output;
        // Copies in 1024-byte chunks until read reports end of stream with -1; output is flushed
        // and closed before the input is closed.
        inputStream = getAssets().open(filename);
        output = new FileOutputStream(destination);
        buffer = new byte[1024];
        while ((count = inputStream.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
        output.flush();
        output.close();
        inputStream.close();
    }

    /**
     * Sets the current navigation list id
     *
     * @param nCurrentId navigation drawer id
     */
    public void setCurrentId(final int nCurrentId) {
        // Lets other code mark a navigation id as current, so a later click on that button is
        // ignored and menu actions compare against it.
        mCurrentId = nCurrentId;
    }

    /**
     * Sets the main drawer locked/unlocked
     *
     * @param enabled enable
     */
    public void setDrawerEnabled(final boolean enabled) {
        // The drawer lock and mIsRunning change together: when disabled, the drawer stays locked
        // closed, and onBackPressed and onOptionsItemSelected ignore input until it is enabled
        // again.
        if (enabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mIsRunning = false;
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mIsRunning = true;
        }
    }

    @Override
    public void onDetailViewOpened(Types pDetailViewType) {
        // Forwarded only when the performance container has been created by this activity;
        // otherwise the event is dropped.
        if (mPerformanceFragment != null) {
            mPerformanceFragment.detailViewOpened();
        }
    }

    @Override
    public void onDetailViewClosed(Types pDetailViewType) {
        // Same forwarding for a detail view closing.
        if (mPerformanceFragment != null) {
            mPerformanceFragment.detailViewClosed();
        }
    }

    @Override
    public void onInfoIconClicked(Types detailViewType, String title, String text) {
        // Each handled tile type maps to a fixed header and body string resource; a type without a
        // case shows no dialog.
        switch (detailViewType) {
            case DATAAVAILABILITY:
                showExplanationDialog(R.string.tile_availability_header, R.string.tile_availability);
                break;
            case DROPPEDCALLS:
                showExplanationDialog(R.string.tile_drop_header, R.string.tile_drop);
                break;
            case RATSHARE:
                showExplanationDialog(R.string.tile_radio_header, R.string.tile_radio);
                break;
            case DATASPEED:
                showExplanationDialog(R.string.tile_data_header, R.string.tile_data);
                break;
            case SIGNALSTRENGTHSHARE:
                showExplanationDialog(R.string.tile_signal_strengths_header, R.string.tile_signals);
                break;
            case APPUSAGE:
                // The {SWITCH} marker in the app-usage text is replaced through StringUtils by the
                // tinted switch icon, so this case uses the CharSequence overload instead of
                // resource ids.
                String header = getString(R.string.tile_appusage_header);
                String body = getString(R.string.tile_appusage);
                Drawable drawable = getResources().getDrawable(R.drawable.ic_tile_switch);
                drawable.setColorFilter(getResources().getColor(R.color.tile_info_icon), Mode.SRC_IN);
                showExplanationDialog(header, StringUtils.replaceSequenceWithDrawable(body, "{SWITCH}", drawable));
                break;
        }
    }

    /**
     * Shows a information dialog to the user
     *
     * @param headerResource text resource for header text
     * @param contentResource text resource for content text
     */
    private void showExplanationDialog(final int headerResource, final int contentResource) {
        // Resolves both resource ids to strings and delegates to the CharSequence overload.
        showExplanationDialog(getString(headerResource), getString(contentResource));
    }

    /**
     * Shows a information dialog to the user
     *
     * @param header  the header text
     * @param content the content text
     */
    private void showExplanationDialog(final CharSequence header, final CharSequence content) {
        final Dialog dialog = new Dialog(this);
        // Window features must be requested before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message_single);
        TextView textViewHeader = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewHeader.setText(header);
        TextView textViewMessage = (TextView) dialog.findViewById(R.id.textViewContent);
        textViewMessage.setText(content);
        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling dismisses the dialog; nothing else depends on the result.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Checks if app-usage information is available
     */
    private void checkAppUsageStatsPermission() {
        // disable app usage statistics if the usage stats access is not allowed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The usage-stats app op exists only from Lollipop on; older devices skip this check.
            AppOpsManager appOps = (AppOpsManager) this.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode =
                    appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getApplicationContext().getPackageName());
            AppSettings appSettings = new AppSettings(this);
            // Only turns the setting off: any mode other than MODE_ALLOWED, including the default
            // mode, disables it, and granting access later does not turn it back on here.
            if (mode != AppOpsManager.MODE_ALLOWED) {
                appSettings.setPerformanceAppUsageEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so access revoked in system settings while the app was in the
        // background takes effect.
        checkAppUsageStatsPermission();
        // May switch the screen according to a notification extra in the launching intent.
        changeInitialFragment();
        // Clears the info notification once the app is in the foreground.
        NotificationUtils.removeNotification(this, NotificationUtils.NOTIFICATION_ID_INFO);
    }

    /**
     * Checks if an initial fragment should be shown
     */
    private void changeInitialFragment() {
        // getIntent is the intent that started this activity; extras can be null when none were
        // set.
        Bundle extras = getIntent().getExtras();
        // If the stored id is already current, onClick only closes the drawer.
        if (extras != null && extras.containsKey(NOTIFICATION_MAIN_SWITCH_KEY)) {
            // The id must belong to a view in this layout. The extra is removed, so the switch
            // happens once and not on every resume.
            onClick(findViewById(extras.getInt(NOTIFICATION_MAIN_SWITCH_KEY)));
            getIntent().removeExtra(NOTIFICATION_MAIN_SWITCH_KEY);
        }
    }
}
