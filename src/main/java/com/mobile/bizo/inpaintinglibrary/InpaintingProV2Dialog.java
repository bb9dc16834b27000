/*
 * Pro purchase dialog for the generation app that fills the details and terms text with inpainting
 * strings, the free generate count and the pro results count.
 */
package com.mobile.bizo.inpaintinglibrary;

import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.ProV2DialogFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;

public class InpaintingProV2Dialog extends ProV2DialogFragment {
    public InpaintingProV2Dialog(FeaturesArgs args, boolean autoShow) {
        super(args, autoShow);
    }

    public InpaintingProV2Dialog() {
        super();
    }

    @Override
    protected String formatDetails(String text) {
        String details1 = getContext().getString(R.string.inp_pro_window_details_1, text);
        String details2 = getContext().getString(R.string.inp_pro_window_details_2);
        // The price text goes into the first detail string, and both detail strings then fill the
        // base template.
        String main = getContext().getString(R.string.inp_pro_window_details_base, details1, details2);
        return main;
    }

    @Override
    protected String getTosText() {
        TattooLibraryApp app = getTattooApp();
        int freeGeneratesCount = app.getFreeGeneratesCount();
        int proResultsCount = app.getResultsCountPro();
        // In the pro build the pro count is replaced by the value InpaintingGenerateTask resolves
        // for the app; a null price becomes an empty string, and paragraphs are separated by blank
        // lines.
        if (AppConsts.isProVersion(getContext())) {
            proResultsCount = InpaintingGenerateTask.resolveMaxResultCount(app);
        }

        String tos = new StringBuilder()
                .append(getContext().getString(R.string.inp_pro_window_tos_info1, freeGeneratesCount, proResultsCount)).append("\n\n")
                .append(getContext().getString(R.string.inp_pro_window_tos_info2, price != null ? price : "")).append("\n\n")
                .append(getContext().getString(R.string.inp_pro_window_tos_info3)).append("\n\n")
                .append(getContext().getString(R.string.inp_pro_window_tos_info4)).append("\n\n")
                .append(getContext().getString(R.string.inp_pro_window_tos_info5))
                .toString();
        return tos;
    }
}
