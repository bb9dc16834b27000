/*
 * Shows a full-screen dialog where the user browses tattoos in a grid grouped under category
 * headers. The dialog also offers tabs, a side drawer, two sort toggles, a comma-separated tag
 * search and an optional filter strip, and it reports picks back to the host activity through
 * TattooChooserActions. onCreateView builds a TattooGridAdapter, whose applyFilter flattens
 * categories, tattoos, pro-only and load-more rows into one visibleItems list; sort changes,
 * search text, filters, load-more taps and favorite toggles all rerun applyFilter, and tabs and
 * drawer entries then scroll by finding a header's index in that list. Thumbnails load in the
 * background, are queued in a deque and are applied on the main thread by a handler loop that runs
 * every 16 ms until destroy clears the adapter's activity. onDestroyView unhooks the store
 * listeners, destroys the adapter and frees bitmaps, while the static columnCount and
 * activeReportDialog are shared by every instance.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.BitmapRecycler;
import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.CommonLoadException;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ObjectPool;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.tattoolibrary.social.UsersContentItem;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TattooChooserDialogFragment extends BaseTattooFragment {
    /**
     * Argument key; when true, the buy-all container stays hidden even for users without premium,
     * both at creation and in onStateChanged.
     */
    public static final String HIDE_BUY_ALL_KEY = "hideBuyAll";
    /**
     * Argument key holding a category id, or CATEGORY_FIRST_ORDINARY, to scroll to once the view
     * is built; ids that match no filtered category are ignored by selectCategoryByKey.
     */
    public static final String DEFAULT_CATEGORY_NAME_KEY = "defaultCategoryName";

    public static final int COLUMNS_THREE = 3;
    /**
     * Pseudo category id used by the main tab; selectCategoryByKey resolves it to the first
     * filtered category whose id is not custom, texts or favs, so it never equals a real id in
     * updateTabSelection.
     */
    protected static final String CATEGORY_FIRST_ORDINARY = "categoryFirstOrdinary";
    /**
     * Saved-state key holding the SortMethod name; it is restored in onCreateView before
     * setupSortButtons applies it.
     */
    protected static final String SORT_METHOD_KEY = "sortMethod";
    protected static final String SEARCH_ENABLED_KEY = "searchEnabled";
    /**
     * Static so that the report dialog created inside the adapter's click listener can be
     * dismissed from onDestroyView; it holds only the most recently created dialog.
     */
    protected static AlertDialog activeReportDialog;
    /**
     * Shared by the fragment and the static adapter. It stays 0 until the first onCreateView reads
     * the preference, then holds 2 or 3; because it is only set while below 2, later instances
     * keep the first value.
     */
    protected static int columnCount;

    protected LinearLayout adLayout;
    protected RecyclerView recyclerView;
    protected ViewGroup buyAllContainer;
    protected View buyAllButton;

    protected ViewGroup sortPopularityView;
    protected ViewGroup sortNewView;

    protected View drawerButton;
    protected View searchButton;
    protected ClearableAutoCompleteTextView searchView;

    protected ViewGroup tabContainer;
    protected ViewGroup appTattoosTab;
    protected ViewGroup customTattoosTab;
    protected ViewGroup textTattoosTab;
    protected ViewGroup favsTattoosTab;
    /**
     * Maps each tab view that was set up to the category id it jumps to; its size is used as the
     * count of visible tabs, and selectTab looks views up here.
     */
    protected Map<View, String> tabCategories = new HashMap<>();

    protected DrawerMenu drawerMenu;

    protected TattooChooserActions actionsListener;
    protected TattooGridAdapter adapter;
    protected GridLayoutManager gridLayoutManager;

    protected TextFitHelper textFitter;
    protected Bitmap clearBitmap;

    protected boolean hideBuyAll;

    /**
     * Remains null when the layout has no selector container or the app supplies no filters.
     */
    protected CategoryFilter optionSelector;

    protected Dialog dialog;
    /**
     * Overwritten from saved state in onCreateView, then pushed to the buttons and the adapter by
     * setupSortButtons.
     */
    protected SortMethod sortMethod = SortMethod.POPULAR;

    protected int getLayoutResId() {
        return AppResources.LayoutRes.tattoo_chooser;
    }

    /**
     * Multiplying by 1.0F and casting back leaves the pixel counts as they are, so this is the
     * full display size.
     */
    protected Point getWindowSize() {
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 1.0F);
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 1.0F);
        return new Point(w, h);
    }

    /**
     * The listener maps the chosen filter to the adapter's search term, with null clearing it,
     * which reruns applyFilter; the drawer is rebuilt afterwards because the set of filtered
     * categories may have changed. Needs both the adapter and drawerMenu to exist, which is why
     * onCreateView calls this last.
     */
    protected void setupOptionSelector(final View parent) {
        final ViewGroup selectorContainer = (ViewGroup) parent.findViewById(getOptionSelectorId());
        if (selectorContainer == null) {
            return;
        }

        CategoryFilter.Filter[] filters = getTattooApp().getChooserFilters();
        if (filters == null || filters.length == 0) {
            selectorContainer.setVisibility(View.GONE);
            return;
        }

        optionSelector = new CategoryFilter(selectorContainer, filters);
        optionSelector.setOnFilterSelectedListener(new CategoryFilter.OnFilterSelectedListener() {
            @Override
            public void onFilterSelected(CategoryFilter optionSelector, CategoryFilter.Filter filter) {
                // Guards against a filter event arriving after onDestroyView has destroyed and
                // nulled the adapter.
                if (adapter != null) {
                    String term = null;
                    if (filter != null) {
                        term = filter.text;
                    }
                    adapter.setSearchTerm(term);
                    drawerMenu.setItems(getDrawerItems());
                }
            }
        });
        // Starts with the last filter in the array selected.
        optionSelector.selectFilter(filters[filters.length - 1]);
    }

    /**
     * Subclasses override this to name their selector container; the base value 0 is passed to
     * findViewById, and a null result makes setupOptionSelector skip the whole filter strip.
     */
    protected int getOptionSelectorId() {
        return 0;
    }

    /**
     * The boolean argument tells whether the search field was visible before a state save; it is
     * not a Bundle. The suggestion list is built from adapter.getTagNames, so the adapter must
     * already exist when this runs.
     */
    protected void setupSearch(View parent, boolean savedInstanceState) {
        searchButton = parent.findViewById(AppResources.IdRes.tattooChooser_searchButton);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        hideSearch();
                    } else {
                        showSearch();
                    }
                }
            });
        }

        searchView = (ClearableAutoCompleteTextView) parent.findViewById(AppResources.IdRes.tattooChooser_search);
        // A copy is sorted so that the adapter's returned set is left as it is; suggestions appear
        // in alphabetical order.
        List<String> tags = new ArrayList<>(adapter.getTagNames());
        Collections.sort(tags);
        ArrayAdapter<String> tagsAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                tags);

        searchView.setAdapter(tagsAdapter);

        // Threshold 1 shows suggestions after a single typed character.
        searchView.setThreshold(1);
        // CommaTokenizer lets the user pick several tags in a row; applyFilter later splits on any
        // run of non-letters, so commas and spaces both separate tags.
        searchView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including setText("") from hideSearch, selectTab or the drawer,
                // reruns the adapter filter with the whole current text.
                adapter.applyFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion is treated as finishing the entry, so the keyboard closes
                // and the field loses focus.
                hideKeyboard();
                searchView.clearFocus();
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // clearFocus is posted to run after the editor action has been handled; returning
                // false leaves the default DONE handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.clearFocus();
                        }
                    });
                }

                return false;
            }
        });

        // Owned by the fragment; onDestroyView detaches it from the search view first and then
        // recycles it.
        clearBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.tattoo_chooser_search_clear);
        searchView.setClearBitmap(clearBitmap);
        searchView.setHint(AppResources.StringRes.tattoo_chooser_search_hint);

        // On a fresh start hideSearch also clears any text, deselects the button and hides the
        // keyboard.
        if (savedInstanceState) {
            showSearch();
        } else {
            hideSearch();
        }
    }

    /**
     * The host activity must implement TattooChooserActions; otherwise a ClassCastException with a
     * descriptive message is thrown, so attaching to a non-conforming host fails at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.actionsListener = (TattooChooserActions) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTattooChooserActionSelected");
        }
    }

    /**
     * textFitter must exist before setupTab runs because each tab registers its label with it. The
     * app tab is always created; the custom, texts and favs tabs are created and made visible only
     * when the adapter currently lists those category ids.
     */
    protected void setupTabs(View parent) {
        textFitter = new TextFitHelper();

        appTattoosTab = setupTab(parent, AppResources.IdRes.tattooChooser_tabAppTattoos,
                AppResources.DrawableIds.category_tattoos,
                AppResources.StringRes.tattoo_chooser_tab_app_tattoos,
                CATEGORY_FIRST_ORDINARY);
        if (hasCustomTab()) {
            customTattoosTab = setupTab(parent, AppResources.IdRes.tattooChooser_tabCustomTattoos,
                    AppResources.DrawableIds.category_custom,
                    AppResources.StringRes.tattoo_chooser_tab_custom_tattoos,
                    "custom");
            customTattoosTab.setVisibility(View.VISIBLE);
        }
        if (hasTextTab()) {
            textTattoosTab = setupTab(parent, AppResources.IdRes.tattooChooser_tabTextTattoos,
                    AppResources.DrawableIds.category_texts,
                    AppResources.StringRes.tattoo_chooser_tab_text_tattoos,
                    "texts");
            textTattoosTab.setVisibility(View.VISIBLE);
        }
        if (hasFavsTab()) {
            favsTattoosTab = setupTab(parent, AppResources.IdRes.tattooChooser_tabFavsTattoos,
                    AppResources.DrawableIds.category_favs,
                    AppResources.StringRes.tattoo_chooser_tab_favs_tattoos,
                    "favs");
            favsTattoosTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the adapter's filtered and sorted category copy, so a category dropped by the current
     * search term counts as absent.
     */
    protected boolean hasCategory(String id) {
        for (TattooItem item : adapter.getCategories()) {
            if (id.equals(item.getId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments can be null when the fragment was created without a Bundle; in that case
        // the buy-all option stays enabled.
        hideBuyAll = getArguments() != null && getArguments().getBoolean(HIDE_BUY_ALL_KEY, false);
        // Requests a black, full-screen, title-less dialog theme; onCreateDialog passes getTheme
        // to the Dialog it builds.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    protected boolean hasCustomTab() {
        return hasCategory("custom");
    }

    protected boolean hasTextTab() {
        return hasCategory("texts");
    }

    protected boolean hasFavsTab() {
        return hasCategory("favs");
    }

    /**
     * Marks the tabs whose category id equals the given id; categoryId must not be null. Example:
     * scrolling into an ordinary category such as flowers matches no mapped id, since the app tab
     * holds the pseudo id, so the fallback below lights the app tab; scrolling to favs lights only
     * the favs tab.
     */
    protected void updateTabSelection(String categoryId) {
        boolean hasSelection = false;
        for (Map.Entry<View, String> e : tabCategories.entrySet()) {
            boolean selected = categoryId.equals(e.getValue());
            hasSelection |= selected;
            e.getKey().setSelected(selected);
        }

        // Keeps one tab highlighted whenever the active category has no dedicated tab.
        if (!hasSelection) {
            appTattoosTab.setSelected(true);
        }
    }

    /**
     * The container must exist in the layout because it is used without a null check. The tab is
     * wired to selectTab and recorded in tabCategories, which drives both tab highlighting and the
     * decision to hide the tab bar.
     */
    protected ViewGroup setupTab(View parent, int containerId, int imageId, int textId, String categoryId) {
        final ViewGroup tab = (ViewGroup) parent.findViewById(containerId);

        ImageView image = (ImageView) tab.findViewById(AppResources.IdRes.tattooChooserTab_icon);
        TextFitTextView textView = (TextFitTextView) tab.findViewById(AppResources.IdRes.tattooChooserTab_text);
        image.setImageResource(imageId);

        textFitter.addView(textView);

        textView.setText(textId);

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });

        // Registering here is what makes the tab count in onCreateView and the lookups in
        // selectTab and updateTabSelection aware of this tab.
        tabCategories.put(tab, categoryId);

        return tab;
    }

    /**
     * Clicking the already selected toggle does nothing, which avoids a needless refilter. The
     * final setSortMethod call applies the restored or default method and therefore needs the
     * adapter and drawerMenu, both built earlier in onCreateView.
     */
    protected void setupSortButtons(View parent) {
        sortPopularityView = (ViewGroup) parent.findViewById(AppResources.IdRes.tattooChooser_sortPopularity);
        TextView popularityLabel = (TextView) parent.findViewById(AppResources.IdRes.tattooChooser_sortPopularityLabel);

        sortNewView = (ViewGroup) parent.findViewById(AppResources.IdRes.tattooChooser_sortNew);
        TextView newLabel = (TextView) parent.findViewById(AppResources.IdRes.tattooChooser_sortNewLabel);

        sortPopularityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    setSortMethod(SortMethod.POPULAR);
                }
            }
        });

        sortNewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    setSortMethod(SortMethod.NEW);
                }
            }
        });

        // Both labels are dimmed to 80% of their alpha.
        ViewUtils.setAlphaFactor(popularityLabel, 0.8F);
        ViewUtils.setAlphaFactor(newLabel, 0.8F);

        setSortMethod(sortMethod);
    }

    /**
     * Keeps the two toggles mutually exclusive and pushes the method to the adapter, which resorts
     * and refilters at once; the drawer is rebuilt because category order depends on the sort.
     */
    protected void setSortMethod(SortMethod method) {
        sortMethod = method;
        sortPopularityView.setSelected(method == SortMethod.POPULAR);
        sortNewView.setSelected(method == SortMethod.NEW);

        adapter.setSortOrder(method);
        drawerMenu.setItems(getDrawerItems());
    }

    /**
     * Returns true only when a filtered category with that id exists, after scrolling to it.
     * Example: with filtered categories [custom, flowers, skulls] and the pseudo id,
     * findFirstCategoryExcept skips custom and flowers is selected. If every category is excluded,
     * the pseudo id stays unresolved and nothing matches; a null id also matches nothing.
     */
    protected boolean selectCategoryByKey(String requestedId) {
        if (CATEGORY_FIRST_ORDINARY.equals(requestedId)) {
            TattooItem firstOrdinaryCategory = adapter.findFirstCategoryExcept("custom", "texts", "favs");
            if (firstOrdinaryCategory != null) {
                requestedId = firstOrdinaryCategory.getId();
            }
        }
        for (TattooItem category : adapter.getCategories()) {
            if (category.getId().equals(requestedId)) {
                selectCategory(category);
                return true;
            }
        }

        return false;
    }

    /**
     * The order of the steps matters. The adapter must exist before the drawer items are built,
     * drawerMenu before setupSortButtons because setSortMethod rebuilds it, the adapter's tags
     * before setupSearch, the tabs before the category listener, and everything before
     * setupOptionSelector.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResId(), container, false);

        // Pan mode shifts the window when the keyboard opens instead of resizing the grid.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Runs only while the static column count is unset, so the preference is read once per
        // process.
        if (columnCount < 2) {
            boolean threeColumnsByDefault = getTattooApp().isThreeColumnsByDefault();
            // The stored preference wins; the app-wide default is used only when nothing has been
            // stored yet.
            boolean threeColumns = PrefsUtil.getBoolean(getContext(), "chooser_three_columns_enabled", Boolean.valueOf(threeColumnsByDefault)).booleanValue();
            columnCount = threeColumns ? COLUMNS_THREE : 2;
        }

        if (savedInstanceState != null) {
            String methodName = savedInstanceState.getString(SORT_METHOD_KEY, "");
            // valueOf throws for an empty or unknown name, and the catch then keeps the current
            // sort method.
            try {
                sortMethod = SortMethod.valueOf(methodName);
            } catch (Exception e) {
                //Ignore, keep default
            }
        }

        adLayout = (LinearLayout) root.findViewById(AppResources.IdRes.tattooChooser_adLayout);
        tabContainer = (ViewGroup) root.findViewById(AppResources.IdRes.tattooChooser_tabContainer);

        buyAllContainer = (ViewGroup) root.findViewById(AppResources.IdRes.tattooChooser_buyAllContainer);
        buyAllButton = root.findViewById(AppResources.IdRes.tattooChooser_buyAll);

        // Hidden for premium users or when the caller asked for it; onStateChanged keeps this in
        // sync later.
        buyAllContainer.setVisibility(isPremiumActive() || hideBuyAll ? View.GONE : View.VISIBLE);

        buyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionsListener != null) {
                    actionsListener.onBuyAllClick(TattooChooserDialogFragment.this);
                }
            }
        });

        // Change callbacks are posted to the RecyclerView, so they run on its thread after the
        // current work. They are skipped once the adapter is gone or while a layout pass is
        // running, because RecyclerView rejects change notifications during layout. Each position
        // that shows the picture is then rebound.
        getTattooApp().getLocalStore().setChangeListener(new LocalStore.OnPictureChangedListener() {
            @Override
            public void onPictureChanged(final FilePicture picture, boolean visible) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || recyclerView.isComputingLayout()) {
                            return;
                        }
                        // A picture can appear more than once, for example in its own category and
                        // under favorites, so every listed position is refreshed; null means the
                        // picture is not visible.
                        List<Integer> positions = adapter.getTattooPositions(picture.getName());
                        if (positions != null && !positions.isEmpty()) {
                            for (Integer position : positions) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }
                });
            }
        });

        recyclerView = (RecyclerView) root.findViewById(AppResources.IdRes.tattooChooser_grid);

        // Without an item animator, notifyItemChanged rebinds rows in place with no change
        // animation.
        recyclerView.setItemAnimator(null);

        // createAdapter builds all data and runs the first applyFilter, so the category list is
        // ready for the tab and drawer setup below.
        adapter = createAdapter();
        // Overlay bitmaps must be set before the first bind, since applyThumbnail draws them over
        // every thumbnail.
        adapter.setLockBitmap(getMainActivity().getLockBitmap(), getMainActivity().getLockSizeObtainer());
        adapter.setNewBitmap(getMainActivity().getNewLabelBitmap(), getMainActivity().getNewLabelSizeObtainer());
        adapter.setTattooClickListener(new TattooGridAdapter.OnTattooClickListener() {
            @Override
            public void onTattooClick(Thumbnail tattoo, TattooItem category) {
                Picture picture = (Picture) tattoo;
                // Only pictures that report themselves available are forwarded to the host; taps
                // on the others are ignored here.
                if (actionsListener != null && picture.isAvailable(getActivity())) {
                    actionsListener.onTattooSelected(TattooChooserDialogFragment.this, picture, category);
                }
            }
        });
        adapter.setProOnlyClickListener(new TattooGridAdapter.OnProOnlyClickListener() {
            @Override
            public void onProOnlyClick(ProOnlyItem proOnly) {
                if (actionsListener != null) {
                    actionsListener.onProOnlyClick(TattooChooserDialogFragment.this, proOnly);
                }
            }
        });
        // Same refresh pattern as the local store listener, keyed by the extra tattoo's id, which
        // is looked up against picture names in the adapter's position map.
        getTattooApp().getExtraTattoos().setListener(new ExtraTattoosLoader.ExtraTattoosListener() {
            @Override
            public void onExtraTattooChanged(final String tattooId, boolean isAccessible) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || recyclerView.isComputingLayout()) {
                            return;
                        }
                        List<Integer> positions = adapter.getTattooPositions(tattooId);
                        if (positions != null && !positions.isEmpty()) {
                            for (Integer position : positions) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }
                });
            }
        });

        recyclerView.setAdapter(adapter);

        // The adapter builds the layout manager so that its span lookup reads visibleItems and so
        // that the adapter can later ask it for the first visible position in
        // updateActiveCategory.
        gridLayoutManager = adapter.createLayoutManager(getActivity());
        recyclerView.setLayoutManager(gridLayoutManager);

        DrawerLayout drawerLayout = (DrawerLayout) root.findViewById(AppResources.IdRes.tattooChooser_drawerLayout);

        // The drawer lists the two special entries followed by the categories. Special entries
        // call the host and close the drawer; a category entry clears the search, scrolls to its
        // header, closes the drawer and syncs the tab highlight.
        drawerMenu = new DrawerMenu(getActivity(),
                drawerLayout,
                getDrawerItems(),
                new DrawerMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(DrawerMenu drawerMenu, TattooItem item) {
                        if (item instanceof BuyProCategory) {
                            if (actionsListener != null) {
                                actionsListener.onSpecialItemOne(TattooChooserDialogFragment.this);
                            }

                            drawerMenu.close();
                        } else if (item instanceof ShareAppCategory) {
                            if (actionsListener != null) {
                                actionsListener.onShareClick(TattooChooserDialogFragment.this);
                            }
                            drawerMenu.close();
                        } else {
                            // Clearing the text goes through the TextWatcher, which reruns
                            // applyFilter with an empty query, so a header that a search had
                            // hidden is back in visibleItems before its index is looked up.
                            if (searchView != null) {
                                searchView.setText("");
                            }

                            TattooChooserDialogFragment.this.selectCategory(item);
                            drawerMenu.close();

                            // Called directly because scrolling alone does not notify the category
                            // listener until rows are bound.
                            updateTabSelection(item.getId());
                        }
                    }
                });

        drawerButton = root.findViewById(AppResources.IdRes.tattooChooser_drawerButton);

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerMenu.open();
            }
        });

        setupSortButtons(root);

        // Search visibility is restored only from saved state; a fresh dialog starts with search
        // hidden.
        boolean searchShouldBeVisible = false;
        if (savedInstanceState != null) {
            searchShouldBeVisible = savedInstanceState.getBoolean(SEARCH_ENABLED_KEY, false);
        }
        setupSearch(root, searchShouldBeVisible);
        setupTabs(root);
        // With only the app tab present the tab bar adds nothing, so it is hidden.
        if (tabCategories.size() < 2) {
            tabContainer.setVisibility(View.GONE);
        }

        // Set only after the tabs exist, because the callback from onBindViewHolder calls
        // updateTabSelection, which walks tabCategories and touches the app tab.
        adapter.setCategoryListener(new TattooGridAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(TattooItem category) {
                if (category != null) {
                    updateTabSelection(category.getId());
                }
            }
        });
        // Passing null looks up no category id, so selectCategoryByKey finds nothing, the grid
        // scrolls to position 0 and every tab is deselected.
        selectTab(null);
        String categoryToSelect = null;
        if (getArguments() != null) {
            categoryToSelect = getArguments().getString(DEFAULT_CATEGORY_NAME_KEY);
        }
        // A requested default category overrides the scroll to the top done just above.
        if (categoryToSelect != null) {
            selectCategoryByKey(categoryToSelect);
        }

        // Last, because selecting the initial filter can change the search term, and its listener
        // refilters and rebuilds the drawer.
        setupOptionSelector(root);

        return root;
    }

    /**
     * Subclasses can override this to supply their own adapter; the expandable flag decides
     * whether long categories are cut off with a load-more row.
     */
    protected TattooGridAdapter createAdapter() {
        return new TattooGridAdapter(getMainActivity(), getMainActivity().getTattooRepository(), getTattooApp().isChooserCategoriesExpandable());
    }

    /**
     * Reruns the filter with the last query, so changes in lock, pro-only or availability state
     * show up without losing the user's search.
     */
    public void reloadTattoos() {
        if (adapter != null) {
            adapter.reapplyFilter();
        }
    }

    /**
     * Requires searchView to be set, because its window token identifies the window whose keyboard
     * is closed.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    protected boolean isSearchVisible() {
        return searchView.getVisibility() == View.VISIBLE;
    }

    /**
     * The text is cleared only when it is non-empty, which avoids a needless refilter through the
     * TextWatcher.
     */
    protected void hideSearch() {
        searchButton.setSelected(false);
        if (!TextUtils.isEmpty(searchView.getText())) {
            searchView.setText("");
        }
        searchView.setVisibility(View.GONE);
        searchView.clearFocus();
        hideKeyboard();
    }

    /**
     * Focus is requested before showSoftInput because the input method only opens for the focused
     * view.
     */
    protected void showSearch() {
        searchView.setShowSoftInputOnFocus(true);
        searchButton.setSelected(true);
        searchView.setVisibility(View.VISIBLE);
        searchView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);
    }

    /**
     * Clears the search first so that every header is present, then scrolls to the tab's category,
     * or to the top when it is not found. Finally it highlights only the tapped tab; the app tab
     * maps to CATEGORY_FIRST_ORDINARY and so scrolls to the first ordinary category.
     */
    protected void selectTab(View v) {
        if (searchView != null) {
            searchView.setText("");
        }
        // tabCategories.get returns null for a view that is not a tab, including null, and that
        // finds no category.
        boolean found = selectCategoryByKey(tabCategories.get(v));
        if (!found) {
            scrollToPosition(0);
        }
        for (View button : tabCategories.keySet()) {
            button.setSelected(v == button);
        }
    }

    /**
     * Scrolls so that the category's header sits at the top of the grid, using its position in the
     * current visible list.
     */
    protected void selectCategory(TattooItem node) {
        scrollToPosition(adapter.indexOfCategory(node));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Back press first closes an open drawer and only dismisses the dialog when the drawer
        // is already closed.
        dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (drawerMenu != null && drawerMenu.isOpen()) {
                    drawerMenu.close();
                } else {
                    super.onBackPressed();
                }
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * setAdapter(null) runs before adapter.destroy, so the RecyclerView recycles its rows while
     * the adapter still has its activity, and onViewRecycled can hand bitmaps back to the
     * thumbnail cache. destroy then clears that cache and nulls the activity, which also ends the
     * handler loop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The store listeners are removed first, so no new refresh is posted against a view that
        // is being torn down.
        getTattooApp().getLocalStore().setChangeListener(null);
        getTattooApp().getExtraTattoos().setListener(null);

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }

        // The clear bitmap is detached from the view before it is recycled below, so the view
        // never draws a recycled bitmap.
        if (searchView != null && searchView instanceof ClearableAutoCompleteTextView) {
            searchView.setClearBitmap(null);
        }

        if (clearBitmap != null) {
            clearBitmap.recycle();
            clearBitmap = null;
        }

        // Drops every entry from the app-wide bitmap cache once the chooser's views are gone.
        AppConsts.bitmapCache.evictAll();

        // Dismissal errors are swallowed, for example when the dialog's window has already gone;
        // the static field is cleared in any case.
        if (activeReportDialog != null) {
            try {
                activeReportDialog.dismiss();
            } catch (Throwable e) {
                // Just in case
            }
            activeReportDialog = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that click callbacks arriving after detach skip the host, since each call
        // site checks for null.
        this.actionsListener = null;
    }

    /**
     * Requires gridLayoutManager, which is set in onCreateView. The adapter is notified of a full
     * change first, and then the item is placed flush with the top, at offset 0.
     */
    protected void scrollToPosition(int position) {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        gridLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ends the timing entry under that name once the dialog is visible to the user.
        TattooLibraryApp.tracer.stop("MainActivity_showNewTattoosDialog");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum name, which SortMethod.valueOf turns back into the method in
        // onCreateView.
        outState.putString(SORT_METHOD_KEY, sortMethod.name());
        outState.putBoolean(SEARCH_ENABLED_KEY, isSearchVisible());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns a new list each time, with the buy-pro and share entries always first and the
     * categories following only once the adapter exists.
     */
    protected List<TattooItem> getDrawerItems() {
        List<TattooItem> result = new ArrayList<>();

        result.add(new BuyProCategory());
        result.add(new ShareAppCategory());
        if (adapter != null) {
            result.addAll(adapter.getCategories());
        }
        return result;
    }

    /**
     * The ad is requested only when the view exists and the layout has an ad container; the base
     * class is marked initialized in every case.
     */
    @Override
    protected void markInitialized() {
        if (getView() != null && adLayout != null) {
            showAdPlacement(getTattooApp().getChooserAdUnitId(),
                    getTattooApp().getChooserAdPlacementId(),
                    adLayout,
                    true);
        }

        super.markInitialized();
    }

    @Override
    public void onStateChanged(boolean premium, boolean purchased) {
        super.onStateChanged(premium, purchased);

        // Refiltering rebuilds the pro-only rows, which depend on AppConsts.isProVersion, and
        // rebinds the lock overlays.
        reloadTattoos();

        if (buyAllContainer != null) {
            buyAllContainer.setVisibility(premium || hideBuyAll ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Flattens categories into a list of mixed row types: TattooItem headers, Picture thumbnails,
     * ProOnlyItem and LoadMoreItem rows. After every filter it rebuilds lookup maps from positions
     * to headers and from picture names to positions, and it loads thumbnails through a shared
     * cache and a loader queue.
     */
    public static class TattooGridAdapter extends RecyclerView.Adapter {
        /**
         * Row kinds returned by getItemViewType; any other object yields -1, for which
         * onCreateViewHolder returns null.
         */
        protected static final int VIEW_TYPE_CATEGORY = 0;
        protected static final int VIEW_TYPE_TATTOO = 1;
        protected static final int VIEW_TYPE_PRO_ONLY = 2;
        protected static final int VIEW_TYPE_LOAD_MORE = 3;

        /**
         * Padding in dp that is passed to the header title's text style.
         */
        protected static final float CATEGORY_PADDING_DP = 20;
        /**
         * Maximum text size given to the header link's text-fit view.
         */
        protected static final float CATEGORY_LINK_SIZE = 40;

        protected MainActivity activity;
        /**
         * Each tattoo's category, filled in initData and keyed by the tattoo objects, so clicks
         * and lock checks pass that category along even when the tattoo is shown under favorites.
         */
        protected HashMap<Thumbnail, TattooItem> tattooCategory;
        /**
         * Position to the nearest header at or above it; rebuilt after each filter and read by
         * updateActiveCategory.
         */
        protected HashMap<Integer, TattooItem> positionToCategory;
        protected OnTattooClickListener tattooClickListener;
        /**
         * Categories that pass the search term, in sorted order with trending, pro-only and custom
         * moved into place; callers only receive copies.
         */
        protected List<TattooItem> filteredCategories;
        /**
         * The rows currently shown, in order; positions in the maps and in RecyclerView refer to
         * this list.
         */
        protected List<Object> visibleItems;
        /**
         * Every category from the manager plus favorites at the end and trending at the front when
         * enabled; the sort in applyFilter reorders only filteredCategories.
         */
        protected List<TattooItem> allCategories;
        protected List<Object> items;
        protected OnCategorySelectedListener categorySelectedListener;
        protected OnProOnlyClickListener proOnlyClickListener;
        protected GridLayoutManager layoutManager;
        protected TattooItem activeCategory;
        /**
         * Term from the filter strip, matched against whole categories with hasTag; it is separate
         * from the free-text query, which filters single rows.
         */
        protected String searchTerm;
        /**
         * Last free-text query; every refilter that is not a new search reuses it so that the
         * user's search survives sort, favorite and load-more changes.
         */
        protected String currentQuery;
        protected boolean reportEnabled;
        protected Bitmap lockBitmap;
        protected Bitmap newLabelBitmap;
        protected GridPictureImageView.SizeObtainer lockSizeObtainer;
        protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;
        /**
         * Thumbnails finished by the loader wait here until the main-thread handler loop applies
         * them to their holders.
         */
        protected BlockingDeque<PendingThumbnail> pendingThumbnails;
        protected Handler handler;
        /**
         * Always shown last and never dropped by the search, so it must be non-null.
         */
        protected TattooItem favoritesCategory;
        /**
         * Present only when trending is enabled and the manager provides one; its children keep
         * their own order.
         */
        protected TattooItem trendingCategory;
        protected boolean categoriesExpandable;
        /**
         * Categories whose load-more row was tapped; they are listed in full instead of being cut
         * at getItemsPerRow.
         */
        protected Set<TattooItem> reportedIds;
        /**
         * Localized tag label to every tattoo and category carrying it; the search matches query
         * words against these keys by prefix.
         */
        protected HashMap<String, Set<Object>> tagIndex;
        /**
         * Picture name to every position where that picture is visible, used to refresh rows when
         * a store reports a change.
         */
        protected LinkedHashMap<String, List<Integer>> categoryPositions;
        protected SortMethod sortMethod = SortMethod.POPULAR;

        public TattooGridAdapter(MainActivity activity, PicturesManager picturesManager) {
            this(activity, picturesManager, false);
        }

        /**
         * The Handler is bound to the constructing thread's looper, so construction must happen on
         * the main thread for thumbnails to be applied there. activity is set before initData
         * because applyFilter reads the app through it.
         */
        public TattooGridAdapter(MainActivity activity, PicturesManager picturesManager, boolean categoriesExpandable) {
            this.activity = activity;
            this.categoriesExpandable = categoriesExpandable;
            pendingThumbnails = new LinkedBlockingDeque<>();
            handler = new Handler();
            // Applies thumbnails loaded in the background on the main thread until the adapter is destroyed
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // destroy nulls the activity, so the next tick neither drains the queue nor
                    // reposts itself, and the loop ends.
                    if (TattooGridAdapter.this.activity != null) {
                        while (!pendingThumbnails.isEmpty()) {
                            PendingThumbnail pending = pendingThumbnails.poll();
                            applyThumbnail(pending.tattoo, pending.bitmap, pending.holder);
                        }
                        // Once a frame: posting at once again would keep the main thread busy.
                        handler.postDelayed(this, 16);
                    }
                }
            });

            // Builds the maps and the tag index and runs the first applyFilter, so the adapter has
            // rows as soon as it is constructed.
            initData(picturesManager);

            // Read once; the report button visibility follows this value for the adapter's
            // lifetime.
            reportEnabled = activity.getApp().isReportEnabled();
        }

        private void setViewHeight(View symmetricLabelView, int height) {
            ViewGroup.LayoutParams params = symmetricLabelView.getLayoutParams();
            params.height = height;
            symmetricLabelView.setLayoutParams(params);
        }

        public void setTattooClickListener(OnTattooClickListener listener) {
            tattooClickListener = listener;
        }

        /**
         * Example: visibleItems [H1, t1, t2, H2, t3] maps 0, 1 and 2 to H1 and 3 and 4 to H2;
         * positions before any header map to null.
         */
        protected void rebuildPositionToCategory() {
            positionToCategory.clear();
            TattooItem category = null;
            for (int i = 0; i < visibleItems.size(); ++i) {
                if (visibleItems.get(i) instanceof TattooItem) {
                    category = (TattooItem) visibleItems.get(i);
                }

                positionToCategory.put(i, category);
            }
        }

        public void reapplyFilter() {
            applyFilter(currentQuery);
        }

        /**
         * Reports the header that owns the top visible row, and only when it differs from the last
         * reported one, so tab highlighting follows scrolling without repeated callbacks. An empty
         * grid gives NO_POSITION, which maps to null.
         */
        protected void updateActiveCategory() {
            if (layoutManager == null || categorySelectedListener == null) {
                return;
            }

            int topItemPosition = layoutManager.findFirstVisibleItemPosition();
            TattooItem category = positionToCategory.get(topItemPosition);
            if (category != activeCategory) {
                categorySelectedListener.onCategorySelected(category);
                activeCategory = category;
            }
        }

        /**
         * Only pictures are indexed. Example: a tattoo at position 4 in its category and again at
         * position 40 under favorites is stored as name to [4, 40], so both rows refresh together.
         */
        protected void rebuildCategoryPositions() {
            categoryPositions.clear();
            for (int i = 0; i < visibleItems.size(); ++i) {
                if (visibleItems.get(i) instanceof Picture) {
                    String id = ((Picture) visibleItems.get(i)).getName();
                    List<Integer> positions = categoryPositions.get(id);
                    if (positions == null) {
                        positions = new ArrayList<>();
                        categoryPositions.put(id, positions);
                    }
                    positions.add(i);
                }
            }
        }

        protected CategoryViewHolder createCategoryViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            View root = layoutInflater.inflate(AppResources.LayoutRes.tattoo_chooser_category, viewGroup, false);

            return new CategoryViewHolder(root);
        }

        protected LoadMoreViewHolder createLoadMoreViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            View root = layoutInflater.inflate(AppResources.LayoutRes.tattoo_chooser_load_more, viewGroup, false);

            return new LoadMoreViewHolder(root);
        }

        protected ProOnlyViewHolder createProOnlyViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            View root = layoutInflater.inflate(AppResources.LayoutRes.tattoo_chooser_pro_only, viewGroup, false);

            return new ProOnlyViewHolder(root);
        }

        /**
         * Headers, pro-only rows and load-more rows span the full width; tattoos take one cell.
         * The column count is captured when the manager is built, and positions past the end of
         * the list get one cell.
         */
        public GridLayoutManager createLayoutManager(Context context) {
            final int columns = columnCount;
            layoutManager = new GridLayoutManager(context, columns);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    Object o = position < visibleItems.size() ? visibleItems.get(position) : null;
                    if (o instanceof TattooItem) {
                        return columns;
                    } else if (o instanceof ProOnlyItem) {
                        return columns;
                    } else if (o instanceof LoadMoreItem) {
                        return columns;
                    } else {
                        return 1;
                    }
                }
            });

            return layoutManager;
        }

        /**
         * Clears the shared thumbnail cache and drops the activity and listeners; afterwards the
         * handler loop stops and load callbacks skip their work. applyFilter reads the activity,
         * so the adapter should not be refiltered once destroyed.
         */
        public void destroy() {
            if (activity != null && MainActivity.getTattooThumbCache() != null) {
                MainActivity.getTattooThumbCache().clear();
            }

            activity = null;
            tattooClickListener = null;
            proOnlyClickListener = null;
            categorySelectedListener = null;
        }

        protected TattooViewHolder createTattooViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            View root = layoutInflater.inflate(AppResources.LayoutRes.tattoo_chooser_tattoo, viewGroup, false);

            return new TattooViewHolder(root);
        }

        /**
         * Rebuilds the rows in stages: filter categories by the search term, sort them, pin
         * special categories, expand each into rows, append favorites, then narrow by the query.
         * Ends by rebuilding both lookup maps and notifying a full data change.
         */
        public void applyFilter(String query) {
            // Null and the empty string both count as no query.
            boolean noQuery = TextUtils.isEmpty(query);

            List<Object> fullList = new ArrayList<>();
            filteredCategories.clear();
            TattooItem proOnlyItem = null;
            for (TattooItem category : allCategories) {
                // Favorites, trending and pro-only categories pass any search term; when several
                // pro-only categories exist, only the last one is remembered for repositioning.
                if (TextUtils.isEmpty(searchTerm) || category.hasTag(searchTerm) || category == favoritesCategory || category == trendingCategory || category.isProOnly()) {
                    filteredCategories.add(category);
                }
                if (category.isProOnly()) {
                    proOnlyItem = category;
                }
            }
            // The categories are sorted, and then each category's child list is sorted in place,
            // so the shared Picture lists are reordered too.
            Collections.sort(filteredCategories, sortMethod.sortCategories);

            for (TattooItem category : filteredCategories) {
                if (category != trendingCategory) {
                    Collections.sort(category.getChildren(), sortMethod.sortTattoos);
                }
            }

            // Under POPULAR trending moves to the front; under NEW it is left out entirely.
            if(trendingCategory != null) {
                filteredCategories.remove(trendingCategory);
                if (sortMethod == SortMethod.POPULAR) {
                    filteredCategories.add(0, trendingCategory);
                }
            }

            // Example: [trending, a, b, pro] becomes [trending, pro, a, b]; when pro is the only
            // category it goes to index 0.
            if (proOnlyItem != null) {
                filteredCategories.remove(proOnlyItem);
                filteredCategories.add(!filteredCategories.isEmpty() ? 1 : 0, proOnlyItem);
            }

            // Runs after the trending and pro moves, so custom ends up ahead of both. Example:
            // [trending, pro, a, custom] becomes [custom, trending, pro, a], but only under
            // POPULAR and when the app enables it.
            TattooItem customCategory = activity.getApp().getTattooStore().getCustomCategory();
            if (customCategory != null && activity.getApp().isCustomCategoryFirst() && sortMethod == SortMethod.POPULAR) {
                filteredCategories.remove(customCategory);
                filteredCategories.add(0, customCategory);
            }

            // With 3 columns ceil(10 / 3) = 4 rows, so 12 tattoos; with 2 columns 5 rows, so 10.
            int limit = getItemsPerRow();
            // Favorites is skipped here and added last below, so it always ends the list.
            for (TattooItem category : filteredCategories) {
                if (category != favoritesCategory) {
                    fullList.add(category);
                    // A pro-only category shown without pro gets its header and a single unlock
                    // row instead of its tattoos.
                    if (category.isProOnly() && !AppConsts.isProVersion(activity)) {
                        fullList.add(new ProOnlyItem(category));
                    } else if (noQuery && categoriesExpandable && !reportedIds.contains(category)) {
                        for (int i = 0; i < Math.min(category.getChildren().size(), limit); ++i) {
                            fullList.add(category.getChildren().get(i));
                        }
                        if (category.getChildren().size() > limit) {
                            fullList.add(new LoadMoreItem(category));
                        }
                    } else {
                        fullList.addAll(category.getChildren());
                    }
                }
            }

            // The favorites header and its children are appended even when empty; in query mode an
            // empty favorites header is later trimmed as a trailing header.
            fullList.add(favoritesCategory);
            fullList.addAll(favoritesCategory.getChildren());

            // Stored before the rebuild so that reapplyFilter, the load-more and favorite handlers
            // and setSortOrder repeat this same query.
            currentQuery = query;
            visibleItems.clear();
            // Without a query every built row is shown, including the pro-only and load-more rows.
            if (noQuery) {
                visibleItems.addAll(fullList);
            } else {
                // Starts from all built rows and keeps only objects found in the tag index, so
                // pro-only and load-more rows, which are never indexed, disappear during a search.
                Set<Object> foundObjects = new HashSet<>(fullList);
                // Lowercases the query and splits it on runs of non-letters. Example: "Rose,
                // skull" gives ["rose", "skull"], and a row must match both words; a leading
                // separator yields an empty first word, which matches every key.
                String[] tags = query.toLowerCase(Locale.getDefault()).split("\\P{L}+");
                for (String tag : tags) {
                    Set<Object> tagMatches = new HashSet<>();
                    // A word matches any tag key that starts with it, so "ros" matches a "roses"
                    // tag; headers are matched too, because initData indexes each category under
                    // its tattoos' tags.
                    for (Map.Entry<String, Set<Object>> e : tagIndex.entrySet()) {
                        if (e.getKey().toLowerCase(Locale.getDefault()).startsWith(tag)) {
                            tagMatches.addAll(e.getValue());
                        }
                    }
                    //Check intersection between tagMatches and last found nodes
                    foundObjects.retainAll(tagMatches);
                }

                //Always display favorites category
                foundObjects.add(favoritesCategory);

                //Always display trending category
                if (trendingCategory != null) {
                    // Trending is re-added because its tattoos may not be indexed, which keeps its
                    // header from being dropped by the search.
                    foundObjects.add(trendingCategory);
                }

                // Walks the rows in order; whenever a new header comes up while the last kept row
                // is also a header, that earlier header had no matches and is removed.
                for (Object o : fullList) {
                    //Remove a category header left without items
                    if (o instanceof TattooItem && !visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooItem) {
                        visibleItems.remove(visibleItems.size() - 1);
                    }
                    // Membership is tested against the intersected set, so the relative order of
                    // fullList is kept.
                    if (foundObjects.contains(o)) {
                        visibleItems.add(o);
                    }
                }

                //Check once again for last empty category
                if (!visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooItem) {
                    visibleItems.remove(visibleItems.size() - 1);
                }
            }

            // Both maps must be rebuilt before notifying, because binding reads positionToCategory
            // and store callbacks read the position map.
            rebuildCategoryPositions();
            rebuildPositionToCategory();
            notifyDataSetChanged();
        }

        /**
         * Returns a copy of the index keys, which are localized labels.
         */
        public Set<String> getTagNames() {
            return new HashSet<>(tagIndex.keySet());
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        /**
         * Thumbnail is tested before TattooItem, so an object that is both is treated as a tattoo
         * row.
         */
        @Override
        public int getItemViewType(int position) {
            Object o = visibleItems.get(position);

            if (o instanceof Thumbnail) {
                return VIEW_TYPE_TATTOO;
            } else if (o instanceof TattooItem) {
                return VIEW_TYPE_CATEGORY;
            } else if (o instanceof ProOnlyItem) {
                return VIEW_TYPE_PRO_ONLY;
            } else if (o instanceof LoadMoreItem) {
                return VIEW_TYPE_LOAD_MORE;
            } else {
                return -1;
            }
        }

        /**
         * A copy, so callers such as the drawer cannot change the adapter's filtered list.
         */
        public List<TattooItem> getCategories() {
            return new ArrayList<>(filteredCategories);
        }

        /**
         * Returns -1 when the header is not visible, for example after a search removed it.
         */
        public int indexOfCategory(TattooItem category) {
            return visibleItems.indexOf(category);
        }

        /**
         * Rounds 10 items up to whole rows: 2 columns give 10 and 3 columns give 12.
         */
        protected int getItemsPerRow() {
            double rows = Math.ceil(10 * 1.0F / columnCount);
            return (int) rows * columnCount;
        }

        /**
         * Returns the first filtered category in sorted order whose id is not excluded, any
         * category when exclusions is null, and null when every category is excluded or none
         * exist.
         */
        public TattooItem findFirstCategoryExcept(String... exclusions) {
            Set<String> exclusionSet = exclusions != null ? new HashSet<>(Arrays.asList(exclusions)) : null;
            if (filteredCategories != null) {
                for (TattooItem category : filteredCategories) {
                    if (exclusionSet != null && exclusionSet.contains(category.getId())) {
                        continue;
                    }

                    return category;
                }
            }

            return null;
        }

        /**
         * Returns null for tags with no label entry, and initData drops those tags from the index.
         */
        protected String resolveTagName(String tagName, Map<String, LocalizedLabel> tagLabels) {
            LocalizedLabel label = tagLabels.get(tagName);
            return (label != null) ? label.getLabel(activity) : null;
        }

        /**
         * Null when the picture has no visible row.
         */
        public List<Integer> getTattooPositions(String id) {
            return categoryPositions.get(id);
        }

        /**
         * Every child is cast to Picture, so categories must hold only pictures. Each tag set
         * receives both the tattoo and its category, so a header survives a search whenever one of
         * its tattoos matches.
         */
        protected void initData(PicturesManager picturesManager) {
            tattooCategory = new HashMap<>();
            positionToCategory = new HashMap<>();
            filteredCategories = new ArrayList<>();
            allCategories = new ArrayList<>(picturesManager.getCategories());
            categoryPositions = new LinkedHashMap<>();
            tagIndex = new HashMap<>();
            visibleItems = new ArrayList<>();
            items = new ArrayList<>();
            reportedIds = new HashSet<>();

            // Tags are indexed under their localized labels, so the search and the suggestions use
            // the displayed words rather than raw ids.
            Map<String, LocalizedLabel> tagLabels = picturesManager.getTagsById();
            for (TattooItem category : allCategories) {
                items.add(category);
                for (Thumbnail tattoo : category.getChildren()) {
                    items.add(tattoo);
                    tattooCategory.put(tattoo, category);
                    for (String tag : ((Picture) tattoo).getTags()) {
                        tag = resolveTagName(tag, tagLabels);
                        if (tag == null) {
                            continue;
                        }

                        Set<Object> tagObjects = tagIndex.get(tag);
                        if (tagObjects == null) {
                            tagObjects = new HashSet<>();
                            tagIndex.put(tag, tagObjects);
                        }

                        tagObjects.add(tattoo);
                        tagObjects.add(category);
                    }
                }
            }

            // Favorites and trending are added only after indexing, so their own entries never
            // land in the tag index; applyFilter adds them back explicitly.
            this.favoritesCategory = picturesManager.getFavoritesCategory();
            allCategories.add(favoritesCategory);

            if (this.activity.getApp().isTrendingEnabled()) {
                this.trendingCategory = picturesManager.getTrendingCategory();
                if (trendingCategory != null) {
                    allCategories.add(0, trendingCategory);
                }
            }
            // Builds the first rows with no query; searchTerm is still null here, so every
            // category passes.
            applyFilter(null);
        }

        /**
         * Tries to decode into a bitmap taken from the thumbnail cache to reuse memory; on any
         * failure the bitmap goes back to the cache and a new thumbnail is created from the
         * picture instead.
         */
        protected Bitmap loadThumbnail(final Picture tattoo) {
            if (activity != null && MainActivity.getTattooThumbCache() != null && MainActivity.getTattooThumbCache() != null) {
                Bitmap recycled = MainActivity.getTattooThumbCache().take();
                if (recycled != null) {
                    try {
                        BitmapUtils.decodeInto(new BitmapUtils.InputStreamSource() {
                            @Override
                            public InputStream open() throws IOException {
                                return tattoo.openInputStream(activity);
                            }
                        }, recycled);
                        return recycled;
                    } catch (CommonLoadException e) {
                        MainActivity.getTattooThumbCache().release(recycled);
                    } catch (Exception e) {
                        MainActivity.getTattooThumbCache().release(recycled);
                    }
                }
            }

            // Also reached when no activity or cache exists or the cache has no spare bitmap.
            return tattoo.createThumbnail(activity);
        }

        /**
         * After binding, the top-row category is rechecked, so tab highlighting updates as new
         * rows appear during scrolling.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            if (viewType == VIEW_TYPE_TATTOO) {
                bindTattoo((TattooViewHolder) holder, position);
            } else if (viewType == VIEW_TYPE_CATEGORY) {
                bindCategory((CategoryViewHolder) holder, position);
            } else if (viewType == VIEW_TYPE_PRO_ONLY) {
                bindProOnly((ProOnlyViewHolder) holder, position);
            } else if (viewType == VIEW_TYPE_LOAD_MORE) {
                bindLoadMore((LoadMoreViewHolder) holder, position);
            }

            updateActiveCategory();
        }

        /**
         * An unknown view type yields a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == VIEW_TYPE_TATTOO) {
                viewHolder = createTattooViewHolder(layoutInflater, viewGroup);
            } else if (viewType == VIEW_TYPE_CATEGORY) {
                viewHolder = createCategoryViewHolder(layoutInflater, viewGroup);
            } else if (viewType == VIEW_TYPE_PRO_ONLY) {
                viewHolder = createProOnlyViewHolder(layoutInflater, viewGroup);
            } else if (viewType == VIEW_TYPE_LOAD_MORE) {
                viewHolder = createLoadMoreViewHolder(layoutInflater, viewGroup);
            }

            return viewHolder;
        }

        /**
         * Unavailable tattoos entering the screen are marked as viewed, and file-backed ones are
         * registered with the local store, whose change listener the fragment uses to refresh the
         * matching rows.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder.getItemViewType() == VIEW_TYPE_TATTOO) {
                final TattooViewHolder tattooHolder = (TattooViewHolder) holder;
                Picture tattoo = tattooHolder.tattoo;
                if (activity != null && !tattoo.isAvailable(activity)) {
                    activity.getApp().getExtraTattoos().markViewed(tattoo.getName());
                    if (tattoo instanceof FilePicture) {
                        activity.getApp().getLocalStore().register((FilePicture) tattoo);
                    }
                }
            }
        }

        /**
         * Mirrors the attach step by unregistering file pictures that are still unavailable when
         * they leave the screen.
         */
        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder.getItemViewType() == VIEW_TYPE_TATTOO) {
                final TattooViewHolder tattooHolder = (TattooViewHolder) holder;
                Picture tattoo = tattooHolder.tattoo;
                if (activity != null && tattoo != null && !tattoo.isAvailable(activity)) {
                    if (tattoo instanceof FilePicture) {
                        activity.getApp().getLocalStore().unregister((FilePicture) tattoo);
                    }
                }
            }
        }

        /**
         * Hands the row's bitmap to the thumbnail cache under the tattoo's name, so a later bind
         * of the same tattoo can find it with lookup. The pending load for this holder is
         * cancelled, and tattoo is cleared so that late loader results fail the identity check.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder.getItemViewType() == VIEW_TYPE_TATTOO) {
                final TattooViewHolder tattooHolder = (TattooViewHolder) holder;
                GridPictureImageView imageView = tattooHolder.thumbnailView;
                final Bitmap bitmap = imageView.getBitmap();
                // The view is emptied before the bitmap is stored, so the cached bitmap is no
                // longer drawn by this row.
                imageView.setBitmaps(null, null, null, null);
                if (bitmap != null && activity != null && MainActivity.getTattooThumbCache() != null) {
                    MainActivity.getTattooThumbCache().store(bitmap, tattooHolder.tattoo.getName());
                } else if (bitmap != null) {
                    Logger.warn("test", "onViewRecycled, RECYCLE ERROR");
                }

                if (activity != null && tattooHolder.tattoo != null) {
                    activity.getApp().getThumbnailLoader().removeFromQueue(tattooHolder.tattoo, tattooHolder);
                }

                tattooHolder.tattoo = null;
            }

            super.onViewRecycled(holder);
        }

        /**
         * The header link comes from category.getCategory; a null, empty or whitespace-only value
         * hides both the link and its icon.
         */
        protected void bindCategory(CategoryViewHolder holder, int position) {
            final TattooItem category = (TattooItem) visibleItems.get(position);
            holder.titleView.setText(category.getLocalizedName(activity));
            ViewUtils.applyTextStyle(holder.titleView, 0.35F, ViewUtils.dpToPx(activity, CATEGORY_PADDING_DP), null);
            holder.linkView.setMaxLines(1);
            holder.linkView.setMaxSize(CATEGORY_LINK_SIZE);
            holder.linkView.setMovementMethod(LinkMovementMethod.getInstance());

            String link = category.getCategory();

            boolean hasLink = !TextUtils.isEmpty(link != null ? link.trim() : link);
            if (hasLink) {
                // Wraps the link in an HTML anchor with a localized label; LinkMovementMethod, set
                // above, makes the span clickable.
                String text = "<a href=\"" + link + "\">" + activity.getString(AppResources.StringRes.tattoo_chooser_link_label) + "</a>";
                Spanned htmlText = Html.fromHtml(text);
                holder.linkView.setText(htmlText);
            }
            holder.linkView.setVisibility(hasLink ? View.VISIBLE : View.GONE);
            holder.linkIconView.setVisibility(hasLink ? View.VISIBLE : View.GONE);
        }

        /**
         * A tap adds the category to the expanded set and refilters with the same query, so the
         * category lists all its tattoos and this row disappears.
         */
        protected void bindLoadMore(LoadMoreViewHolder holder, int position) {
            final LoadMoreItem item = (LoadMoreItem) visibleItems.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportedIds.add(item.category);
                    applyFilter(currentQuery);
                }
            });
        }

        /**
         * The unlock button forwards the category's placeholder to the pro-only listener, and the
         * fragment passes it on to the host.
         */
        protected void bindProOnly(ProOnlyViewHolder holder, int position) {
            final ProOnlyItem item = (ProOnlyItem) visibleItems.get(position);
            holder.unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (proOnlyClickListener != null) {
                        proOnlyClickListener.onProOnlyClick(item);
                    }
                }
            });
        }

        /**
         * Binds one tattoo cell: background, scale and aspect ratio, overlays, priority text,
         * favorite and report buttons. It then shows whatever bitmap the view already holds, and
         * for available tattoos without one it tries the cache and then the loader.
         */
        protected void bindTattoo(final TattooViewHolder holder, int position) {
            final Picture tattoo = (Picture) visibleItems.get(position);
            // Plain resource pictures use a different background and stretch to fill the cell.
            boolean plainTattoo = tattoo instanceof PlainResourcePicture;
            holder.itemView.setBackgroundResource(plainTattoo ? AppResources.DrawableIds.tattoo_chooser_generate_bg_selector : AppResources.DrawableIds.tattoo_chooser_selector);
            holder.thumbnailView.setScaleType(plainTattoo ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            holder.tattoo = tattoo;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.tattooContainer.getLayoutParams();
            // With 2 columns cells are 10:8, wider than tall; with 3 columns they are square.
            String ratio = columnCount == 2 ? "10:8" : "1:1";
            params.dimensionRatio = ratio;
            holder.tattooContainer.setLayoutParams(params);
            holder.thumbnailView.setLockSizeObtainer(lockSizeObtainer);
            holder.thumbnailView.setNewLabelSizeObtainer(newLabelSizeObtainer);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tattooClickListener != null) {
                        tattooClickListener.onTattooClick(tattoo, tattooCategory.get(tattoo));
                    }
                }
            });

            // Reapplying the view's own bitmap refreshes the overlays and visibilities; previous
            // and new bitmaps are the same here, so nothing is released.
            Bitmap thumbnail = holder.thumbnailView.getBitmap();
            applyThumbnail(tattoo, thumbnail, holder);

            holder.priorityLabel.setText(tattoo.getPriorityText());
            ViewUtils.setAlphaFactor(holder.priorityLabel, 0.6F);

            // Set fav button
            holder.favButton.setSelected(favoritesCategory.getChildren().contains(tattoo));
            // Toggle: the tattoo is always removed first and re-added only if the button was not
            // selected. Example: an unselected button adds it once, a selected one leaves it
            // removed; the list is then persisted and refiltered so the favorites section updates.
            holder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoritesCategory.getChildren().remove(tattoo);
                    if (!v.isSelected()) {
                        favoritesCategory.addChildren(tattoo);
                    }
                    UsageManager.setFavTattoosFromList(activity, favoritesCategory.getChildren());
                    applyFilter(currentQuery);
                }
            });

            holder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity == null) {
                        return;
                    }
                    // A tattoo already reported on this device only shows a toast; otherwise the
                    // dialog records the report and, when stats are enabled, sends a TattooReport
                    // event.
                    if (UsageManager.isTattooReported(activity, tattoo.getName())) {
                        Toast.makeText(activity, AppResources.StringRes.tattoo_already_reported, Toast.LENGTH_SHORT).show();
                    } else {
                        // Kept in the static field so onDestroyView can dismiss it.
                        activeReportDialog = UsersContentViewerFragment.createReportDialog(activity, new UsersContentViewerFragment.ReportListener() {
                            @Override
                            public void onReportSelected(UsersContentItem.ReportReason reason) {
                                if (activity.getApp().isStatEventsEnabled()) {
                                    MainActivity.sendStatEventParts(activity, "TattooReport", tattoo.getName(), reason.toString(), 1L);
                                }
                                UsageManager.setTattooReported(activity, tattoo.getName(), true);
                            }
                        });
                    }
                }
            });

            // Hidden when reporting is disabled and for simple layer items and plain resource
            // pictures.
            holder.reportButton.setVisibility(reportEnabled && !(tattoo instanceof SimpleLayerItem) && !(tattoo instanceof PlainResourcePicture) ? View.VISIBLE : View.GONE);

            // Loading happens only for available tattoos whose view has no bitmap yet.
            if (tattoo.isAvailable(activity) && thumbnail == null) {
                ReusableBitmapItem pool = MainActivity.getTattooThumbCache();
                // A cached bitmap stored under the same name by onViewRecycled is reused directly,
                // with no loader round trip.
                Bitmap bitmap = pool != null ? pool.lookup(tattoo.getName()) : null;
                if (bitmap != null) {
                    applyThumbnail(tattoo, bitmap, holder);
                } else {
                    activity.getApp().getThumbnailLoader().enqueue(tattoo, new ThumbnailLoader.LoadCallback() {
                        @Override
                        public void onBitmapLoaded(Picture loadedTattoo, Bitmap loadedBitmap) {
                            // The holder may have been recycled or rebound to another tattoo by
                            // the time the load finishes; a bitmap for a tattoo the holder no
                            // longer shows goes back to the cache instead.
                            if (holder.tattoo != loadedTattoo) {
                                BitmapRecycler recycler = MainActivity.getTattooThumbCache();
                                if (recycler != null && loadedBitmap != null) {
                                    recycler.release(loadedBitmap);
                                }
                            } else if (activity != null) {
                                // Results are queued rather than applied here, and the handler
                                // loop applies them on the main thread.
                                PendingThumbnail pending = new PendingThumbnail(loadedTattoo, loadedBitmap, holder);
                                pendingThumbnails.add(pending);
                            }
                        }
                    }, holder);
                }
            }
        }

        /**
         * When the holder no longer shows this tattoo, the bitmap goes back to the cache, or a
         * warning is logged when there is nothing to release. Otherwise the thumbnail and overlays
         * are set, and a different previous bitmap is returned to the cache. This path reads the
         * activity, so it needs one.
         */
        protected void applyThumbnail(Picture tattoo, final Bitmap thumbnail, TattooViewHolder holder) {
            if (holder.tattoo == tattoo) {
                // The new-label overlay appears only for items the activity reports as new.
                Bitmap newLabel = activity.isItemNew(tattoo) ? newLabelBitmap : null;
                // The lock overlay appears when the tattoo is not accessible within its original
                // category.
                Bitmap lockLabel = activity.isItemAccessible(tattoo, tattooCategory.get(tattoo)) ? null : lockBitmap;
                Bitmap prevBitmap = holder.thumbnailView.getBitmap();
                String resName = tattoo.getLabel();
                boolean hasLabel = !TextUtils.isEmpty(resName);
                holder.thumbnailView.setBitmaps(thumbnail, lockLabel, newLabel, null);
                if (holder.labelView != null) {
                    if (hasLabel) {
                        holder.labelView.setMaxLines(2);
                        holder.labelView.setMaxSize(50.0F);
                        holder.labelView.setText(resName);
                    }
                    holder.labelView.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
                }
                // A null thumbnail shows the spinner; INVISIBLE for the priority label and
                // favorite button keeps their space in the layout while loading.
                holder.loadingView.setVisibility(thumbnail == null ? View.VISIBLE : View.GONE);
                holder.priorityLabel.setVisibility(thumbnail != null ? View.VISIBLE : View.INVISIBLE);
                holder.favButton.setVisibility(tattoo.isSaveable() && thumbnail != null ? View.VISIBLE : View.INVISIBLE);

                // Skipped when the previous bitmap is the same one being applied, which would
                // otherwise put a bitmap still in use back into the cache.
                if (prevBitmap != null && prevBitmap != thumbnail && activity != null && MainActivity.getTattooThumbCache() != null) {
                    MainActivity.getTattooThumbCache().release(prevBitmap);
                }
            } else {
                if (thumbnail != null && activity != null && MainActivity.getTattooThumbCache() != null) {
                    MainActivity.getTattooThumbCache().release(thumbnail);
                } else {
                    Logger.warn("test", "onThumbnailLoaded, RECYCLE ERROR");
                }
            }
        }

        /**
         * Changing the term reruns the filter with the current query.
         */
        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            applyFilter(currentQuery);
        }

        public void setCategoryListener(OnCategorySelectedListener onCategorySelectedListener) {
            this.categorySelectedListener = onCategorySelectedListener;
        }

        public void setLockBitmap(Bitmap lockBitmap, GridPictureImageView.SizeObtainer lockSizeObtainer) {
            this.lockBitmap = lockBitmap;
            this.lockSizeObtainer = lockSizeObtainer;
        }

        public void setNewBitmap(Bitmap labelBitmap, GridPictureImageView.SizeObtainer labelSizeObtainer) {
            this.newLabelBitmap = labelBitmap;
            this.newLabelSizeObtainer = labelSizeObtainer;
        }

        public void setProOnlyClickListener(OnProOnlyClickListener onProOnlyClickListener) {
            this.proOnlyClickListener = onProOnlyClickListener;
        }

        /**
         * Resorts and refilters at once with the current query.
         */
        public void setSortOrder(SortMethod sortMethod) {
            this.sortMethod = sortMethod;
            applyFilter(currentQuery);
        }

        /**
         * Holds the header title, the optional link and its icon.
         */
        protected static class CategoryViewHolder extends RecyclerView.ViewHolder {
            protected final TextView titleView;
            protected final TextFitTextView linkView;
            protected final ImageView linkIconView;

            public CategoryViewHolder(View root) {
                super(root);
                titleView = (TextView) root.findViewById(AppResources.IdRes.tattooChooser_categoryTitle);
                linkView = (TextFitTextView) root.findViewById(AppResources.IdRes.tattooChooser_categoryLink);
                linkIconView = (ImageView) root.findViewById(AppResources.IdRes.tattooChooser_categoryLinkIcon);
            }
        }

        protected static class ProOnlyViewHolder extends RecyclerView.ViewHolder {
            protected final TextFitButton unlockButton;

            public ProOnlyViewHolder(View root) {
                super(root);
                unlockButton = (TextFitButton) root.findViewById(AppResources.IdRes.tattooChooser_proOnlyUnlock);
            }
        }

        protected static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
            protected final ViewGroup loadMoreContainer;

            public LoadMoreViewHolder(View root) {
                super(root);
                loadMoreContainer = (ViewGroup) root.findViewById(AppResources.IdRes.tattooChooser_loadMoreContainer);
            }
        }

        /**
         * Holds the views of one tattoo cell plus the tattoo currently bound to it.
         */
        public static class TattooViewHolder extends RecyclerView.ViewHolder {
            protected final GridPictureImageView thumbnailView;
            protected final ProgressBar loadingView;
            /**
             * Set in bindTattoo and cleared in onViewRecycled; load callbacks and applyThumbnail
             * compare it by identity to reject stale results.
             */
            public Picture tattoo;
            protected final ViewGroup tattooContainer;
            protected final ImageView reportButton;
            protected final Button favButton;
            protected final TextView priorityLabel;
            protected final TextFitTextView labelView;

            public TattooViewHolder(View root) {
                super(root);
                tattooContainer = (ViewGroup) root.findViewById(AppResources.IdRes.tattooChooser_tattooContainer);
                thumbnailView = (GridPictureImageView) root.findViewById(AppResources.IdRes.tattooChooser_tattooThumb);
                loadingView = (ProgressBar) root.findViewById(AppResources.IdRes.tattooChooser_tattooLoading);
                reportButton = (ImageView) root.findViewById(AppResources.IdRes.tattooChooser_tattooReport);
                favButton = (Button) root.findViewById(AppResources.IdRes.tattooChooser_tattooFav);
                priorityLabel = (TextView) root.findViewById(AppResources.IdRes.tattooChooser_tattooPriority);
                labelView = (TextFitTextView) root.findViewById(AppResources.IdRes.tattooChooser_tattooLabel);
            }
        }

        /**
         * Receives the clicked tattoo and the category it came from in initData.
         */
        protected interface OnTattooClickListener {
            void onTattooClick(Thumbnail tattoo, TattooItem parent);
        }

        protected interface OnProOnlyClickListener {
            void onProOnlyClick(ProOnlyItem proOnly);
        }

        protected interface OnCategorySelectedListener {
            void onCategorySelected(TattooItem category);
        }

        /**
         * Carries one finished load from the loader callback to the main-thread handler loop.
         */
        private class PendingThumbnail {
            final Picture tattoo;
            final Bitmap bitmap;
            final TattooViewHolder holder;

            public PendingThumbnail(Picture tattoo, Bitmap bitmap, TattooViewHolder holder) {
                this.tattoo = tattoo;
                this.bitmap = bitmap;
                this.holder = holder;
            }
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this. onSpecialItemOne is
     * fired by the buy-pro drawer entry.
     */
    public interface TattooChooserActions {
        void onTattooSelected(TattooChooserDialogFragment chooser, Picture tattoo, TattooItem category);

        void onProOnlyClick(TattooChooserDialogFragment chooser, ProOnlyItem proOnly);

        void onBuyAllClick(TattooChooserDialogFragment chooser);

        void onSpecialItemOne(TattooChooserDialogFragment chooser);

        void onShareClick(TattooChooserDialogFragment chooser);
    }

    /**
     * Placeholder row shown in place of a pro-only category's tattoos when pro is not active.
     */
    protected static class ProOnlyItem {
        public final TattooItem category;

        public ProOnlyItem(TattooItem category) {
            this.category = category;
        }
    }

    /**
     * Row placed after a cut-off category; tapping it expands that category.
     */
    protected static class LoadMoreItem {
        public final TattooItem category;

        public LoadMoreItem(TattooItem category) {
            this.category = category;
        }
    }

    /**
     * Drawer-only entries with fixed ids; the drawer listener recognizes them by type and calls
     * the host instead of scrolling.
     */
    protected static class ShareAppCategory extends TattooItem {
        public ShareAppCategory() {
            super("category_special_share", AppResources.StringRes.option_share_app, AppResources.DrawableIds.category_special_share);
        }
    }

    protected static class BuyProCategory extends TattooItem {
        public BuyProCategory() {
            super("category_special_pro", AppResources.StringRes.menu_buy_title, AppResources.DrawableIds.category_special_pro);
        }
    }

    /**
     * Each method pairs a tattoo comparator with a category comparator. In addition, applyFilter
     * pins trending and optionally custom to the front only under POPULAR and leaves trending out
     * under NEW.
     */
    public enum SortMethod {
        POPULAR(PicturesManager.tattooPriorityOrder, PicturesManager.categoryPriorityOrder),
        NEW(PicturesManager.tattooOrder, PicturesManager.categoryCountOrder);

        public final Comparator<Thumbnail> sortTattoos;
        public final Comparator<TattooItem> sortCategories;

        SortMethod(Comparator<Thumbnail> sortTattoos, Comparator<TattooItem> sortCategories) {
            this.sortTattoos = sortTattoos;
            this.sortCategories = sortCategories;
        }
    }
}
