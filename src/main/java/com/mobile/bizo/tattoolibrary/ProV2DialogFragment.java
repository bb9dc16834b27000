/*
 * Builds a subscription offer screen on top of the base pro dialog. It fills a free-versus-pro
 * price pair, a comparison grid of up to six feature rows, a user-count line, and a trial timeline
 * whose dates are computed from the current time. onContentInflated looks up the views and calls
 * the bind methods in a fixed order. updateTimeline runs again whenever the video resumes or the
 * base state changes. The features array and scroll offset are written to the saved-state bundle
 * and read back in onCreate, so a recreated instance keeps them.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class ProV2DialogFragment extends ProDialogFragment {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    protected static final String FEATURES_KEY = "features";
    protected static final String SCROLL_Y_KEY = "scrollY";

    /**
     * Drawable id that setBackground applies to the scroll view, where zero selects the plain
     * color resource instead. It is kept so that a value set before the view exists can be applied
     * once the view is inflated.
     */
    protected int backgroundResId;
    protected TextFitTextView planFreePrice;
    protected TextFitTextView planFreeInfo;
    protected TextFitTextView planProPrice;
    protected TextFitTextView planProInfo;
    protected ScrollView scrollView;
    protected ViewGroup bottomPanel;
    protected TextView usersText;
    /**
     * Feature rows to show, in order. Only the first six reach the grid, because comparisonRows
     * has six slots.
     */
    protected Feature[] features;
    protected ConstraintLayout comparisonContainer;
    /**
     * Six fixed row views from the layout; slot i shows features[i] when that index exists.
     */
    protected ViewGroup[] comparisonRows;
    /**
     * Scroll offset restored from saved state and applied after the scroll view has been laid out.
     */
    protected int scrollY;

    protected ViewGroup timelineLayout;

    protected TextView timelineTitle;

    protected TextView timelineStartLabel;
    protected TextView timelineStartDescription;

    protected TextView timelineNotifLabel;
    protected TextView timelineNotifDescription;

    protected TextView timelineSubLabel;
    protected TextView timelineSubDescription;

    protected TextFitTextView timelineInfo1;
    protected TextFitTextView timelineInfo2;
    protected TextFitTextView timelineInfo3;

    /**
     * The framework uses this constructor when it recreates the fragment; features then comes from
     * the saved bundle in onCreate.
     */
    public ProV2DialogFragment() {
        super();
    }

    /**
     * Copies the feature list from the arguments and passes the rest to the superclass
     * constructor.
     */
    public ProV2DialogFragment(FeaturesArgs args, boolean showsDialog) {
        super(args, showsDialog);

        this.features = args.features;
    }

    /**
     * Extends the base dialog arguments with the feature list for the comparison grid.
     */
    public static class FeaturesArgs extends DialogInfo {
        public final Feature[] features;

        public FeaturesArgs(String[] infos, String price, Feature[] features) {
            super(infos, price);

            this.features = features;
        }
    }

    /**
     * One comparison row: a title plus a free cell and a pro cell. A cell equal to NULL_AVAILABLE
     * draws the yes icon, a null or empty cell draws the no icon, and any other string is shown as
     * text (see bindRow).
     */
    public static class Feature implements Parcelable {
        /**
         * Marker meaning available with no text. It is compared with equals, so a text value made
         * of the same characters also gets the yes icon.
         */
        protected static final String NULL_AVAILABLE = "null_available";

        public final String title;
        public final String freeValue;
        public final String proValue;

        /**
         * Icon-only row: true maps to NULL_AVAILABLE and false to null. For example, (title,
         * false, true) shows no for free and yes for pro.
         */
        public Feature(String title, boolean freeAvailable, boolean proAvailable) {
            this(title, (freeAvailable ? NULL_AVAILABLE : null), (proAvailable ? NULL_AVAILABLE : null));
        }

        public Feature(String title, String freeValue, String proValue) {
            this.title = title;
            this.freeValue = freeValue;
            this.proValue = proValue;
        }

        /**
         * Reads the three strings in exactly the order writeToParcel writes them; changing one
         * order without the other swaps the fields.
         */
        protected Feature(Parcel in) {
            title = in.readString();
            freeValue = in.readString();
            proValue = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(freeValue);
            dest.writeString(proValue);
        }

        /**
         * Lets the bundle rebuild the Feature list that onSaveInstanceState stores.
         */
        public static final Creator<Feature> CREATOR = new Creator<Feature>() {
            @Override
            public Feature createFromParcel(Parcel in) {
                return new Feature(in);
            }

            @Override
            public Feature[] newArray(int size) {
                return new Feature[size];
            }
        };
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.prov2_dialog;
    }

    /**
     * Both entries stay null until onContentInflated has run.
     */
    @Override
    protected View[] getToggleViews() {
        return new View[] {
                scrollView, bottomPanel
        };
    }

    @Override
    protected String getVideoPath() {
        // Builds an android.resource URI for the raw resource onboarding2 inside this app's own
        // package.
        return "android.resource://" + getContext().getApplicationInfo().packageName + "/raw/onboarding2";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on recreation. A saved list replaces whatever the constructor set, and an absent
        // list leaves features unchanged.
        if (savedInstanceState != null) {
            ArrayList<Feature> list = savedInstanceState.getParcelableArrayList(FEATURES_KEY);
            if (list != null) {
                features = list.toArray(new Feature[0]);
            }

            // Defaults to the top when the key is missing.
            scrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onContentInflated(View rootView, ViewGroup container, Bundle savedInstanceState) {
        super.onContentInflated(rootView, container, savedInstanceState);

        bottomPanel = rootView.findViewById(AppResources.ViewIds.prov2_bottom_panel);

        scrollView = rootView.findViewById(AppResources.ViewIds.prov2_scroll);
        // Posting defers the scroll until the view has been laid out. Before layout the content
        // has no height, so the saved offset could not be reached.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });

        planFreePrice = rootView.findViewById(AppResources.ViewIds.prov2_plan_free_price);
        planFreeInfo = rootView.findViewById(AppResources.ViewIds.prov2_plan_free_info);
        planProPrice = rootView.findViewById(AppResources.ViewIds.prov2_plan_pro_price);
        planProInfo = rootView.findViewById(AppResources.ViewIds.prov2_plan_pro_info);

        final TextFitHelper fh = new TextFitHelper();
        fh.addViews(planFreeInfo, planProInfo);

        // Must run after the four plan views are looked up, because it writes into them.
        bindPlanPrices(rootView);

        comparisonContainer = rootView.findViewById(AppResources.ViewIds.prov2_comparison_inner_container);

        // The order here decides which feature lands in which row, and bindComparison needs this
        // array before it runs.
        comparisonRows = new ViewGroup[] {
                (ViewGroup) rootView.findViewById(AppResources.ViewIds.prov2_comparison_row0),
                (ViewGroup) rootView.findViewById(AppResources.ViewIds.prov2_comparison_row1),
                (ViewGroup) rootView.findViewById(AppResources.ViewIds.prov2_comparison_row2),
                (ViewGroup) rootView.findViewById(AppResources.ViewIds.prov2_comparison_row3),
                (ViewGroup) rootView.findViewById(AppResources.ViewIds.prov2_comparison_row4),
                (ViewGroup) rootView.findViewById(AppResources.ViewIds.prov2_comparison_row5)
        };

        bindComparison(rootView);

        ((TextFitTextView) rootView.findViewById(AppResources.ViewIds.prov2_comparison_free_header)).setMaxLines(1);

        ((TextFitTextView) rootView.findViewById(AppResources.ViewIds.prov2_plan_free_title)).setMaxLines(1);

        // The count string is inserted into the users template.
        usersText = rootView.findViewById(AppResources.ViewIds.prov2_users_text);
        usersText.setText(getContext().getString(AppResources.StringRes.prov2_users,
                getContext().getString(AppResources.StringRes.prov2_users_count)));

        // Reapplies a background given to setBackground before the view existed; zero falls back
        // to the default color.
        setBackground(backgroundResId);

        // bindTimeline must come first, because updateTimeline returns early while timelineLayout
        // is still null.
        bindTimeline(rootView);
        updateTimeline();
    }

    /**
     * Recomputes the timeline dates from the current time each time playback resumes.
     */
    @Override
    protected void resumeVideo() {
        super.resumeVideo();

        updateTimeline();
    }

    /**
     * Returns the live offset of the scroll view, or 0 before the view exists. onSaveInstanceState
     * stores this value.
     */
    public int getScrollPosition() {
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    /**
     * Only looks up the timeline views and sets their text scales; updateTimeline writes the text.
     */
    protected void bindTimeline(View rootView) {
        timelineTitle = rootView.findViewById(AppResources.ViewIds.prov2_timeline_title);

        timelineLayout = rootView.findViewById(AppResources.ViewIds.prov2_timeline_layout);

        timelineStartLabel = rootView.findViewById(AppResources.ViewIds.prov2_timeline_start_label);
        timelineStartDescription = rootView.findViewById(AppResources.ViewIds.prov2_timeline_start_description);

        timelineNotifLabel = rootView.findViewById(AppResources.ViewIds.prov2_timeline_notif_label);
        timelineNotifDescription = rootView.findViewById(AppResources.ViewIds.prov2_timeline_notif_description);

        timelineSubLabel = rootView.findViewById(AppResources.ViewIds.prov2_timeline_sub_label);
        timelineSubDescription = rootView.findViewById(AppResources.ViewIds.prov2_timeline_sub_description);

        // The start and subscription rows share one scale factor, and the notification row between
        // them gets a smaller one.
        final TextView[] infos1 = {
                timelineStartLabel, timelineStartDescription, timelineSubLabel, timelineSubDescription
        };
        for (TextView tv : infos1) {
            ViewUtils.applyTextScale(tv, 0.6f);
        }

        final TextView[] infos2 = {
                timelineNotifLabel, timelineNotifDescription
        };
        for (TextView tv : infos2) {
            ViewUtils.applyTextScale(tv, 0.27f);
        }

        timelineInfo1 = rootView.findViewById(AppResources.ViewIds.prov2_timeline_info1);
        timelineInfo2 = rootView.findViewById(AppResources.ViewIds.prov2_timeline_info2);
        timelineInfo3 = rootView.findViewById(AppResources.ViewIds.prov2_timeline_info3);

        TextFitHelper fh = new TextFitHelper();
        fh.addViews(timelineInfo1, timelineInfo2, timelineInfo3);
    }

    /**
     * For a 7-day trial this is (7 - 2) * 24 = 120 hours. Trials of 2 days or less clamp to 0,
     * which gives today's date.
     */
    protected int getDaysOffsetMin() {
        // hours until two days before the trial ends
        return Math.max(0, getTattooApp().getProTrialDurationDays() - 2) * 24;
    }

    /**
     * Full trial length in hours; for example, 7 days gives 168. updateTimeline shows this as the
     * subscription start date.
     */
    protected int getDaysOffsetFull() {
        return getTattooApp().getProTrialDurationDays() * 24;
    }

    /**
     * Stores the id first so onContentInflated can reapply it, and touches the view only if it
     * already exists. Zero means no drawable and picks the prov2_bg color.
     */
    public void setBackground(int resId) {
        backgroundResId = resId;
        if (scrollView != null) {
            if (resId != 0) {
                scrollView.setBackgroundResource(resId);
            } else {
                scrollView.setBackgroundColor(getContext().getResources().getColor(AppResources.ColorResources.prov2_bg));
            }
        }
    }

    protected void updateTimeline() {
        // Guards calls from resumeVideo or onStateChanged that arrive before bindTimeline has run.
        if (timelineLayout == null) {
            return;
        }

        if (!shouldShowTimeline()) {
            timelineTitle.setVisibility(View.GONE);
            timelineLayout.setVisibility(View.GONE);
        } else {
            timelineTitle.setVisibility(View.VISIBLE);
            timelineLayout.setVisibility(View.VISIBLE);

            timelineStartDescription.setText(getString(AppResources.StringRes.prov3_plan_pro_info,
                    String.valueOf(getTattooApp().getProTrialDurationDays())));

            // Reminder date: now plus getDaysOffsetMin hours.
            String date1 = formatDateAfterHours(getDaysOffsetMin());
            timelineNotifLabel.setText(date1);

            // The same end-of-trial date feeds both the subscription label and the second info
            // line.
            String date2 = formatDateAfterHours(getDaysOffsetFull());
            timelineSubLabel.setText(date2);
            timelineInfo2.setText(getContext().getString(AppResources.StringRes.prov2_timeline_info2, date2));

            // With no known price the description stays blank instead of showing a bare separator.
            String descr = "";
            if (!TextUtils.isEmpty(price)) {
                descr = price + " / " + getContext().getString(AppResources.StringRes.prov3_plan_pro_title);
            }
            timelineSubDescription.setText(descr);
        }
    }

    /**
     * True only while the user is not pro and has not yet used the subscription free trial.
     */
    protected boolean shouldShowTimeline() {
        return !AppConsts.isProVersion(getContext()) && !UsageManager.isSubscriptionFreeTrialUsed(getContext());
    }

    protected void bindComparison(View rootView) {
        TextFitHelper fh = new TextFitHelper();

        // Both bitmaps are decoded once and shared by every row.
        Bitmap featureYesBitmap =
                BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.prov2_comparison_yes);
        Bitmap featureNoBitmap =
                BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.prov2_comparison_no);

        int i = 0;
        // Fills rows in feature order and stops at six, so extra features are not shown. After the
        // loop, i is the number of filled rows.
        for (Feature feature : features) {
            if (i >= comparisonRows.length) {
                break;
            }

            bindRow(comparisonRows[i], feature, fh, featureYesBitmap, featureNoBitmap);

            ++i;
        }

        // Unused rows become INVISIBLE, so they keep their space in the layout. Example: four
        // features fill rows 0 to 3 and hide rows 4 and 5, and then i = 4 selects width 1 and
        // header height 0.1.
        for (int j = i; j < comparisonRows.length; ++j) {
            bindRow(comparisonRows[j], null, fh, featureYesBitmap, featureNoBitmap);
        }

        // Only applies with fewer than six filled rows. Exactly five gives percent width 0.9 and
        // percent height 0.05; fewer than five gives percent width 1 and percent height 0.1.
        if (i < 6) {
            ConstraintLayout.LayoutParams lp =
                    (ConstraintLayout.LayoutParams) comparisonContainer.getLayoutParams();
            lp.matchConstraintPercentWidth = i < 5 ? 1f : 0.9f;
            comparisonContainer.setLayoutParams(lp);

            View v = rootView.findViewById(AppResources.ViewIds.prov2_comparison_free_header);
            lp = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            lp.matchConstraintPercentHeight = i < 5 ? 0.1f : 0.05f;
            v.setLayoutParams(lp);
            final float freeHeaderValue = lp.matchConstraintPercentHeight;

            v = rootView.findViewById(AppResources.ViewIds.prov2_comparison_pro_header);
            lp = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            // The pro header copies the free header's height so that both column headers match.
            lp.matchConstraintPercentHeight = freeHeaderValue;
            v.setLayoutParams(lp);
        }

        // The first row's separator is hidden whatever the number of filled rows.
        comparisonRows[0]
                .findViewById(AppResources.ViewIds.prov2_comparison_row_separator)
                .setVisibility(View.INVISIBLE);
    }

    protected void bindRow(ViewGroup row, Feature feature, TextFitHelper fh, Bitmap yesBitmap,
            Bitmap noBitmap) {
        // A null feature hides the whole row; bindComparison passes null for every unused slot.
        if (feature == null) {
            row.setVisibility(View.INVISIBLE);
            return;
        }

        TextFitTextView label = row.findViewById(AppResources.ViewIds.prov2_comparison_row_text);
        label.setText(feature.title);

        // Labels and text-valued cells from all rows join the single helper that bindComparison
        // passes in.
        fh.addView(label);

        boolean available;
        boolean empty;

        TextFitButton freeIcon = row.findViewById(AppResources.ViewIds.prov2_comparison_row_free_icon);
        // The cells are display-only, so clicks are disabled.
        freeIcon.setClickable(false);

        available = Feature.NULL_AVAILABLE.equals(feature.freeValue);
        empty = TextUtils.isEmpty(feature.freeValue);

        // Text is shown only for a value that is neither the marker nor empty. Otherwise the
        // marker gives the yes icon, and null or empty gives the no icon.
        if (!available && !empty) {
            freeIcon.setText(feature.freeValue);
            fh.addView(freeIcon);
        } else {
            freeIcon.setImage((available ? yesBitmap : noBitmap), new RectF(0, 0, 0, 0), Matrix.ScaleToFit.CENTER);
        }

        TextFitButton proIcon = row.findViewById(AppResources.ViewIds.prov2_comparison_row_pro_icon);
        proIcon.setClickable(false);

        // Same three-way choice as for the free cell.
        available = Feature.NULL_AVAILABLE.equals(feature.proValue);
        empty = TextUtils.isEmpty(feature.proValue);

        if (!available && !empty) {
            proIcon.setText(feature.proValue);
            fh.addView(proIcon);
        } else {
            proIcon.setImage((!available ? noBitmap : yesBitmap), new RectF(0, 0, 0, 0), Matrix.ScaleToFit.CENTER);
        }
    }

    protected void bindPlanPrices(View rootView) {
        // The free price keeps the pro price's format with its numbers zeroed; for example,
        // "$4.99" becomes "$0". A null or empty price passes through unchanged.
        String priceFree = price;
        if (!TextUtils.isEmpty(price)) {
            // replace all numbers with zero
            priceFree = price.replaceAll("[0-9]+[.,]?[0-9]*", "0");
        }

        planFreePrice.setText(priceFree);
        planProPrice.setText(price);
    }

    /**
     * Refreshes the timeline after the base class has handled the state change.
     */
    @Override
    public void onStateChanged(boolean started, boolean ending) {
        super.onStateChanged(started, ending);

        updateTimeline();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copied into an ArrayList because the bundle stores Parcelable lists. Nothing is written
        // when features is null.
        if (features != null) {
            outState.putParcelableArrayList(FEATURES_KEY, new ArrayList<>(Arrays.asList(features)));
        }

        // Reads the live scroll position rather than the scrollY field, so the current offset is
        // kept.
        outState.putInt(SCROLL_Y_KEY, getScrollPosition());
    }

    /**
     * Adds whole hours to the current time and formats the result as day, short month name and
     * four-digit year in the default locale. A new formatter is created on each call.
     */
    private String formatDateAfterHours(int offsetHours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, offsetHours);

        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        return formatter.format(calendar.getTime());
    }
}
