/*
 * Builds a scrolling list of other apps from the more-apps config. Tapping a row opens that app's
 * store page. onCreate adds the title first and then one row per app entry. onPostCreate copies
 * the title's colour onto the rows.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.common.AppLibraryApp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the maker's other apps; a tap opens the app's store page. The list is the "more apps"
 * config (AppLibraryApp.getMoreAppsManager()): {"apps": [{"package": "...", "name": "..."}]}.
 */
public class MoreAppsList extends Activity {

    /** Package names of the maker's other apps. */
    public static final String[] PACKAGES = {"com.games.bizo.TattooStudio", "com.mobile.bizo.videofilters", "com.mobile.bizo.reverse"};

    protected View rootView;
    protected TextView titleView;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp converted to pixels. At a density of 2.0 this is 32 px, used around the list and
        // above and below each row.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        titleView = new TextView(this);
        titleView.setTextSize(24);
        // The title is child 0. onPostCreate relies on this and starts colouring at index 1.
        list.addView(titleView);
        JSONArray apps;
        try {
            // A null config, invalid JSON or a missing "apps" key all lead to an empty list,
            // leaving only the title.
            apps = new JSONObject(((AppLibraryApp) getApplication()).getMoreAppsManager().getConfig()).getJSONArray("apps");
        } catch (Exception e) {
            apps = new JSONArray();
        }
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            // Entries that are not objects are skipped, and so is the running app's own package.
            if (app == null || getPackageName().equals(app.optString("package"))) {
                continue;
            }
            final String packageName = app.optString("package");
            TextView row = new TextView(this);
            // An entry without "name" shows its package name instead.
            row.setText(app.optString("name", packageName));
            row.setTextSize(18);
            row.setPadding(0, pad, 0, pad);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The market: URI asks the system to open the store page for that package.
                    BrowserUtils.openUrl(MoreAppsList.this, "market://details?id=" + packageName);
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        rootView = scroll;
        setContentView(rootView);
    }

    /** Rows take the title's colour, which a subclass may have set in its onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Every child after the title is a row TextView, so the cast holds.
        for (int i = 1; i < list.getChildCount(); i++) {
            ((TextView) list.getChildAt(i)).setTextColor(titleView.getCurrentTextColor());
        }
    }
}
