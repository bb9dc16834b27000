/*
 * Adds an alternative subscription plan to the V2 offer screen and lets the user switch between it
 * and the default plan. The altSelected flag is the shared state. Each select method sets it,
 * restyles the plan area, rebinds the info rows, and reruns updateDetails, updateBuyButton and
 * updateTimeline, which all read it. What the buy button does depends on which subscription is
 * already active. Upgrade, downgrade and short-pay taps go to the host activity through Callback2.
 * The alternative plan's prices, info lines and the current selection survive recreation through
 * the saved-state bundle.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ProV3DialogFragment extends ProV2DialogFragment {

    // V3
    protected String[] altSubInfos;
    protected String subPriceOld;
    protected String altSubPrice;

    protected View plansContainer;

    protected View altPlanClick;
    protected View proPlanClick;

    /**
     * True when the alternative plan is the chosen one; it drives the details text, the buy button
     * and timeline visibility.
     */
    protected boolean altSelected;

    protected static final String ALT_SUB_INFOS_KEY = "altSubInfos";
    protected static final String SUB_PRICE_OLD_KEY = "subPriceOld";
    protected static final String ALT_SUB_PRICE_KEY = "altSubPrice";
    protected static final String ALT_SUB_SELECTED_KEY = "altSubSelected";

    /**
     * Host activity, cast in onAttach. The button handlers check it for null before use.
     */
    protected Callback2 callback2;

    /**
     * The hosting activity must implement this interface, or onAttach throws.
     */
    public interface Callback2 {
        void onUpgradeClicked(ProV3DialogFragment fragment);
        void onDowngradeClicked(ProV3DialogFragment fragment);
        void onShortPayClicked(ProV3DialogFragment fragment);
    }

    public static class AltPlanArgs extends FeaturesArgs {
        public final String[] altSubInfos;
        public final String subPriceOld;
        public final String altSubPrice;

        public AltPlanArgs(String[] infos, String price, Feature[] features, String[] altSubInfos,
                String subPriceOld, String altSubPrice) {
            super(infos, price, features);

            this.altSubInfos = altSubInfos;
            this.subPriceOld = subPriceOld;
            this.altSubPrice = altSubPrice;
        }
    }

    /**
     * Copies the alternative-plan fields and passes the rest of the arguments to the V2
     * constructor.
     */
    public ProV3DialogFragment(AltPlanArgs args, boolean showsDialog) {
        super(args, showsDialog);

        this.altSubInfos = args.altSubInfos;
        this.subPriceOld = args.subPriceOld;
        this.altSubPrice = args.altSubPrice;
    }

    public ProV3DialogFragment() {
        super();
    }

    @Override
    protected String getTosText() {
        // Builds six paragraphs separated by blank lines. Paragraphs 3 and 4 take the trial length
        // in days, paragraph 4 also takes the main price, and paragraph 5 takes the alternative
        // price. A null price is written as empty text.
        String trialDays = String.valueOf(getTattooApp().getProTrialDurationDays());
        StringBuilder sb = new StringBuilder();
        sb.append(getString(AppResources.StringRes.prov3_window_tos_info1));
        sb.append("\n\n");

        sb.append(getString(AppResources.StringRes.prov3_window_tos_info2));
        sb.append("\n\n");

        sb.append(getString(AppResources.StringRes.prov3_window_tos_info3, trialDays));
        sb.append("\n\n");

        String priceText = this.price != null ? this.price : "";
        sb.append(getString(AppResources.StringRes.prov3_window_tos_info4, priceText, trialDays));
        sb.append("\n\n");

        priceText = this.altSubPrice != null ? this.altSubPrice : "";
        sb.append(getString(AppResources.StringRes.prov3_window_tos_info5, priceText));
        sb.append("\n\n");

        sb.append(getString(AppResources.StringRes.prov3_window_tos_info6));

        return sb.toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast when the host does not implement Callback2. The rethrown exception keeps
            // the same type and adds the activity to the message.
            callback2 = (Callback2) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement ProV3DialogCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean subActive = AppConsts.isProVersion(getContext()) &&
                UsageManager.isFullVersionFromSubscription(getContext());
        final boolean altActive = AppConsts.isProVersion(getContext()) &&
                UsageManager.isFullVersionFromAltSubscription(getContext());

        // Stored preference under pro_v3_default_plan; when true, the alternative plan is chosen
        // by default.
        final boolean useAlt = PrefsUtil.getBoolean(getContext(),
                "pro_v3_default_plan", false);

        // && binds tighter than ||. So an active alternative subscription always selects it, while
        // the preference applies only when the main subscription is inactive. For example, useAlt
        // true with subActive true gives false.
        altSelected = altActive || useAlt && !subActive;

        // Without saved state the computed choice stands. Otherwise the saved selection below
        // overrides it, defaulting to false if the key is absent.
        if (savedInstanceState == null) {
            return;
        }

        ArrayList<String> list =
                savedInstanceState.getStringArrayList(ALT_SUB_INFOS_KEY);
        // An empty or missing saved list keeps the constructor's infos.
        if (list != null && !list.isEmpty()) {
            this.altSubInfos = list.toArray(new String[0]);
        }

        altSubPrice = savedInstanceState.getString(ALT_SUB_PRICE_KEY);
        altSelected = savedInstanceState.getBoolean(ALT_SUB_SELECTED_KEY);

        subPriceOld = savedInstanceState.getString(SUB_PRICE_OLD_KEY);
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.prov3_dialog;
    }

    @Override
    public void onContentInflated(View rootView, ViewGroup container, Bundle savedInstanceState) {
        super.onContentInflated(rootView, container, savedInstanceState);

        // super already ran bindPlanPrices (the override below), so plansContainer is set before
        // the highlight methods use it.
        if (altSelected) {
            selectAltPlan();
        } else {
            selectDefaultPlan();
        }
    }

    /**
     * Chooses the button from the active subscription and the selected plan. With neither
     * subscription active, the alternative plan gives short pay, and the default plan gives a
     * try-now label if the free trial is unused or a pay label otherwise. With only the
     * alternative active, the alternative plan keeps the base button and the default plan offers
     * an upgrade. With the main subscription active, the alternative plan offers a downgrade and
     * the default plan keeps the base button.
     */
    @Override
    protected void updateBuyButton() {
        // Nothing to do until the button view exists.
        if (buyButton == null) {
            return;
        }

        final boolean altActive = AppConsts.isProVersion(getContext()) &&
                UsageManager.isFullVersionFromAltSubscription(getContext());
        final boolean subActive = AppConsts.isProVersion(getContext()) &&
                UsageManager.isFullVersionFromSubscription(getContext());

        if (!altActive && !subActive) {
            if (altSelected) {
                showBuyShortPayButton();
            } else {
                int prov3_window_buy = AppResources.StringRes.prov3_window_buy_pay;
                if (!UsageManager.isSubscriptionFreeTrialUsed(getContext())) {
                    prov3_window_buy = AppResources.StringRes.pro_window_try_now;
                }
                bindBuyAction(getContext().getString(prov3_window_buy));
            }
        } else if (altActive && !subActive) {
            if (altSelected) {
                super.updateBuyButton();
            } else {
                showUpgradeButton();
            }
        } else if (subActive) {
            if (altSelected) {
                showDowngradeButton();
            } else {
                super.updateBuyButton();
            }
        }
    }

    /**
     * Non-pro users see the selected plan's price text, parsed as HTML; pro users get the base
     * details.
     */
    @Override
    protected void updateDetails() {
        if (detailsText == null) {
            return;
        }

        if (AppConsts.isProVersion(getContext())) {
            super.updateDetails();
        } else {
            CharSequence detailsStr = altSelected
                    ? buildAltPriceText() : buildNewPriceText();
            detailsText.setText(detailsStr);
        }
    }

    /**
     * The timeline shows the main price and the trial, so it is hidden while the alternative plan
     * is selected.
     */
    @Override
    protected boolean shouldShowTimeline() {
        return super.shouldShowTimeline() && !altSelected;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as an ArrayList of strings; nothing is written when the array is null.
        if (altSubInfos != null) {
            outState.putStringArrayList(ALT_SUB_INFOS_KEY, new ArrayList<>(Arrays.asList(altSubInfos)));
        }

        outState.putString(ALT_SUB_PRICE_KEY, altSubPrice);
        outState.putBoolean(ALT_SUB_SELECTED_KEY, altSelected);

        outState.putString(SUB_PRICE_OLD_KEY, subPriceOld);
    }

    /**
     * Extends the V2 price binding with the two plan click areas, which switch the selection.
     */
    @Override
    protected void bindPlanPrices(View rootView) {
        super.bindPlanPrices(rootView);

        plansContainer = rootView.findViewById(AppResources.ViewIds.prov2_plans);

        altPlanClick = rootView.findViewById(AppResources.ViewIds.prov3_plan_alt_click);
        proPlanClick = rootView.findViewById(AppResources.ViewIds.prov3_plan_pro_click);

        altPlanClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                onAltPlanClicked();
            }
        });
        proPlanClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                onProPlanClicked();
            }
        });

        // Overwrites the zeroed free price set by super with the alternative plan's price, and the
        // pro info line then shows the trial length.
        planFreePrice.setText(altSubPrice);
        planProInfo.setText(getString(AppResources.StringRes.prov3_plan_pro_info,
                String.valueOf(getTattooApp().getProTrialDurationDays())));
    }

    /**
     * Nests two formatted lines inside a base template before parsing it as HTML. A missing
     * alternative price becomes empty text.
     */
    protected CharSequence buildAltPriceText() {
        String priceStr = "";
        if (!TextUtils.isEmpty(altSubPrice)) {
            priceStr = altSubPrice;
        }

        String line0 = getString(AppResources.StringRes.prov3_window_details_alt_sub_0, priceStr);
        String line1 = getString(AppResources.StringRes.prov3_window_details_alt_sub_1);
        String text = getString(AppResources.StringRes.prov3_window_details_alt_sub_base, line0, line1);
        return Html.fromHtml(text);
    }

    /**
     * Inserts the main price into the details template and parses it as HTML; a null or empty
     * price becomes empty text.
     */
    protected CharSequence buildNewPriceText() {
        String priceStr = "";
        if (!TextUtils.isEmpty(price)) {
            priceStr = price;
        }

        return Html.fromHtml(getString(AppResources.StringRes.pro_window_details_new, priceStr));
    }

    /**
     * The flag is set first because every update call below reads it.
     */
    protected void selectAltPlan() {
        altSelected = true;

        highlightAltPlan();

        // The info rows switch to the alternative plan's lines; selectDefaultPlan restores the
        // base infos.
        bindInfoRows(getView(), altSubInfos);
        updateDetails();
        updateBuyButton();

        updateTimeline();
    }

    protected void onAltPlanClicked() {
        selectAltPlan();
    }

    protected void selectDefaultPlan() {
        altSelected = false;

        highlightDefaultPlan();

        bindInfoRows(getView(), infos);
        updateDetails();
        updateBuyButton();

        updateTimeline();
    }

    protected void onProPlanClicked() {
        selectDefaultPlan();
    }

    protected void highlightAltPlan() {
        plansContainer.setBackgroundResource(AppResources.DrawableIds.prov3_plans_alt);
    }

    protected void highlightDefaultPlan() {
        plansContainer.setBackgroundResource(AppResources.DrawableIds.prov2_plans);
    }

    /**
     * Replaces the buy button's text and click handler, installing the listener through the
     * throttling helper with CLICK_DELAY_MS.
     */
    protected void showBuyShortPayButton() {
        buyButton.setText(AppResources.StringRes.prov3_window_buy_short_pay);
        ViewUtils.setThrottledOnClickListener(buyButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback2 != null) {
                    callback2.onShortPayClicked(ProV3DialogFragment.this);
                }
            }
        }, CLICK_DELAY_MS);
    }

    /**
     * Used when only the alternative subscription is active and the default plan is selected.
     */
    protected void showUpgradeButton() {
        buyButton.setText(AppResources.StringRes.prov3_window_buy_upgrade);
        ViewUtils.setThrottledOnClickListener(buyButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback2 != null) {
                    callback2.onUpgradeClicked(ProV3DialogFragment.this);
                }
            }
        }, CLICK_DELAY_MS);
    }

    /**
     * Used when the main subscription is active and the alternative plan is selected.
     */
    protected void showDowngradeButton() {
        buyButton.setText(AppResources.StringRes.prov3_window_buy_downgrade);
        ViewUtils.setThrottledOnClickListener(buyButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback2 != null) {
                    callback2.onDowngradeClicked(ProV3DialogFragment.this);
                }
            }
        }, CLICK_DELAY_MS);
    }
}
