/*
 * Shows the app's preference screen and wraps the SharedPreferences entries behind it. Static
 * accessors read and write the default preferences under keys taken from string resources. Boolean
 * flags default to true and the editing method defaults to "". onCreateView loads the XML once and
 * removes entries according to app flags and the overridable canShow hooks. It routes clicks to
 * the SettingsCallback that onAttach requires the host activity to implement. It also adds a user
 * account entry and an editing method chooser at runtime, plus a hidden ten-tap toggle on the
 * tutorial entry.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.content.ContentBase;

public class SettingsFragment extends BasePreferenceFragment {
    /**
     * Implemented by the host activity; each handler receives this fragment so it can refresh
     * entries such as the version one afterwards.
     */
    public interface SettingsCallback {
        void onGdprToggled(SettingsFragment f, boolean enabled);

        void onDeleteData(SettingsFragment f);

        void onPolicyClicked(SettingsFragment f);

        void onTosClicked(SettingsFragment f);

        void onVersionClicked(SettingsFragment f);

        void onPhotosClicked(SettingsFragment f);
    }

    /**
     * Stored under appMethodKey. isSimpleMethod and isAdvancedMethod compare these values exactly,
     * case-sensitively.
     */
    protected static final String SIMPLE_METHOD_VALUE = "simple";

    protected static final String ADVANCED_METHOD_VALUE = "advanced";

    /**
     * Set only when users' content is enabled; while null, updateUserAccountSummary does nothing.
     */
    protected Preference userAccountPref;

    protected Preference extraPref;

    protected ListPreference methodListPref;

    /**
     * Assigned in onAttach; every click listener below calls it without a null check.
     */
    private SettingsCallback settingsCallback;

    /**
     * The three canShow hooks return false here, so the policy, profiler and photos entries are
     * removed unless a subclass overrides them.
     */
    protected boolean canShowPolicy() {
        return false;
    }

    protected boolean canShowProfiler() {
        return false;
    }

    protected boolean canShowPhotos() {
        return false;
    }

    /**
     * Shows the locally stored author login, or an empty summary when there is none. Any failure
     * is logged rather than propagated, since this also runs from an account-picker callback.
     */
    protected void updateUserAccountSummary() {
        if(userAccountPref != null) {
            try {
                String login = ((TattooLibraryApp) getActivity().getApplication()).getPhotoDatabase().getLocalAuthor();
                userAccountPref.setSummary(login != null ? login : "");
            } catch(Throwable t) {
                Logger.debug("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
            }

        }
    }

    /**
     * With nothing stored, the empty default makes both isSimpleMethod and isAdvancedMethod return
     * false.
     */
    public static boolean isSimpleMethod(Context context) {
        String defaultValue = "";
        return SIMPLE_METHOD_VALUE.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(appMethodKey(context), defaultValue));
    }

    public static boolean isAdvancedMethod(Context context) {
        String defaultValue = "";
        return ADVANCED_METHOD_VALUE.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(appMethodKey(context), defaultValue));
    }

    /**
     * These boolean settings count as on until a false value has been stored.
     */
    public static boolean isDownloadEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(downloadKey(context), true);
    }

    public static boolean isGdprEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(gdprKey(context), true);
    }

    public static boolean isTutorialEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tutorialKey(context), true);
    }

    public static boolean isRateEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(rateKey(context), true);
    }

    public static boolean isPromotionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(promotionKey(context), true);
    }

    public static boolean isExtraTattoosEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(extraTattoosKey(context), true);
    }

    /**
     * Uses the same key as the GDPR checkbox, so the checkbox shows this value when the screen is
     * next bound; apply writes asynchronously.
     */
    public static void setGdprAccepted(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(gdprKey(context), value).apply();
    }

    public static void setAdvancedMethod(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(appMethodKey(context), ADVANCED_METHOD_VALUE).apply();
    }

    public static void setSimpleMethod(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(appMethodKey(context), SIMPLE_METHOD_VALUE).apply();
    }

    public static void setTutorialEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(tutorialKey(context), enabled).apply();
    }

    /**
     * Keys come from string resources, so they must match the keys used in the preferences XML.
     */
    protected static String rootKey(Context context) {
        return context.getString(AppResources.StringRes.settings_root_key);
    }

    protected static String appCategoryKey(Context context) {
        return context.getString(AppResources.StringRes.settings_app_category_key);
    }

    protected static String notificationCategoryKey(Context context) {
        return context.getString(AppResources.StringRes.settings_notification_category_key);
    }

    protected static String otherCategoryKey(Context context) {
        return context.getString(AppResources.StringRes.settings_other_category_key);
    }

    protected static String versionKey(Context context) {
        return context.getString(AppResources.StringRes.settings_version_key);
    }

    private static String rateKey(Context context) {
        return context.getString(AppResources.StringRes.settings_rate_key);
    }

    protected static String promotionKey(Context context) {
        return context.getString(AppResources.StringRes.settings_promotion_key);
    }

    private static String extraTattoosKey(Context context) {
        return context.getString(AppResources.StringRes.settings_extratattoos_key);
    }

    protected static String tutorialKey(Context context) {
        return context.getString(AppResources.StringRes.settings_tutorial_key);
    }

    protected static String appMethodKey(Context context) {
        return context.getString(AppResources.StringRes.settings_app_method_key);
    }

    protected static String gdprKey(Context context) {
        return context.getString(AppResources.StringRes.settings_gdpr_key);
    }

    protected static String tosKey(Context context) {
        return context.getString(AppResources.StringRes.settings_tos_key);
    }

    protected static String policyKey(Context context) {
        return context.getString(AppResources.StringRes.settings_policy_key);
    }

    protected static String profilerKey(Context context) {
        return context.getString(AppResources.StringRes.settings_profiler_key);
    }

    protected static String deleteDataKey(Context context) {
        return context.getString(AppResources.StringRes.settings_delete_data_key);
    }

    protected static String photosKey(Context context) {
        return context.getString(AppResources.StringRes.settings_photos_key);
    }

    protected static String downloadKey(Context context) {
        return context.getString(AppResources.StringRes.settings_download_key);
    }

    /**
     * Unlike the other keys, this one and rankingKey are fixed literals, and the context is
     * ignored.
     */
    protected static String userAccountKey(Context context) {
        return "userAccount";
    }

    protected static String rankingKey(Context context) {
        return "ranking";
    }

    /**
     * Titles and summary depend on the pro status at the time of the call, and the click listener
     * captures that same value. Call this again after the status changes, so that clicks stop
     * reaching onVersionClicked once the app is pro. The version entry must exist in the loaded
     * XML.
     */
    public void updateVersionPref() {
        Preference versionPref = findPreference(SettingsFragment.versionKey(this.getActivity()));
        final boolean proVersion = AppConsts.isProVersion(this.getActivity());
        versionPref.setTitle(proVersion ? AppResources.StringRes.settings_app_version_pro : AppResources.StringRes.settings_app_version_free);
        versionPref.setSummary(proVersion ? AppResources.StringRes.main_pro_info : AppResources.StringRes.settings_app_version_free_summary);
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!proVersion) {
                    settingsCallback.onVersionClicked(SettingsFragment.this);
                }

                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Rethrown with a message so a host activity that lacks the callback fails at attach
            // time, not on the first click.
            this.settingsCallback = (SettingsCallback) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSettingsChosenCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Loads the XML only when the root is not already present, so re-creating the view does
        // not add every preference a second time.
        if(findPreference(SettingsFragment.rootKey(this.getContext())) == null) {
            addPreferencesFromResource(AppResources.XmlRes.preferences);
        }

        TattooLibraryApp app = (TattooLibraryApp) this.getActivity().getApplication();

        // Must run after the XML is loaded, because it looks up the version entry.
        this.updateVersionPref();

        PreferenceCategory notificationCategory = (PreferenceCategory) findPreference(notificationCategoryKey(this.getActivity()));

        Preference promotionPref = findPreference(SettingsFragment.promotionKey(this.getActivity()));
        // The promotion toggle is hidden when the app has promotion notifications turned off.
        if(promotionPref != null && !app.isPromotionNotificationEnabled()) {
            notificationCategory.removePreference(promotionPref);
        }

        PreferenceCategory otherCategory = (PreferenceCategory) findPreference(otherCategoryKey(this.getActivity()));

        Preference policyPref = findPreference(SettingsFragment.policyKey(this.getActivity()));
        if(policyPref != null) {
            // The listener is attached before the possible removal below; a removed entry is
            // simply never shown.
            policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    settingsCallback.onPolicyClicked(SettingsFragment.this);
                    return true;
                }
            });

            if(!canShowPolicy()) {
                otherCategory.removePreference(policyPref);
            }
        }

        Preference tosPref = findPreference(SettingsFragment.tosKey(this.getActivity()));
        if(tosPref != null) {
            tosPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    settingsCallback.onTosClicked(SettingsFragment.this);
                    return true;
                }
            });
        }

        CheckBoxPreference gdprPref = (CheckBoxPreference) findPreference(SettingsFragment.gdprKey(this.getActivity()));
        if(gdprPref != null) {
            // The initial check state comes from ProStatus, not from the stored GDPR value.
            gdprPref.setChecked(ProStatus.isPersonalizedAdsAllowed(getActivity()));
            gdprPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // By the time this listener runs the checkbox has already stored its toggled
                    // value, so isGdprEnabled reports the new state.
                    settingsCallback.onGdprToggled(SettingsFragment.this, isGdprEnabled(SettingsFragment.this.getActivity()));
                    return true;
                }
            });
            // Hidden where GDPR does not apply.
            if(!ProStatus.isGdprApplicable(getActivity())) {
                otherCategory.removePreference(gdprPref);
            }
        }

        Preference profilerPref = findPreference(SettingsFragment.profilerKey(this.getActivity()));
        if(profilerPref != null && !canShowProfiler()) {
            otherCategory.removePreference(profilerPref);
        }

        Preference deleteDataPref = findPreference(SettingsFragment.deleteDataKey(this.getActivity()));
        if(deleteDataPref != null) {
            deleteDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    settingsCallback.onDeleteData(SettingsFragment.this);
                    return true;
                }
            });
        }

        Preference photosPref = findPreference(SettingsFragment.photosKey(this.getActivity()));
        if(photosPref != null) {
            photosPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    settingsCallback.onPhotosClicked(SettingsFragment.this);
                    return true;
                }
            });
            if(!canShowPhotos()) {
                otherCategory.removePreference(photosPref);
            }
        }

        // Reuses an account entry declared in the XML if one exists; otherwise one is built and
        // placed first in the app category.
        if(app.isUsersContentEnabled()) {
            userAccountPref = findPreference(userAccountKey(this.getContext()));
            if(userAccountPref == null) {
                userAccountPref = createUserAccountPref();
            }
            updateUserAccountSummary();
        }

        // The chooser appears only when both app flags allow it, and only if "editing_method_2"
        // does not already hold simple or advanced (trimmed, any case). It is also skipped if a
        // method entry is already on the screen, which keeps it from being added twice.
        if(app.isEditingMethodChoiceEnabled() && app.hasSimpleEditingMethod()) {
            String method = PrefsUtil.getString(this.getContext(), "editing_method_2", "").trim();
            if(!SIMPLE_METHOD_VALUE.equalsIgnoreCase(method) && !ADVANCED_METHOD_VALUE.equalsIgnoreCase(method) && findPreference(appMethodKey(getContext())) == null) {
                final ListPreference methodPref = new ListPreference(getContext());
                methodPref.setKey(appMethodKey(getContext()));
                methodPref.setTitle(AppResources.StringRes.settings_app_method);
                methodPref.setEntries(AppResources.ArrayRes.settings_app_method_labels_array);
                methodPref.setEntryValues(AppResources.ArrayRes.settings_app_method_values_array);
                // The first entry value applies until the user picks one.
                methodPref.setDefaultValue(methodPref.getEntryValues()[0]);
                methodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The value is set before setSummary so getEntry already returns the label
                        // for the new choice.
                        methodPref.setValue((String) newValue);
                        methodPref.setSummary(methodPref.getEntry());
                        return true;
                    }
                });

                PreferenceCategory appCategory = (PreferenceCategory) findPreference(appCategoryKey(this.getActivity()));
                appCategory.addPreference(methodPref);

                // Set after addPreference, once the entry is attached and has loaded its stored or
                // default value, so the summary shows the current choice.
                methodPref.setSummary(methodPref.getEntry());
            }
        }

        Preference tutorialPref = (CheckBoxPreference) findPreference(SettingsFragment.tutorialKey(this.getActivity()));
        if(tutorialPref != null) {
            // Ten quick taps toggle the extra tattoos test mode and reload the config
            tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // These counters live in the listener instance, so they persist across clicks but
                // start over whenever onCreateView builds a new listener.
                long lastClickTime;

                int clickCount;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each tap within 2,000 ms of the previous one extends the streak; a longer
                    // pause restarts it at 1. For example, ten taps spaced one second apart
                    // trigger the toggle on the tenth.
                    if(System.currentTimeMillis() - lastClickTime < 2 * 1000L) {
                        clickCount++;
                    } else {
                        clickCount = 1;
                    }

                    lastClickTime = System.currentTimeMillis();

                    if(clickCount >= 10) {
                        // Reset before the checks below, so a refused attempt needs another ten
                        // taps.
                        clickCount = 0;
                        TattooLibraryApp app = (TattooLibraryApp) SettingsFragment.this.getContext().getApplicationContext();
                        if(app.getExtraTattoos().isConfigDownloadInProgress()) {
                            Toast.makeText(app, "Config download in progress, please try again in a while", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        ContentBase cm = app.getContentHelper();
                        if(cm == null) {
                            Toast.makeText(app, "Content helper is null", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        // Flips the stored test mode flag and saves the new value.
                        final boolean testModeEnabled = !UsageManager.isExtraTattoosTestModeEnabled(SettingsFragment.this.getContext());
                        UsageManager.setExtraTattoosTestModeEnabled(SettingsFragment.this.getContext(), testModeEnabled);

                        app.onContentTestModeChanged();
                        // Clears the last update time before requesting a download with the flag
                        // set to true.
                        cm.setLastConfigUpdateTime(app, 0L);
                        cm.downloadConfig(app, true, 100L);

                        Toast.makeText(app, "Test mode is " + (testModeEnabled ? "ON" : "OFF") + ". Downloading config.", Toast.LENGTH_LONG).show();
                    }

                    return false;
                }
            });
        }

        return view;
    }

    /**
     * Builds the account entry at order 0, first in the app category. A click asks MainActivity to
     * pick a Google account; on success the login is stored as the local author and the summary
     * refreshed, and a failure leaves everything unchanged. The host activity must be a
     * MainActivity.
     */
    protected Preference createUserAccountPref() {
        PreferenceCategory appCategory = (PreferenceCategory) findPreference(appCategoryKey(this.getActivity()));
        Preference userAccountPref = new Preference(this.getActivity());
        userAccountPref.setKey(userAccountKey(this.getContext()));
        userAccountPref.setTitle(AppResources.StringRes.users_content_account_pref_title);
        userAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) SettingsFragment.this.getActivity()).pickGoogleAccount(new MainActivity.AccountCallback() {
                    @Override
                    public void onSuccess(String login) {
                        try {
                            ((TattooLibraryApp) SettingsFragment.this.getActivity().getApplication()).getPhotoDatabase().setLocalAuthor(login);
                            updateUserAccountSummary();
                        } catch(Throwable t) {
                            Logger.debug("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });

                return true;
            }
        });
        updateUserAccountSummary();

        userAccountPref.setOrder(0);
        appCategory.addPreference(userAccountPref);

        return userAccountPref;
    }

    /**
     * Adds a "Ranking" entry at order 0 in the app category that opens the users' content ranking;
     * the host activity must be a MainActivity.
     */
    protected Preference createRankingPref() {
        PreferenceCategory appCategory = (PreferenceCategory) findPreference(appCategoryKey(this.getActivity()));
        Preference rankingPref = new Preference(this.getActivity());
        rankingPref.setKey(rankingKey(this.getContext()));
        rankingPref.setTitle("Ranking");
        rankingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) SettingsFragment.this.getActivity()).openUsersContentRanking();
                return true;
            }
        });

        rankingPref.setOrder(0);
        appCategory.addPreference(rankingPref);

        return rankingPref;
    }
}
