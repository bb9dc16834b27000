/*
 * Pro purchase dialog with a default and an alternate plan whose roles are swapped against the
 * base dialog. After inflation the two plan containers trade horizontal bias, and the click and
 * highlight overrides are crossed the same way, so each visible card keeps its own behavior.
 * bindPlanPrices adds a discount label that compares the alternate price with twelve monthly
 * payments. The terms text lists the free generate count, the pro results count and both prices.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.ProV3DialogFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;

import java.util.Locale;

public class InpaintingProV3Dialog extends ProV3DialogFragment {
    public InpaintingProV3Dialog(AltPlanArgs args, boolean autoShow) {
        super(args, autoShow);
    }

    public InpaintingProV3Dialog() {
        super();
    }

    /**
     * Multiplies the monthly price in bindPlanPrices to get a full year of monthly payments.
     */
    protected int getMonthsPerYear() {
        return 12;
    }

    @Override
    protected String formatDetails(String text) {
        String details1 = getContext().getString(R.string.inp_pro_window_details_1, text);
        String details2 = getContext().getString(R.string.inp_pro_window_details_2);
        String main = getContext().getString(R.string.inp_pro_window_details_base, details1, details2);
        return main;
    }

    @Override
    protected String getTosText() {
        // Requires the app to be an InpaintingBaseActivity; in the pro build the pro count comes
        // from InpaintingGenerateTask, and null prices become empty strings.
        TattooLibraryApp app = (InpaintingBaseActivity) getTattooApp();
        int freeGeneratesCount = app.getFreeGeneratesCount();
        int proResultsCount = app.getResultsCountPro();
        if (AppConsts.isProVersion(getContext())) {
            proResultsCount = InpaintingGenerateTask.resolveMaxResultCount(app);
        }

        String tos = new StringBuilder()
                .append(getString(R.string.prov3_window_tos_info1, freeGeneratesCount, proResultsCount)).append("\n\n")
                .append(getString(R.string.prov3_window_tos_info2)).append("\n\n")
                .append(getString(R.string.prov3_window_tos_info3, price != null ? price : "")).append("\n\n")
                .append(getString(R.string.prov3_window_tos_info4, altSubPrice != null ? altSubPrice : "")).append("\n\n")
                .append(getString(R.string.prov3_window_tos_info5)).append("\n\n")
                .append(getString(R.string.prov3_window_tos_info6)).append("\n\n")
                .append(getString(R.string.prov3_window_tos_info7))
                .toString();
        return tos;
    }

    @Override
    public void onContentInflated(View view, ViewGroup parent, Bundle savedInstanceState) {
        super.onContentInflated(view, parent, savedInstanceState);

        View freePlan = view.findViewById(R.id.prov2_plan_free_container);
        View proPlan = view.findViewById(R.id.prov2_plan_pro_container);
        ConstraintLayout.LayoutParams freePlanParams = (ConstraintLayout.LayoutParams) freePlan.getLayoutParams();
        ConstraintLayout.LayoutParams proPlansParams = (ConstraintLayout.LayoutParams) proPlan.getLayoutParams();
        float free = freePlanParams.horizontalBias;
        // Swaps the two biases so the free and pro cards trade horizontal positions;
        // setLayoutParams applies the changed values.
        freePlanParams.horizontalBias = proPlansParams.horizontalBias;
        proPlansParams.horizontalBias = free;
        freePlan.setLayoutParams(freePlanParams);
        proPlan.setLayoutParams(proPlansParams);
    }

    @Override
    protected void bindPlanPrices(View view) {
        super.bindPlanPrices(view);
        long monthPrice = UsageManager.getSubscriptionPriceMicros(getContext());
        long yearPrice = UsageManager.getAltSubscriptionPriceMicros(getContext());
        String discountText = null;
        if (monthPrice > 0 && yearPrice > 0) {
            // Example: a monthly price of 9,990,000 micros and a yearly price of 59,990,000 give 1
            // - 59.99/119.88 ≈ 0.4996, so the discount is 49.96, which rounds to 50.
            double monthOverAnnual = (1 - (double) yearPrice / (monthPrice * getMonthsPerYear())) * 100.0;
            int discount = (int) Math.round(monthOverAnnual);
            // Both prices must be positive to avoid dividing by zero, and only results strictly
            // between 0 and 100 are shown; a zero, negative or full discount leaves the text null.
            if (discount > 0 && discount < 100) {
                // Locale.US keeps the digits ASCII whatever the device locale; 50 becomes "50%".
                discountText = String.format(Locale.US, "%d%%", discount);
            }
        }

        // The pro card's info is cleared, and the free card shows the discount in red, or nothing
        // when no discount was computed.
        planProInfo.setText(null);
        planFreeInfo.setText(discountText != null ? getString(R.string.prov3_plan_free_info, discountText) : null);
        planFreeInfo.setTextColor(Color.RED);
    }

    @Override
    protected CharSequence buildNewPriceText() {
        // A null or empty price passes "" into the template, and the result is rendered as HTML.
        return Html.fromHtml(formatDetails(!TextUtils.isEmpty(price) ? price : ""));
    }

    @Override
    protected void onAltPlanClicked() {
        // These four overrides are crossed to match the swapped card positions: clicks and
        // highlights on one card go to the other plan's base method.
        selectDefaultPlan();
    }

    @Override
    protected void onProPlanClicked() {
        selectAltPlan();
    }

    @Override
    protected void highlightAltPlan() {
        super.highlightDefaultPlan();
    }

    @Override
    protected void highlightDefaultPlan() {
        super.highlightAltPlan();
    }
}
