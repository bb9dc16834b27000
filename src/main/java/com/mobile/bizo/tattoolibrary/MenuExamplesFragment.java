/*
 * Shows the menu's grid of example tattoo thumbnails loaded from app assets, together with
 * optional generate, gallery, social, load-more and spacer cells. Examples come from the tattoo
 * store's categories. loadExamples builds them at once when the categories are ready; otherwise a
 * LoadExamplesTask thread loads them and posts the result back to the adapter. MenuExamplesAdapter
 * flattens everything into one mixed items list, which rebuildItems rebuilds whenever the
 * examples, search query, flags or social items change. Each item's class decides both its view
 * type and its grid span. Cell clicks go through ItemCallbacks set in setupViews, which forward to
 * menuCallback or open a url, and onDestroy detaches the adapter, cancels its thumbnail loads and
 * clears the Picasso cache.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuExamplesFragment extends MenuFragment
{
    /**
     * Pairs a picture shown as a thumbnail with the category item it came from; both are passed to
     * onExampleClicked when the cell is tapped.
     */
    public static class ExampleItem
    {
        final AssetPicture picture;
        final TattooItem tattooItem;

        public ExampleItem(AssetPicture picture, TattooItem tattooItem)
        {
            this.picture = picture;
            this.tattooItem = tattooItem;
        }
    }

    /**
     * Extra callback for example taps; setupViews calls it only when menuCallback implements this
     * interface.
     */
    public interface MenuExamplesListener extends OnMenuActionSelectedCallback
    {
        void onExampleClicked(MenuExamplesFragment fragment, Picture picture, TattooItem tattooItem);
    }

    /**
     * Adapter over a flat list of marker objects, where the class of each entry in items decides
     * its view type, its holder and its span in the 360-column grid.
     */
    protected static class MenuExamplesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * One social link cell: button text and background resources, plus the url opened on tap.
         */
        public static class SocialItem
        {
            final int textResId;
            final int backgroundResId;
            final String url;

            public SocialItem(int textResId, int backgroundResId, String url)
            {
                this.textResId = textResId;
                this.backgroundResId = backgroundResId;
                this.url = url;
            }
        }

        /**
         * Holder for an example thumbnail cell: picture records what the holder is bound to right
         * now, and target holds the Picasso target for the load in progress; both are cleared on
         * recycle.
         */
        protected static class ExampleViewHolder extends RecyclerView.ViewHolder
        {
            public final ViewGroup container;
            public final ImageView thumb;
            public final ProgressBar progress;
            public final TextView prompt;
            public Picture picture;
            public Target target;

            public ExampleViewHolder(View itemView)
            {
                super(itemView);
                container = (ViewGroup)itemView.findViewById(R.id.menuExamplesItem_container);
                thumb = (ImageView)itemView.findViewById(R.id.menuExamplesItem_thumb);
                progress = (ProgressBar)itemView.findViewById(R.id.menuExamplesItem_loading);
                prompt = (TextView)itemView.findViewById(R.id.menuExamplesItem_prompt);
            }
        }

        /**
         * Same views as an example cell, but bindGallery fills it with a fixed image and label
         * instead of a loaded thumbnail.
         */
        protected static class GalleryViewHolder extends ExampleViewHolder
        {
            public GalleryViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        /**
         * Spacer cells are bare Views whose width comes only from the span lookup.
         */
        protected static class SpacerViewHolder extends RecyclerView.ViewHolder
        {
            public SpacerViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        protected static class LoadMoreViewHolder extends RecyclerView.ViewHolder
        {
            protected final ViewGroup container;

            public LoadMoreViewHolder(View itemView)
            {
                super(itemView);
                container = (ViewGroup)itemView.findViewById(R.id.menuLoadMoreItem_container);
            }
        }

        protected static class GenerateViewHolder extends RecyclerView.ViewHolder
        {
            public GenerateViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        protected static class SocialViewHolder extends RecyclerView.ViewHolder
        {
            protected final TextFitButton button;

            public SocialViewHolder(View itemView)
            {
                super(itemView);
                button = (TextFitButton)itemView.findViewById(R.id.menuSocialItem_button);
            }
        }

        /**
         * Click callback for one kind of grid item; it receives the item object that was tapped.
         */
        protected interface ItemCallback<T>
        {
            void onItemSelected(T item);
        }

        /**
         * Marker for the full-width cell that reports onStartClicked; like GalleryItem and
         * GenerateItem it carries no data.
         */
        protected static class LoadMoreItem
        {
        }

        /**
         * Empty cell whose width is weight times the span count; it centres the social buttons and
         * ends the list with a full row.
         */
        protected static class SpacerItem
        {
            final float weight;

            public SpacerItem(float weight)
            {
                this.weight = weight;
            }
        }


        protected static class GalleryItem
        {
        }

        protected static class GenerateItem
        {
        }

        /**
         * View types returned by getItemViewType and switched on in onCreateViewHolder,
         * onBindViewHolder and onViewRecycled.
         */
        protected static final int TYPE_EXAMPLE = 0;
        protected static final int TYPE_LOAD_MORE = 1;
        protected static final int TYPE_SOCIAL = 2;
        protected static final int TYPE_SPACER = 3;
        protected static final int TYPE_GENERATE = 4;
        protected static final int TYPE_GALLERY = 5;
        /**
         * Set as the Picasso tag on every thumbnail request, so that destroy can cancel them all
         * at once.
         */
        protected static final String TAG = "menuExample";

        protected MainActivity activity;
        protected List<ExampleItem> examples;
        protected List<SocialItem> socialItems;
        /**
         * Flattened display list built by rebuildItems; getItemCount, getItemViewType, the bind
         * methods and the span lookup all read it by position.
         */
        protected List<Object> items;
        protected Picasso picasso;
        protected int thumbSize;
        /**
         * showLoadMore puts a GenerateItem at the head of items, and showExtras adds a GalleryItem
         * after it.
         */
        protected boolean showLoadMore;
        protected boolean showExtras;
        protected String promptText;
        /**
         * Tag text used to filter examples; null or empty shows all of them.
         */
        protected String searchQuery;
        protected ItemCallback<ExampleItem> exampleCallback;
        protected ItemCallback<GalleryItem> galleryCallback;
        protected ItemCallback<LoadMoreItem> loadMoreCallback;
        protected ItemCallback<SocialItem> socialCallback;
        protected ItemCallback<GenerateItem> generateCallback;
        /**
         * Shared text-fitting helper for social buttons: bindSocial registers each button and
         * onViewRecycled unregisters it.
         */
        protected TextFitHelper textFitHelper = new TextFitHelper();
        protected GridLayoutManager layoutManager;

        public MenuExamplesAdapter(MainActivity activity, List<ExampleItem> examples, Picasso picasso)
        {
            this.activity = activity;
            this.examples = examples;
            this.picasso = picasso;
            // The thumbnail edge is a quarter of the screen width, clamped to 128..360 px: a 1080
            // px wide screen gives 270, a 400 px one gives 128 and a 1600 px one gives 360.
            thumbSize = MathUtils.clamp(activity.getResources().getDisplayMetrics().widthPixels / 4, 128, 360);
            // items must exist before the RecyclerView asks for the count, so it is built right
            // away.
            rebuildItems();
        }

        /**
         * Builds the grid manager whose span lookup reads this adapter's items, so the manager
         * must stay paired with this adapter.
         */
        public GridLayoutManager createLayoutManager(Context context)
        {
            // With 360 columns, a third (120), a ninth (40) and the full row are all whole
            // numbers.
            final int SPAN_COUNT = 360;
            layoutManager = new GridLayoutManager(context, SPAN_COUNT);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
            {
                @Override
                public int getSpanSize(int position)
                {
                    // A position past the end of items falls back to a one-third span instead of
                    // throwing.
                    Object item = position < items.size() ? items.get(position) : null;
                    if(item instanceof LoadMoreItem)
                    {
                        return SPAN_COUNT;
                    }
                    else if(item instanceof SocialItem)
                    {
                        return SPAN_COUNT / 3;
                    }
                    else if(item instanceof SpacerItem)
                    {
                        // The weight is a share of the row, and the cast truncates it: 0.33333334
                        // gives 120 and 0.11111111 gives 40. So one social button with two
                        // spacers, or two buttons with three spacers, fill exactly 360 columns.
                        return (int)(((SpacerItem) item).weight * SPAN_COUNT);
                    }
                    // Example, gallery and generate cells take a third of the row, three per line.
                    return SPAN_COUNT / 3;
                }
            });
            return layoutManager;
        }

        /**
         * Recreates items in display order: generate cell, gallery cell, social row, filtered
         * examples, then the load-more cell and a full-width spacer. It ends by telling the
         * RecyclerView that all data changed.
         */
        protected void rebuildItems()
        {
            items = new ArrayList<Object>();

            if(showLoadMore)
            {
                items.add(new GenerateItem());
            }

            if(showExtras)
            {
                items.add(new GalleryItem());
            }

            if(socialItems != null)
            {
                // A lone social button sits centred between two 120-column spacers.
                if(socialItems.size() == 1)
                {
                    items.add(new SpacerItem(0.33333334f));
                    items.add(socialItems.get(0));
                    items.add(new SpacerItem(0.33333334f));
                }
                else if(socialItems.size() == 2)
                {
                    // Two buttons get 40-column gaps before, between and after them:
                    // 40+120+40+120+40 = 360.
                    items.add(new SpacerItem(0.11111111f));
                    items.add(socialItems.get(0));
                    items.add(new SpacerItem(0.11111111f));
                    items.add(socialItems.get(1));
                    items.add(new SpacerItem(0.11111111f));
                }
                else
                {
                    // Zero or three buttons are added as they are; three of them fill one row at
                    // 120 columns each.
                    items.addAll(socialItems);
                }
            }

            for(final ExampleItem example : examples)
            {
                // With a query set, an example stays only if its category has that tag or is
                // pro-only; e.g. the query "rose" keeps a non-pro category's pictures only when
                // hasTag("rose") is true.
                if(!TextUtils.isEmpty(searchQuery) && !example.tattooItem.hasTag(searchQuery) && !example.tattooItem.isProOnly())
                    continue;

                items.add(example);
            }

            // This checks the unfiltered list, so the load-more cell stays even when the query
            // hides every example.
            if(!examples.isEmpty())
            {
                items.add(new LoadMoreItem());
                items.add(new SpacerItem(1));
            }

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder vh = null;
            if(viewType == TYPE_EXAMPLE)
            {
                View view = inflater.inflate(R.layout.menu_examples_example_item, parent, false);
                vh = new ExampleViewHolder(view);
            }
            else if(viewType == TYPE_LOAD_MORE)
            {
                View view = inflater.inflate(R.layout.menu_examples_load_more_item, parent, false);
                vh = new LoadMoreViewHolder(view);
            }
            else if(viewType == TYPE_SOCIAL)
            {
                View view = inflater.inflate(R.layout.menu_examples_social_item, parent, false);
                vh = new SocialViewHolder(view);
            }
            else if(viewType == TYPE_SPACER)
            {
                // A spacer needs no layout, so a plain View is created.
                View view = new View(inflater.getContext());
                vh = new SpacerViewHolder(view);
            }
            else if(viewType == TYPE_GENERATE)
            {
                View view = inflater.inflate(R.layout.menu_examples_generate_item, parent, false);
                vh = new GenerateViewHolder(view);
            }
            else if(viewType == TYPE_GALLERY)
            {
                // Gallery cells reuse the example layout with its thumb, progress and prompt
                // views.
                View view = inflater.inflate(R.layout.menu_examples_example_item, parent, false);
                vh = new GalleryViewHolder(view);
            }

            return vh;
        }

        /**
         * Binds one example: sets its click callback, starts an asynchronous Picasso load of the
         * asset into a Target and fills in the prompt text.
         */
        public void bindExample(final ExampleViewHolder holder, int position)
        {
            final ExampleItem item = (ExampleItem)items.get(position);
            // Set before the target is made, because isCurrent compares against this field: a load
            // that finishes after the holder was rebound or recycled finds a different or null
            // picture and is ignored.
            holder.picture = item.picture;
            //set click listener
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(exampleCallback != null)
                        exampleCallback.onItemSelected(item);
                }
            });

            // The spinner shows until the load ends, whether it succeeds or fails.
            holder.progress.setVisibility(View.VISIBLE);

            // Kept in the holder because Picasso holds a Target only weakly; without this strong
            // reference the target could be collected before the bitmap arrives.
            holder.target = new Target()
            {
                protected boolean isCurrent()
                {
                    return holder.picture == item.picture;
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    if(isCurrent())
                    {
                        holder.thumb.setImageBitmap(bitmap);
                        holder.progress.setVisibility(View.GONE);
                        // Clearing target drops the strong reference once the load has delivered.
                        holder.target = null;
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                {
                    if(isCurrent())
                    {
                        holder.progress.setVisibility(View.GONE);
                        holder.target = null;
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {
                }
            };

            picasso
                .load("file:///android_asset/" + item.picture.getAssetPath()).tag(TAG)
                .resize(thumbSize, thumbSize)
                .centerInside()
                .into(holder.target);

            // A picture's own key2 text is used when present; an empty or null one falls back to
            // the adapter's promptText.
            String prompt = item.picture.getKey2();
            holder.prompt.setText(TextUtils.isEmpty(prompt) ? promptText : prompt);

            ViewUtils.applyTextScale(holder.prompt, 0.35f);

            // Only left and right padding change, to half the corner-radius dimension; top and
            // bottom keep their current values.
            int padding = (int)(activity.getResources().getDimension(R.dimen.menu_example_item_corner_radius) * 0.5f);
            holder.prompt.setPadding(padding, holder.prompt.getPaddingTop(), padding, holder.prompt.getPaddingBottom());
        }

        /**
         * The load-more cell shows no per-item data; it only needs its click callback.
         */
        public void bindLoadMoreViewHolder(LoadMoreViewHolder holder, int position)
        {
            final LoadMoreItem item = (LoadMoreItem)items.get(position);

            //set click listener
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(loadMoreCallback != null)
                        loadMoreCallback.onItemSelected(item);
                }
            });
        }

        /**
         * A tap on the generate cell goes to generateCallback, which setupViews routes to
         * onProInfoClicked.
         */
        public void bindGenerate(GenerateViewHolder holder, int position)
        {
            final GenerateItem item = (GenerateItem)items.get(position);

            //set click listener
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(generateCallback != null)
                        generateCallback.onItemSelected(item);
                }
            });
        }

        /**
         * Fills the reused example views with a fixed image and label and hides the spinner, since
         * nothing is loaded.
         */
        public void bindGallery(GalleryViewHolder holder, int position)
        {
            final GalleryItem item = (GalleryItem)items.get(position);

            holder.thumb.setImageResource(R.drawable.menu_examples_item_gallery);
            holder.progress.setVisibility(View.GONE);

            holder.prompt.setText(R.string.menu_examples_gallery_item);
            // Keeps the current typeface and makes it bold.
            holder.prompt.setTypeface(holder.prompt.getTypeface(), Typeface.BOLD);
            ViewUtils.applyTextScale(holder.prompt, 0.35f);
            int padding = (int)(activity.getResources().getDimension(R.dimen.menu_example_item_corner_radius) * 0.5f);
            holder.prompt.setPadding(padding, holder.prompt.getPaddingTop(), padding, holder.prompt.getPaddingBottom());

            //set click listener
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(galleryCallback != null)
                        galleryCallback.onItemSelected(item);
                }
            });
        }

        /**
         * The listener goes on the button, not on itemView, so clearing the itemView listener in
         * onViewRecycled leaves it in place until the next bind replaces it. Each bind registers
         * the button with textFitHelper again.
         */
        public void bindSocial(SocialViewHolder holder, int position)
        {
            final SocialItem item = (SocialItem)items.get(position);

            holder.button.setText(item.textResId);
            holder.button.setBackgroundResource(item.backgroundResId);
            holder.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(socialCallback != null)
                        socialCallback.onItemSelected(item);
                }
            });

            textFitHelper.addView(holder.button);
        }

        /**
         * Spacer cells have nothing to bind; the span lookup decides their width.
         */
        public void bindSpacer(SpacerViewHolder holder, int position)
        {
            SpacerItem item = (SpacerItem)items.get(position);
        }

        /**
         * Dispatches on the holder's view type to the matching bind method; the casts hold because
         * onCreateViewHolder made the holder for that same type.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            int type = holder.getItemViewType();
            if(type == TYPE_EXAMPLE)
            {
                bindExample((ExampleViewHolder)holder, position);
            }
            else if(type == TYPE_LOAD_MORE)
            {
                bindLoadMoreViewHolder((LoadMoreViewHolder)holder, position);
            }
            else if(type == TYPE_SOCIAL)
            {
                bindSocial((SocialViewHolder)holder, position);
            }
            else if(type == TYPE_SPACER)
            {
                bindSpacer((SpacerViewHolder)holder, position);
            }
            else if(type == TYPE_GENERATE)
            {
                bindGenerate((GenerateViewHolder)holder, position);
            }
            else if(type == TYPE_GALLERY)
            {
                bindGallery((GalleryViewHolder)holder, position);
            }
        }

        /**
         * Resets a holder before reuse. Every itemView loses its click listener. Example holders
         * drop their bitmap, picture and target, so a pending load's isCurrent check fails. Social
         * buttons leave the text-fit helper.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder)
        {
            int type = holder.getItemViewType();
            holder.itemView.setOnClickListener(null);
            if(type == TYPE_EXAMPLE)
            {
                ExampleViewHolder exampleHolder = (ExampleViewHolder)holder;
                exampleHolder.thumb.setImageBitmap(null);
                exampleHolder.picture = null;
                exampleHolder.target = null;
            }
            else if(type == TYPE_SOCIAL)
            {
                SocialViewHolder socialHolder = (SocialViewHolder)holder;
                textFitHelper.unregister(socialHolder.button);
            }
            super.onViewRecycled(holder);
        }

        /**
         * Maps each entry's class to its view type; any other class gives -1.
         */
        @Override
        public int getItemViewType(int position)
        {
            Object item = items.get(position);
            if(item instanceof ExampleItem)
                return TYPE_EXAMPLE;
            else if(item instanceof LoadMoreItem)
                return TYPE_LOAD_MORE;
            else if(item instanceof SocialItem)
                return TYPE_SOCIAL;
            else if(item instanceof SpacerItem)
                return TYPE_SPACER;
            else if(item instanceof GenerateItem)
                return TYPE_GENERATE;
            else if(item instanceof GalleryItem)
                return TYPE_GALLERY;

            return -1;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Always rebuilds, even when the query is unchanged.
         */
        public void setSearchQuery(String query)
        {
            searchQuery = query;
            rebuildItems();
        }

        /**
         * Affects only cells bound afterwards; no rebuild is triggered.
         */
        public void setPromptText(String promptText)
        {
            this.promptText = promptText;
        }

        public void setExampleClickListener(ItemCallback<ExampleItem> callback)
        {
            exampleCallback = callback;
        }

        /**
         * Replaces the list reference and rebuilds; the adapter keeps and reads the given list
         * itself.
         */
        public void setExamples(List<ExampleItem> examples)
        {
            this.examples = examples;
            rebuildItems();
        }

        /**
         * Like setShowLoadMore, this rebuilds only when the flag actually changes, so repeated
         * calls with the same value cost no notifyDataSetChanged.
         */
        public void setShowExtras(boolean showExtras)
        {
            if(this.showExtras != showExtras)
            {
                this.showExtras = showExtras;
                rebuildItems();
            }
        }

        public void setGalleryClickListener(ItemCallback<GalleryItem> callback)
        {
            galleryCallback = callback;
        }

        public void setLoadMoreClickListener(ItemCallback<LoadMoreItem> callback)
        {
            loadMoreCallback = callback;
        }

        public void setSocialClickListener(ItemCallback<SocialItem> callback)
        {
            socialCallback = callback;
        }

        public void setGenerateClickListener(ItemCallback<GenerateItem> callback)
        {
            generateCallback = callback;
        }

        public void setShowLoadMore(boolean showLoadMore)
        {
            if(this.showLoadMore != showLoadMore)
            {
                this.showLoadMore = showLoadMore;
                rebuildItems();
            }
        }

        /**
         * Keeps the order instagram, tiktok, youtube and drops null entries; the resulting count,
         * 0 to 3, picks the spacer layout in rebuildItems.
         */
        public void setSocialItems(final SocialItem instagram, final SocialItem tiktok, final SocialItem youtube)
        {
            socialItems = new ArrayList<SocialItem>();
            for(SocialItem item : new SocialItem[] { instagram, tiktok, youtube })
            {
                if(item != null)
                    socialItems.add(item);
            }

            rebuildItems();
        }

        /**
         * Cancels every thumbnail load tagged with TAG and drops the activity and Picasso
         * references; onDestroy calls it when the adapter is discarded.
         */
        public void destroy()
        {
            activity = null;
            if(picasso != null)
            {
                picasso.cancelTag(TAG);
                picasso = null;
            }
        }
    }

    /**
     * Example list handed to the adapter by createAdapter; loadExamples and LoadExamplesResultTask
     * replace it rather than change it.
     */
    protected List<ExampleItem> examples = new ArrayList<ExampleItem>();
    protected GridLayoutManager layoutManager;
    protected CategoryFilter categoryFilter;
    protected Picasso picasso;
    /**
     * Background loader thread; once set it is never cleared, so at most one loader starts per
     * fragment instance.
     */
    protected Thread loadThread;

    protected RecyclerView grid;
    protected MenuExamplesAdapter adapter;

    /**
     * Social link buttons from the menu layout; each may be null if the layout lacks it, or hidden
     * if its url is empty.
     */
    protected TextFitButton instagramButton, tiktokButton, youtubeButton;

    @Override
    protected boolean isAnimationEnabled()
    {
        return false;
    }

    /**
     * Wires the grid in order: Picasso first, because createAdapter passes the picasso field to
     * the adapter; then the item callbacks, adapter and layout manager; then the icon, filter and
     * social buttons and the visibility refreshes.
     */
    @Override
    protected void setupViews(View mainView, ViewGroup bgImageContainer, Bundle savedInstanceState)
    {
        TattooLibraryApp.tracer.start("MenuExamplesFragment_onCreateViewDone");
        super.setupViews(mainView, bgImageContainer, savedInstanceState);

        picasso = getMainActivity().getThumbPicasso();

        grid = (RecyclerView)mainView.findViewById(R.id.menu_examples_grid);

        adapter = createAdapter();
        adapter.setPromptText(getString(R.string.menu_examples_item_default_prompt));

        adapter.setExampleClickListener(new MenuExamplesAdapter.ItemCallback<ExampleItem>()
        {
            @Override
            public void onItemSelected(ExampleItem item)
            {
                // Example, load-more and social taps are dropped while isClickAllowed is false,
                // and each accepted tap stores its time in lastClickTime; the gallery and generate
                // taps below skip this check.
                if(!isClickAllowed())
                    return;

                lastClickTime = SystemClock.elapsedRealtime();
                // Only a menuCallback that implements MenuExamplesListener receives example taps;
                // any other ignores them.
                if(menuCallback instanceof MenuExamplesListener)
                    ((MenuExamplesListener)menuCallback).onExampleClicked(MenuExamplesFragment.this, item.picture, item.tattooItem);
            }
        });

        adapter.setLoadMoreClickListener(new MenuExamplesAdapter.ItemCallback<MenuExamplesAdapter.LoadMoreItem>()
        {
            @Override
            public void onItemSelected(MenuExamplesAdapter.LoadMoreItem tattooItem)
            {
                if(!isClickAllowed())
                    return;

                lastClickTime = SystemClock.elapsedRealtime();
                // A tap on the load-more cell is reported as the start action.
                if(menuCallback != null)
                    menuCallback.onStartClicked(MenuExamplesFragment.this);
            }
        });

        adapter.setSocialClickListener(new MenuExamplesAdapter.ItemCallback<MenuExamplesAdapter.SocialItem>()
        {
            @Override
            public void onItemSelected(MenuExamplesAdapter.SocialItem item)
            {
                if(!isClickAllowed())
                    return;

                lastClickTime = SystemClock.elapsedRealtime();
                BrowserUtils.openUrl(MenuExamplesFragment.this.getContext(), item.url);
            }
        });

        adapter.setGalleryClickListener(new MenuExamplesAdapter.ItemCallback<MenuExamplesAdapter.GalleryItem>()
        {
            @Override
            public void onItemSelected(MenuExamplesAdapter.GalleryItem tattooItem)
            {
                if(menuCallback != null)
                    menuCallback.onGalleryClicked(MenuExamplesFragment.this);
            }
        });

        adapter.setGenerateClickListener(new MenuExamplesAdapter.ItemCallback<MenuExamplesAdapter.GenerateItem>()
        {
            @Override
            public void onItemSelected(MenuExamplesAdapter.GenerateItem tattooItem)
            {
                if(menuCallback != null)
                    menuCallback.onProInfoClicked(MenuExamplesFragment.this);
            }
        });

        grid.setAdapter(adapter);
        // The layout manager comes from the adapter because its span lookup reads the adapter's
        // items list.
        layoutManager = adapter.createLayoutManager(getActivity());
        grid.setLayoutManager(layoutManager);

        setupIconButton(startTextView, R.drawable.menu_examples_start_icon, new RectF(0.82f, 0.2f, 0.05f, 0.2f));
        setupIconButton(galleryTextView, R.drawable.menu_examples_gallery_icon, new RectF(0.06f, 0.2f, 0.67f, 0.2f));
        setupIconButton(usersTextView, R.drawable.menu_examples_social_gallery_icon, new RectF(0.06f, 0.18f, 0.73f, 0.18f));
        setupCategoryFilter(mainView);
        setupSocialButtons(mainView);

        // These run after the adapter exists, so refreshGalleryVisibility can also update the
        // grid's gallery cell.
        refreshGalleryVisibility();
        refreshUsersVisibility();

        TattooLibraryApp.tracer.stop("MenuExamplesFragment_onCreateViewDone");
    }

    /**
     * When the app hides the gallery, the menu's gallery text view is hidden too. The grid then
     * shows a gallery cell only if super also returned true; any other combination removes the
     * cell.
     */
    @Override
    public boolean refreshGalleryVisibility()
    {
        boolean refreshed = super.refreshGalleryVisibility();
        TattooLibraryApp tattooApp = getTattooApp();
        boolean hidden = tattooApp != null && tattooApp.isGalleryHidden();
        if(galleryTextView != null && hidden)
        {
            galleryTextView.setVisibility(View.GONE);
        }
        if(adapter != null)
        {
            adapter.setShowExtras(refreshed && hidden);
        }
        return refreshed;
    }

    /**
     * Collects every AssetPicture child that the activity reports as accessible, across all
     * categories, each paired with its category; null categories give an empty list.
     * LoadExamplesResultTask calls it on the UI thread, and loadExamples calls it too.
     */
    protected List<ExampleItem> buildExamples(MainActivity mainActivity, List<TattooItem> categories)
    {
        ArrayList<ExampleItem> result = new ArrayList<ExampleItem>();

        if(categories != null)
        {
            for(TattooItem tattooItem : categories)
            {
                for(Thumbnail item : tattooItem.getChildren())
                {
                    // Non-asset thumbnails are skipped, since the adapter loads images from the
                    // asset path.
                    if(item instanceof AssetPicture && mainActivity.isItemAccessible((Picture)item, tattooItem))
                    {
                        result.add(new ExampleItem((AssetPicture)item, tattooItem));
                    }
                }
            }

            //shuffle from the second launch on, otherwise keep the priority order
            if (UsageManager.getAppLaunchCount(mainActivity) >= 2)
            {
                Collections.shuffle(result);
            }
            else
            {
                // On the first launch the pictures are sorted by their priority order, so the
                // result comes out in the same order every time.
                Collections.sort(result, new Comparator<ExampleItem>()
                {
                    @Override
                    public int compare(ExampleItem lhs, ExampleItem rhs)
                    {
                        return PicturesManager.tattooPriorityOrder.compare(lhs.picture, rhs.picture);
                    }
                });
            }
        }

        return result;
    }

    /**
     * Uses getExamples() and the picasso field, so picasso must be set before this is called.
     */
    protected MenuExamplesAdapter createAdapter()
    {
        return new MenuExamplesAdapter(getMainActivity(), getExamples(), picasso);
    }

    protected List<ExampleItem> getExamples()
    {
        return examples;
    }

    @Override
    protected float getMenuItemAlpha(View item)
    {
        return 1;
    }

    /**
     * Shows the category filter only when the container exists, the app enables filtering and
     * defines at least one filter; otherwise the container is hidden. With no app object, nothing
     * changes.
     */
    protected void setupCategoryFilter(View mainView)
    {
        ViewGroup filterContainer = (ViewGroup)mainView.findViewById(R.id.menu_categoryFilterContainer);
        TattooLibraryApp tattooApp = getTattooApp();
        if(filterContainer != null && tattooApp != null)
        {
            CategoryFilter.Filter[] filters = tattooApp.getCategoryFilters();
            if(tattooApp.isCategoryFilterEnabled() && filters != null && filters.length != 0)
            {
                categoryFilter = new CategoryFilter(filterContainer, filters);
                categoryFilter.setOnFilterSelectedListener(new CategoryFilter.OnFilterSelectedListener()
                {
                    @Override
                    public void onFilterSelected(CategoryFilter source, CategoryFilter.Filter selected)
                    {
                        if(adapter != null)
                        {
                            // A null selection clears the query, so every example shows again.
                            adapter.setSearchQuery(selected != null ? selected.text : null);
                        }
                    }
                });

                //select last one
                categoryFilter.selectFilter(filters[filters.length - 1]);
            }
            else
            {
                filterContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getMenuLayoutResId()
    {
        return R.layout.menu_examples;
    }

    @Override
    protected TextView findMoreAppsView(View mainView)
    {
        return null;
    }

    /**
     * Adds an icon and a two-line limit to a TextFitButton and upper-cases its text; any other
     * view is left untouched. An iconResId of 0 skips the icon.
     */
    protected void setupIconButton(View button, int iconResId, RectF rect)
    {
        if(!(button instanceof TextFitButton))
            return;

        TextFitButton textFitButton = ((TextFitButton)button);
        textFitButton.setMaxLines(2);
        if(iconResId != 0)
            textFitButton.setImage(BitmapFactory.decodeResource(getResources(), iconResId), rect, Matrix.ScaleToFit.CENTER);

        setUpperCaseText(textFitButton);
    }

    /**
     * Sets up one optional social button. With a url, a tap opens that url and the button joins
     * the shared text-fit helper; with an empty or null url, the button and its separator are
     * hidden. Returns the button, or null when the layout lacks it.
     */
    protected TextFitButton setupSocialButton(View mainView, int buttonId, int separatorId, final String url, TextFitHelper helper)
    {
        TextFitButton button = (TextFitButton)mainView.findViewById(buttonId);
        View separator = mainView.findViewById(separatorId);
        if(button != null)
        {
            if(!TextUtils.isEmpty(url))
            {
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        BrowserUtils.openUrl(MenuExamplesFragment.this.getContext(), url);
                    }
                });

                helper.addView(button);

            }
            else
            {
                button.setVisibility(View.GONE);
                if(separator != null)
                    separator.setVisibility(View.GONE);
            }
        }

        return button;
    }

    /**
     * All social buttons, the share button included, are registered with the same TextFitHelper
     * instance.
     */
    protected void setupSocialButtons(View mainView)
    {
        TextFitHelper textFitHelper = new TextFitHelper();

        instagramButton = setupSocialButton(mainView, R.id.menu_social_instagram, R.id.menu_instagram_separator, getTattooApp().getInstagramUrl(), textFitHelper);
        tiktokButton = setupSocialButton(mainView, R.id.menu_social_tiktok, R.id.menu_tiktok_separator, getTattooApp().getTiktokUrl(), textFitHelper);
        youtubeButton = setupSocialButton(mainView, R.id.menu_social_youtube, R.id.menu_youtube_separator, getTattooApp().getYoutubeUrl(), textFitHelper);
        // The non-empty url keeps setupSocialButton from hiding the share button; its click action
        // is replaced below when it stays visible.
        View share = setupSocialButton(mainView, R.id.menu_social_share, 0, "-", textFitHelper);
        if(share != null)
        {
            int visibleSocials = 0;
            View[] socialBtns = new View[] { instagramButton, tiktokButton, youtubeButton };
            for(View socialBtn : socialBtns)
            {
                if(socialBtn != null && socialBtn.getVisibility() == View.VISIBLE)
                    visibleSocials++;
            }

            // Share replaces the like button only when one or two of the three links are visible.
            // For example, instagram and youtube set but tiktok empty gives 2, so share shows and
            // likeButton hides; 0 or 3 visible shows likeButton instead.
            if(visibleSocials > 0 && visibleSocials < 3)
            {
                share.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(menuCallback != null)
                            menuCallback.onLikeClicked(MenuExamplesFragment.this);
                    }
                });

                share.setVisibility(View.VISIBLE);
                if(likeButton != null)
                    likeButton.setVisibility(View.GONE);
            }
            else
            {
                share.setVisibility(View.GONE);
                if(likeButton != null)
                    likeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds examples only while the list is empty; when the store already has categories, they
     * are built here on the calling thread.
     */
    protected void loadExamples()
    {
        if(examples.isEmpty())
        {
            PicturesManager store = getTattooApp().getTattooStore();
            List<TattooItem> categories = store.getCategoriesWhenReady(false);
            if(categories == null || categories.isEmpty())
            {
                //categories not ready yet, load them in the background once
                if(loadThread == null)
                {
                    // The activity is captured now; the task checks it before posting back to the
                    // UI thread.
                    MainActivity mainActivity = getMainActivity();
                    loadThread = new Thread(new LoadExamplesTask(this, mainActivity));
                    loadThread.start();
                }
            }
            else
            {
                examples = buildExamples(getMainActivity(), categories);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Starts the show trace that onResume stops, timing the span from creation to first
        // resume.
        TattooLibraryApp.tracer.start("MenuExamplesFragment_show");
        super.onCreate(savedInstanceState);
    }

    /**
     * Examples are requested after the base view is created; a background load, if one is needed,
     * reaches the adapter through LoadExamplesResultTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        loadExamples();

        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TattooLibraryApp.tracer.stop("MenuExamplesFragment_show");
    }

    @Override
    public void onDestroyView()
    {
        // The three menu buttons are marked recycled before super.onDestroyView() runs.
        View[] buttons = new View[] { startTextView, galleryTextView, usersTextView };
        for(View button : buttons)
        {
            // The instanceof test also skips null views.
            if(button instanceof TextFitButton)
                ((TextFitButton)button).setRecycled(true);
        }

        super.onDestroyView();
    }

    /**
     * Detaches the adapter from the grid, cancels its tagged loads, then clears the Picasso cache;
     * the adapter and the fragment share the instance taken from getThumbPicasso.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(grid != null)
            grid.setAdapter(null);
        if(adapter != null)
        {
            adapter.destroy();
            adapter = null;
        }
        if(picasso != null)
        {
            PicassoTools.clearCache(picasso);
            picasso = null;
        }
    }
}
