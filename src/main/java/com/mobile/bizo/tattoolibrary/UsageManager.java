/*
 * Stores app usage state (flags, counters, prices, dates and lists of tattoo names) through static
 * accessors over one private SharedPreferences file. Most methods read or write a single named key
 * with a default value, and writes go through apply(). Name lists are stored as one
 * semicolon-joined string and read back into an insertion-ordered set. Dates are stored as
 * year-month-day text and compared by calendar day. Unlocked tattoos are also cached in a static
 * set that is loaded lazily and reloaded after each unlock, always under the class lock.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UsageManager {
    // Compares calendars by date only (year, then month, then day of month).
    private static class CalendarDayComparator implements Comparator<Calendar> {
        @Override
        public int compare(Calendar lhs, Calendar rhs) {
            final int key, offset;

            if(lhs.get(Calendar.YEAR) != rhs.get(Calendar.YEAR)) {
                key = lhs.get(Calendar.YEAR);
                offset = rhs.get(Calendar.YEAR);
            } else if(lhs.get(Calendar.MONTH) != rhs.get(Calendar.MONTH)) {
                key = lhs.get(Calendar.MONTH);
                offset = rhs.get(Calendar.MONTH);
            } else {
                key = lhs.get(Calendar.DAY_OF_MONTH);
                offset = rhs.get(Calendar.DAY_OF_MONTH);
            }

            // Returns the difference of the first field that differs. For example, the same year
            // with months 3 and 7 gives 3 - 7 = -4, and only the sign matters to callers. Time of
            // day is ignored, so two moments on the same day compare as 0.
            return key - offset;
        }
    }

    private static final String autoloadNewUsersContentNeededKey = "autoloadNewUsersContentNeeded";
    private static final String galleryInterstitialCounterKey = "galleryInterstitialCounter";
    private static final String usersContentInterstitialCounterKey = "usersContentInterstitialCounter";
    private static final String tutorialEverShowedKey = "tutorialEverShowed";
    private static final String simpleTutorialEverShowedKey = "simpleTutorialEverShowed";
    private static final String tutorialEverShowedUpdateDoneKey = "tutorialEverShowedUpdateDone";
    private static final String termsOfUseAgreedKey = "termsOfUseAgreed";
    private static final String usersContentAuthorReportedPrefix = "usersContentAuthorReported_";
    private static final String shouldShowTattooUnlockSurveyKey = "shouldShowTattooUnlockSurvey";
    private static final String shareFeedbackClickedKey = "shareFeedbackClicked";
    private static final String shareFeedbackShowsCountKey = "shareFeedbackShowsCount";
    private static final String removeWatermarkAdUnlockedKey = "removeWatermarkAdUnlocked";
    private static final String appLaunchCountKey = "appLaunchCount";
    private static final String extraTattoosTestModeEnabledKey = "extraTattoosTestModeEnabled";
    private static final String favTattoosKey = "favTattoos";
    private static final String tattooUnlockShareUsedKey = "tattooUnlockShareUsed";
    private static final String extraTattoosFcmConfigStateKey = "extraTattoosFcmConfigState";
    private static final String onboardingShowedKey = "onboardingShowed";

    /**
     * Persisted by name(), so any stored text that matches no constant reads back as UNKNOWN.
     */
    public static enum ExtraTattoosFcmState {
        UNKNOWN, NOT_USED, IN_USE_UNCONFIRMED, IN_USE_CONFIRMED;
    }

    public static void incrementAppLaunchCount(Context context) {
        // Read then written back; the stored count defaults to 0, so the first launch stores 1.
        int appLaunchCount = getAppLaunchCount(context) + 1;
        getPreferences(context).edit().putInt(appLaunchCountKey, appLaunchCount).apply();
    }

    public static void setSimpleTutorialEverShowed(Context context, boolean simpleTutorialEverShowed) {
        getPreferences(context).edit().putBoolean(simpleTutorialEverShowedKey, simpleTutorialEverShowed).apply();
    }

    public static void incrementGalleryInterstitialCounter(Context context) {
        // Stored with putLong, so this key must always be read with getLong; reading it as an int
        // from SharedPreferences throws ClassCastException.
        long counter = getGalleryInterstitialCounter(context) + 1;
        getPreferences(context).edit().putLong(galleryInterstitialCounterKey, counter).apply();
    }

    public static void setSubscriptionFreeTrialUsed(Context context, boolean freeTrialUsed) {
        getPreferences(context).edit().putBoolean(subscriptionFreeTrialUsedKey, freeTrialUsed).apply();
    }

    public static void incrementLeftDrawerOptionUsageCount(Context context, ToolbarOption.OptionAction optionAction) {
        int count = getLeftDrawerOptionUsageCount(context, optionAction);
        // The key suffix is the enum constant's ordinal, e.g. ordinal 2 uses
        // leftDrawerOptionUsageCount_2. Reordering the OptionAction constants therefore changes
        // which stored count each option reads.
        getPreferences(context).edit().putInt(leftDrawerOptionUsageCountPrefix + optionAction.ordinal(), count + 1).apply();
    }

    public static void setSubscriptionPrice(Context context, String subscriptionPrice) {
        getPreferences(context).edit().putString(subscriptionPriceKey, subscriptionPrice).apply();
    }

    public static void incrementShareFeedbackShowsCount(Context context) {
        // Delegates to the setter so the increment uses the same key and int type as direct
        // writes.
        setShareFeedbackShowsCount(context, getShareFeedbackShowsCount(context) + 1);
    }

    public static void setSubscriptionPriceMicros(Context context, long priceMicros) {
        getPreferences(context).edit().putLong(subscriptionPriceMicrosKey, priceMicros).apply();
    }

    public static void incrementUsersContentInterstitialCounter(Context context) {
        long counter = getUsersContentInterstitialCounter(context) + 1;
        getPreferences(context).edit().putLong(usersContentInterstitialCounterKey, counter).apply();
    }

    public static void setTattooReported(Context context, String tattoo, boolean reported) {
        // The tattoo name is appended to the prefix, so each tattoo gets its own boolean key that
        // defaults to false when read.
        getPreferences(context).edit().putBoolean(tattooReportedPrefix + tattoo, reported).apply();
    }

    public static boolean isAutoloadNewUsersContentNeeded(Context context) {
        return getPreferences(context).getBoolean(autoloadNewUsersContentNeededKey, false);
    }

    public static void setTattooUnlockShareUsed(Context context, boolean tattooUnlockShareUsed) {
        getPreferences(context).edit().putBoolean(tattooUnlockShareUsedKey, tattooUnlockShareUsed).apply();
    }

    public static boolean isAutoloadProBuyHandlingNeeded(Context context) {
        return getPreferences(context).getBoolean(autoloadProBuyHandlingNeededKey, false);
    }

    public static void setTermsOfUseAgreed(Context context, boolean termsOfUseAgreed) {
        getPreferences(context).edit().putBoolean(termsOfUseAgreedKey, termsOfUseAgreed).apply();
    }

    public static boolean isExtraTattoosTestModeEnabled(Context context) {
        return getPreferences(context).getBoolean(extraTattoosTestModeEnabledKey, false);
    }

    public static void setTutorialEverShowed(Context context, boolean tutorialEverShowed) {
        getPreferences(context).edit().putBoolean(tutorialEverShowedKey, tutorialEverShowed).apply();
    }

    public static boolean isFullVersionFromAltSubscription(Context context) {
        return getPreferences(context).getBoolean(fullVersionFromAltSubscriptionKey, false);
    }

    public static void setTutorialEverShowedUpdateDone(Context context, boolean tutorialEverShowedUpdateDone) {
        getPreferences(context).edit().putBoolean(tutorialEverShowedUpdateDoneKey, tutorialEverShowedUpdateDone).apply();
    }

    public static boolean isFullVersionFromSubscription(Context context) {
        return getPreferences(context).getBoolean(fullVersionFromSubscriptionKey, false);
    }

    public static void setUsageDeleteUniqueSent(Context context, boolean usageUniqueSent) {
        getPreferences(context).edit().putBoolean(usageDeleteUniqueSentKey, usageUniqueSent).apply();
    }

    // True when the stored reminder date is today or later.
    public static boolean isProVersionReminderDue(Context context) {
        // getDate returns null both when nothing is stored and when the stored text fails to
        // parse, so either case means no reminder.
        Calendar lastReminderDate = getDate(context, lastProVersionReminderDateKey);

        if(lastReminderDate == null) {
            return false;
        }

        // The comparison looks only at year, month and day. A stored date equal to today's gives 0
        // whatever the current time, so the reminder stays due for all of that day.
        return compareDays(lastReminderDate, now()) >= 0;
    }

    public static void setUsageSwitchLayerUniqueSent(Context context, boolean usageUniqueSent) {
        getPreferences(context).edit().putBoolean(usageSwitchLayerUniqueSentKey, usageUniqueSent).apply();
    }

    public static boolean isOnboardingShowed(Context context) {
        return getPreferences(context).getBoolean(onboardingShowedKey, false);
    }

    public static void setUsageUndoAddUniqueSent(Context context, boolean usageUniqueSent) {
        getPreferences(context).edit().putBoolean(usageUndoAddUniqueSentKey, usageUniqueSent).apply();
    }

    public static boolean isPromotionTattoosUpdateNeeded(Context context) {
        // Defaults to true, so an install with no stored value asks for an update.
        return getPreferences(context).getBoolean(promotionTattoosUpdateNeededKey, true);
    }

    public static void setUsersContentAuthorReported(Context context, String authorId, boolean reported) {
        // Each author id gets its own key built from the prefix.
        getPreferences(context).edit().putBoolean(usersContentAuthorReportedPrefix + authorId, reported).apply();
    }

    public static boolean isRemoveWatermarkAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(removeWatermarkAdUnlockedKey, false);
    }

    public static void setUsersContentSystemGalleryDialogShowed(Context context, boolean usersContentSystemGalleryDialogShowed) {
        getPreferences(context).edit().putBoolean(usersContentSystemGalleryDialogShowedKey, usersContentSystemGalleryDialogShowed).apply();
    }

    public static boolean isShareFeedbackClicked(Context context) {
        return getPreferences(context).getBoolean(shareFeedbackClickedKey, false);
    }

    public static void setUsersContentTermsDialogShowed(Context context, boolean usersContentTermsDialogShowed) {
        getPreferences(context).edit().putBoolean(usersContentTermsDialogShowedKey, usersContentTermsDialogShowed).apply();
    }

    public static boolean isShowExtraTattoosDownloadedDialog(Context context) {
        return getPreferences(context).getBoolean(showExtraTattoosDownloadedDialogKey, false);
    }

    public static boolean isTattooUnlockSurveyNeeded(Context context) {
        // Defaults to true, so the survey counts as needed until it is explicitly set to false.
        return getPreferences(context).getBoolean(shouldShowTattooUnlockSurveyKey, true);
    }

    public static boolean isSimpleTutorialEverShowed(Context context) {
        return getPreferences(context).getBoolean(simpleTutorialEverShowedKey, false);
    }

    public static void setLastProVersionReminderDateToday(Context context) {
        // Only the date is stored, as yyyy-MM-dd in the US locale; the time of day is dropped.
        getPreferences(context).edit().putString(lastProVersionReminderDateKey, formatDate(now())).apply();
    }

    public static boolean isSubscriptionFreeTrialUsed(Context context) {
        return getPreferences(context).getBoolean(subscriptionFreeTrialUsedKey, false);
    }

    /**
     * Records the first day each new-flagged tattoo was seen. Tattoos without the flag never get a
     * date.
     */
    public static void markNewTattooInstallDates(Context context, List<Picture> rawTattoosList) {
        SharedPreferences prefs = getPreferences(context);
        // One editor covers the whole batch, so all new dates are written with a single apply().
        SharedPreferences.Editor editor = prefs.edit();
        // Computed once, so every tattoo in this call gets the same day even if the loop crosses
        // midnight.
        String date = formatDate(now());

        for (Picture tattoo : rawTattoosList) {
            if (tattoo.isNew()) {
                String key = newTattooInstallDatePrefix + tattoo.getName();

                // An existing key keeps its first date, so repeated calls never move an install
                // date forward.
                if (!prefs.contains(key)) {
                    editor.putString(key, date);
                }
            }
        }

        editor.apply();
    }

    public static boolean isTattooReported(Context context, String tattoo) {
        return getPreferences(context).getBoolean(tattooReportedPrefix + tattoo, false);
    }

    private static void loadUnlockedTattoos(Context context) {
        // Replaces the cache with a freshly parsed set. All three callers are synchronized, so the
        // swap happens under the class lock.
        unlockedTattooCache = parseTattooSet(getPreferences(context).getString(unlockedTattoosKey, ""));
    }

    public static boolean isTattooUnlockShareUsed(Context context) {
        return getPreferences(context).getBoolean(tattooUnlockShareUsedKey, false);
    }

    public static synchronized boolean isTattooUnlocked(Context context, String tattoo) {
        // Loaded on first use only; after that, calls read memory and skip parsing.
        if (unlockedTattooCache == null) {
            loadUnlockedTattoos(context);
        }

        return unlockedTattooCache.contains(tattoo);
    }

    public static boolean isTermsOfUseAgreed(Context context) {
        return getPreferences(context).getBoolean(termsOfUseAgreedKey, false);
    }

    public static boolean isTutorialEverShowed(Context context) {
        return getPreferences(context).getBoolean(tutorialEverShowedKey, false);
    }

    public static boolean isTutorialEverShowedUpdateDone(Context context) {
        return getPreferences(context).getBoolean(tutorialEverShowedUpdateDoneKey, false);
    }

    public static boolean isUsageDeleteUniqueSent(Context context) {
        return getPreferences(context).getBoolean(usageDeleteUniqueSentKey, false);
    }

    public static boolean isUsageSwitchLayerUniqueSent(Context context) {
        return getPreferences(context).getBoolean(usageSwitchLayerUniqueSentKey, false);
    }

    public static synchronized void unlockTattoo(Context context, String tattoo) {
        String unlockedTattoosStr = getPreferences(context).getString(unlockedTattoosKey, "");
        // A separator is added only when the string is non-empty, e.g. "a" plus "b" gives "a;b". A
        // name that is already present gets appended again, but parseTattooSet drops the repeat,
        // so the unlocked count is unchanged.
        unlockedTattoosStr += (unlockedTattoosStr.length() > 0 ? listSeparator : "") + tattoo;
        getPreferences(context).edit().putString(unlockedTattoosKey, unlockedTattoosStr).apply();
        // apply() updates the in-memory preferences immediately, so this reload already sees the
        // appended name.
        loadUnlockedTattoos(context);
    }

    public static boolean isUsageUndoAddUniqueSent(Context context) {
        return getPreferences(context).getBoolean(usageUndoAddUniqueSentKey, false);
    }

    public static void resetAutoloadFlags(Context context) {
        // Clears both autoload flags, each with its own apply().
        setAutoloadProBuyHandlingNeeded(context, false);
        setAutoloadNewUsersContentNeeded(context, false);
    }

    public static boolean isUsersContentAuthorReported(Context context, String authorId) {
        return getPreferences(context).getBoolean(usersContentAuthorReportedPrefix + authorId, false);
    }

    private static int compareDays(Calendar a, Calendar b) {
        // A new comparator is built per call; it holds no state, so results do not depend on
        // earlier calls.
        return new CalendarDayComparator().compare(a, b);
    }

    public static boolean isUsersContentSystemGalleryDialogShowed(Context context) {
        return getPreferences(context).getBoolean(usersContentSystemGalleryDialogShowedKey, false);
    }

    private static String joinWithSeparator(Collection<String> strings) {
        StringBuilder sb = new StringBuilder();

        for (String tattooId : strings) {
            // Every element is followed by a separator, and the last character is removed
            // afterwards. This works because the separator is one character, e.g. [a, b] becomes
            // "a;b;" and then "a;b". An empty collection yields an empty string.
            sb.append(tattooId).append(listSeparator);
        }

        if(sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }

        return sb.toString();
    }

    public static boolean isUsersContentTermsDialogShowed(Context context) {
        return getPreferences(context).getBoolean(usersContentTermsDialogShowedKey, false);
    }

    private static String formatDate(Calendar date) {
        // Building a formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is ever shared. The US locale keeps the output digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.US);
        return sdf.format(date.getTime());
    }

    private static Set<String> parseTattooSet(String string) {
        Set<String> tattoos = new LinkedHashSet<String>();

        // The length check makes an empty string give an empty set, since "".split(";") would
        // otherwise yield one empty name. LinkedHashSet keeps first-seen order and drops repeats,
        // e.g. "a;b;a" becomes {a, b}.
        if(string.length() > 0) {
            for (String tattooId : string.split(listSeparator)) {
                tattoos.add(tattooId);
            }
        }

        return tattoos;
    }

    private static Calendar parseDate(String string) throws IllegalArgumentException {
        Calendar date = Calendar.getInstance();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.US);
            // The parsed Calendar holds midnight, local time, of the stored day.
            date.setTime(sdf.parse(string));
            return date;
        } catch (Exception ex) {
            Log.i("UsageManager", "dateFromString exception: " + ex.getMessage());
            return null;
        }
    }

    public static void setAltSubscriptionPrice(Context context, String altSubscriptionPrice) {
        getPreferences(context).edit().putString(altSubscriptionPriceKey, altSubscriptionPrice).apply();
    }

    public static String getAltSubscriptionPrice(Context context) {
        // A null default means no price has been stored yet.
        return getPreferences(context).getString(altSubscriptionPriceKey, null);
    }

    public static void setAltSubscriptionPriceMicros(Context context, long priceMicros) {
        getPreferences(context).edit().putLong(altSubscriptionPriceMicrosKey, priceMicros).apply();
    }

    public static long getAltSubscriptionPriceMicros(Context context) {
        // A default of 0 means no price in micros has been stored yet.
        return getPreferences(context).getLong(altSubscriptionPriceMicrosKey, 0);
    }

    public static void setAutoloadNewUsersContentNeeded(Context context, boolean autoloadNeeded) {
        getPreferences(context).edit().putBoolean(autoloadNewUsersContentNeededKey, autoloadNeeded).apply();
    }

    public static int getAppLaunchCount(Context context) {
        return getPreferences(context).getInt(appLaunchCountKey, 0);
    }

    public static void setAutoloadProBuyHandlingNeeded(Context context, boolean autoloadNeeded) {
        getPreferences(context).edit().putBoolean(autoloadProBuyHandlingNeededKey, autoloadNeeded).apply();
    }

    /**
     * Preference keys must stay unchanged, or values stored under the old names stop being read
     * and fall back to their defaults.
     */
    private static final String fullVersionFromSubscriptionKey = "fullVersionFromSubscription";
	private static final String subscriptionFreeTrialUsedKey = "subscriptionFreeTrialUsed";
	private static final String subscriptionPriceKey = "subscriptionPrice";
    private static final String subscriptionPriceMicrosKey = "subscriptionPriceMicros";
    private static final String fullVersionFromAltSubscriptionKey = "fullVersionFromAltSubscription"; 
    private static final String altSubscriptionPriceKey = "altSubscriptionPrice";
    private static final String altSubscriptionPriceMicrosKey = "altSubscriptionPriceMicros";
	private static final String lastProVersionReminderDateKey = "lastProVersionReminderDate";
	private static final String newTattooInstallDatePrefix = "newTattooInstallDate_";
	private static final String extraTattoosDownloadedCountKey = "extraTattoosDownloadedCount";
	private static final String extraTattoosDownloadedDiffKey = "extraTattoosDownloadedDiff";
    private static final String showExtraTattoosDownloadedDialogKey = "showExtraTattoosDownloadedDialog";
    private static final String unlockedTattoosKey = "unlockedTattoos";
    /**
     * A single character is required: joinWithSeparator strips exactly one trailing character and
     * parseTattooSet splits on this string.
     */
    private static final String listSeparator = ";";
	private static final String promotionTattoosUpdateNeededKey = "promotionTattoosUpdateNeeded";
	private static final String promotionTattoosKey = "promotionTattoos";
	private static final String lastPromotionUpdateTimeKey = "lastPromotionUpdateTime";
	private static final String usersContentSystemGalleryDialogShowedKey = "usersContentSystemGalleryDialogShowed";
	private static final String usersContentTermsDialogShowedKey = "usersContentTermsDialogShowed";
	private static final String leftDrawerOptionUsageCountPrefix = "leftDrawerOptionUsageCount_";
	private static final String usageDeleteUniqueSentKey = "usageDeleteUniqueSent";
	private static final String usageUndoAddUniqueSentKey = "usageUndoAddUniqueSent";
	private static final String usageSwitchLayerUniqueSentKey = "usageSwitchLayerUniqueSent";
	private static final String tattooReportedPrefix = "tattooReported_";
	private static final String autoloadProBuyHandlingNeededKey = "autoloadProBuyHandlingNeeded";
	/**
	 * Day precision only; parsed dates therefore land on midnight, which is where
	 * getDaysSinceTattooInstall measures from.
	 */
	private static final String datePattern = "yyyy-MM-dd";
	/**
	 * 86,400,000 milliseconds. The product is computed in int arithmetic and fits within the int
	 * range.
	 */
	private static final long dayMillis = 24 * 60 * 60 * 1000;
    private static final String usagePreferencesName = "UsagePreferences";

    /**
     * Null until first read, and accessed only through synchronized methods.
     */
    private static Set<String> unlockedTattooCache = null;

    private static Calendar getDate(Context context, String key) {
        // A missing value reads as an empty string and returns null without parsing; malformed
        // text returns null from parseDate.
        String dateString = getPreferences(context).getString(key, "");

        if(dateString.length() > 0) {
            return parseDate(dateString);
        }

        return null;
    }

    private static void setExtraTattoosDownloadedDiff(Context context, int diff) {
        getPreferences(context).edit().putInt(extraTattoosDownloadedDiffKey, diff).apply();
    }

    private static Calendar now() {
        return Calendar.getInstance();
    }

    public static float getDaysSinceTattooInstall(Context context, String tattoo) {
        Calendar installDate = getDate(context, newTattooInstallDatePrefix + tattoo);
        float daysSinceInstall = 0;

        if(installDate != null) {
            Calendar now = now();
            // Measured from midnight of the stored day, so the result is fractional. For example,
            // reading it at 18:00 two days after the stored date gives (2 × 24 + 18) / 24 = 2.75.
            // A tattoo with no stored date yields 0.
            daysSinceInstall = ((float)(now.getTimeInMillis() - installDate.getTimeInMillis())) / dayMillis;
        }

        return daysSinceInstall;
    }

    public static void setExtraTattoosFcmConfigState(Context context, ExtraTattoosFcmState configState) {
        // Stored as the constant's name, so renaming a constant makes earlier stored values read
        // back as UNKNOWN.
        getPreferences(context).edit().putString(extraTattoosFcmConfigStateKey, configState.name()).apply();
    }

    public static int getExtraTattoosDownloadedCount(Context context) {
        return getPreferences(context).getInt(extraTattoosDownloadedCountKey, 0);
    }

    public static void setExtraTattoosTestModeEnabled(Context context, boolean testMode) {
        getPreferences(context).edit().putBoolean(extraTattoosTestModeEnabledKey, testMode).apply();
    }

    public static int getExtraTattoosDownloadedDiff(Context context) {
        return getPreferences(context).getInt(extraTattoosDownloadedDiffKey, 0);
    }

    public static void setFavTattoos(Context context, Collection<String> tattoos) {
        String favTattoosStr = joinWithSeparator(tattoos);
        getPreferences(context).edit().putString(favTattoosKey, favTattoosStr).apply();
    }

    public static ExtraTattoosFcmState getExtraTattoosFcmConfigState(Context context) {
        String name = getPreferences(context).getString(extraTattoosFcmConfigStateKey, "");

        try {
            // A missing key reads as an empty string, which valueOf rejects, so missing and
            // unrecognized values both return UNKNOWN.
            return ExtraTattoosFcmState.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return ExtraTattoosFcmState.UNKNOWN;
        }
    }

    public static void setFavTattoosFromList(Context context, List<Thumbnail> tattoos) {
        List<String> tattooNames = new ArrayList<String>();
        for(Thumbnail thumb : tattoos) {
            // Only Picture instances contribute names and other thumbnails are skipped. The stored
            // list is replaced entirely, not merged.
            if(thumb instanceof Picture) {
                tattooNames.add(((Picture)thumb).getName());
            }
        }

        setFavTattoos(context, tattooNames);
    }

    public static Set<String> getFavTattoos(Context context) {
        // Each call parses a new set, so changing the returned set does not touch storage.
        return parseTattooSet(getPreferences(context).getString(favTattoosKey, ""));
    }

    public static void setFullVersionFromAltSubscription(Context context, boolean fullVersionFromAltSubscription) {
        getPreferences(context).edit().putBoolean(fullVersionFromAltSubscriptionKey, fullVersionFromAltSubscription).apply();
    }

    public static long getGalleryInterstitialCounter(Context context) {
        return getPreferences(context).getLong(galleryInterstitialCounterKey, 0);
    }

    public static void setFullVersionFromSubscription(Context context, boolean fullVersionFromSubscription) {
        getPreferences(context).edit().putBoolean(fullVersionFromSubscriptionKey, fullVersionFromSubscription).apply();
    }

    public static long getLastPromotionUpdateTime(Context context) {
        return getPreferences(context).getLong(lastPromotionUpdateTimeKey, 0);
    }

    public static void setLastPromotionUpdateTime(Context context, long timestamp) {
        getPreferences(context).edit().putLong(lastPromotionUpdateTimeKey, timestamp).apply();
    }

    public static int getLeftDrawerOptionUsageCount(Context context, ToolbarOption.OptionAction optionAction) {
        return getPreferences(context).getInt(leftDrawerOptionUsageCountPrefix + optionAction.ordinal(), 0);
    }

    public static void setOnboardingShowed(Context context, boolean onboardingShowed) {
        getPreferences(context).edit().putBoolean(onboardingShowedKey, onboardingShowed).apply();
    }

	public static Set<String> getPromotionTattoos(Context context) {
        return parseTattooSet(getPreferences(context).getString(promotionTattoosKey, ""));
    }

    public static void setPromotionTattoos(Context context, String ... tattoos) {
        // The varargs array is joined in the given order and replaces the whole stored list; no
        // arguments store an empty string.
        String promotionTattoosStr = joinWithSeparator(Arrays.asList(tattoos));
        getPreferences(context).edit().putString(promotionTattoosKey, promotionTattoosStr).apply();
    }

    public static int getShareFeedbackShowsCount(Context context) {
        return getPreferences(context).getInt(shareFeedbackShowsCountKey, 0);
    }

    public static void setPromotionTattoosUpdateNeeded(Context context, boolean promotionTattoosUpdateNeeded) {
        getPreferences(context).edit().putBoolean(promotionTattoosUpdateNeededKey, promotionTattoosUpdateNeeded).apply();
    }

    protected static SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. Every accessor in the class goes through this one
        // preferences file.
        return context.getSharedPreferences(usagePreferencesName, 0);
    }

    public static void setRemoveWatermarkAdUnlocked(Context context, boolean removeWatermarkAdUnlocked) {
		getPreferences(context).edit().putBoolean(removeWatermarkAdUnlockedKey, removeWatermarkAdUnlocked).apply();
	}

	public static String getSubscriptionPrice(Context context) {
		return getPreferences(context).getString(subscriptionPriceKey, null);
	}

	public static void setShareFeedbackClicked(Context context, boolean shareFeedbackClicked) {
        getPreferences(context).edit().putBoolean(shareFeedbackClickedKey, shareFeedbackClicked).apply();
    }

	public static long getSubscriptionPriceMicros(Context context) {
		return getPreferences(context).getLong(subscriptionPriceMicrosKey, 0);
	}

    public static void setShareFeedbackShowsCount(Context context, int showsCount) {
        getPreferences(context).edit().putInt(shareFeedbackShowsCountKey, showsCount).apply();
    }

    public static synchronized int getUnlockedTattoosCount(Context context) {
        // Shares the lazy cache with isTattooUnlocked, so the count equals the number of distinct
        // unlocked names.
        if (unlockedTattooCache == null) {
            loadUnlockedTattoos(context);
        }

        return unlockedTattooCache.size();
    }

    public static void setShouldShowTattooUnlockSurvey(Context context, boolean shouldShowTattooUnlockSurvey) {
        getPreferences(context).edit().putBoolean(shouldShowTattooUnlockSurveyKey, shouldShowTattooUnlockSurvey).apply();
    }

    public static long getUsersContentInterstitialCounter(Context context) {
        return getPreferences(context).getLong(usersContentInterstitialCounterKey, 0);
    }

	public static void setShowExtraTattoosDownloadedDialog(Context context, boolean show) {
		getPreferences(context).edit().putBoolean(showExtraTattoosDownloadedDialogKey, show).apply();
	}

	public static void setExtraTattoosDownloadedCount(Context context, int newTattoosCount) {
        // The diff must be computed before the new count is written, because it reads the old
        // count. For example, stored 10 and new 14 gives a diff of 4, while a smaller new count
        // gives a negative diff.
        setExtraTattoosDownloadedDiff(context, newTattoosCount - getExtraTattoosDownloadedCount(context));
		getPreferences(context).edit().putInt(extraTattoosDownloadedCountKey, newTattoosCount).apply();
	}

    public static void setSessionCounter(Context context, int counter) {
        // The key is given inline rather than as a constant, so any reader must use the same
        // literal.
        getPreferences(context).edit().putInt("sessionCounter", counter).apply();
    }

    public static void setPromotionActive(Context context, boolean active) {
        // Also uses an inline key literal, and the value is written with apply() like the other
        // setters.
        getPreferences(context).edit().putBoolean("promotionActive", active).apply();
    }
}
