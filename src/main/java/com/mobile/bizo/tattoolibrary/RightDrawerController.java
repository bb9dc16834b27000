/*
 * Owns the views of the right drawer and switches which one of four sections is visible: the
 * layers list, the filters list, the crops list, or a vertical seekbar. The seekbar switches
 * between an opacity mode with a maximum of 100 and a color mode with a maximum of 1791. In color
 * mode, colorMapper turns progress into an RGB value and back. The constructor sizes the drawer,
 * binds one adapter per list, saves the seekbar's default drawables and builds the color gradient
 * after the first layout. It ends by showing the layers list.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.common.ColorMapper;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class that contains right drawer views and performs update on them when needed.
 */
public class RightDrawerController {

    private final DrawerLayout drawerLayout;

    private ViewGroup rightDrawer;
    private ViewGroup rightDrawerTitleContainer;
    private TextFitTextView rightDrawerTitle;
    /**
     * Starts as an empty list that is shared with layersAdapter. setLayerList either replaces it
     * together with the adapter or refreshes it in place.
     */
    private List<LayerItem> layerList = new LinkedList<LayerItem>();

    private ListView layersList;
    private TextFitHelper layersSelection;
    private LayerListAdapter layersAdapter;

    private ListView filtersList;
    private TextFitHelper filtersSelection;
    private FiltersAdapter filtersAdapter;
    /**
     * Every PhotoFilter constant, in declaration order, is used as the adapter's data.
     */
    private PhotoFilter[] filterValues;

    private ListView cropsList;
    private TextFitHelper cropsSelection;
    private CropsAdapter cropsAdapter;
    private List<TutorialRatio> ratios;

    private ViewGroup rightSeekbarContainer;
    private VerticalSeekBar rightSeekbar;
    private Button rightResetButton;

    /**
     * The width set in setDrawerWidth, kept so that setDrawerPadding can work out padding as a
     * fraction of it.
     */
    private int drawerWidth;

    /**
     * The seekbar's own progress and thumb drawables are kept so that opacity mode can restore
     * them after color mode has swapped them out.
     */
    private Drawable seekbarProgressDrawable;
    private Drawable seekbarThumbDrawable;
    private Drawable colorThumbDrawable;

    /**
     * Stays null until the seekbar has been laid out with a height above zero. Calling
     * showColorSeekbar before then passes a null progress drawable.
     */
    private Drawable gradientBackground;

    public RightDrawerController(final Context context, DrawerLayout drawerLayout, List<TutorialRatio> ratios) {
    	this.drawerLayout = drawerLayout;
    	
    	this.rightDrawer = (ViewGroup)drawerLayout.findViewById(R.id.right_drawer);
    	rightDrawerTitleContainer = (ViewGroup)drawerLayout.findViewById(R.id.right_drawer_title_container);
    	rightDrawerTitle = (TextFitTextView)drawerLayout.findViewById(R.id.right_drawer_title);

    	layersList = (ListView)drawerLayout.findViewById(R.id.layers_list);
    	filtersList = (ListView)drawerLayout.findViewById(R.id.filters_list);
    	cropsList = (ListView)drawerLayout.findViewById(R.id.crops_list);

    	rightSeekbarContainer = (ViewGroup)drawerLayout.findViewById(R.id.right_seekbar_container);
    	rightSeekbar = (VerticalSeekBar)drawerLayout.findViewById(R.id.right_seekbar);
    	rightResetButton = (Button)drawerLayout.findViewById(R.id.right_reset);

    	setDrawerWidth(context);
        setTitleHeight(context);
        rightDrawerTitle.setMaxLines(1);

        layersSelection = new TextFitHelper();
        layersAdapter = new LayerListAdapter(context, layersSelection, layerList);
        layersList.setAdapter(layersAdapter);

        filtersSelection = new TextFitHelper();
        filterValues = PhotoFilter.values();
        filtersAdapter = new FiltersAdapter(context, filtersSelection, filterValues);
        filtersList.setAdapter(filtersAdapter);

        cropsSelection = new TextFitHelper();
        cropsAdapter = new CropsAdapter(context, cropsSelection, ratios);
        cropsList.setAdapter(cropsAdapter);

        // These must be read before the first setupSeekbar call replaces the drawables.
        seekbarProgressDrawable = rightSeekbar.getProgressDrawable();
        seekbarThumbDrawable = rightSeekbar.getThumbDrawable();

        colorThumbDrawable = context.getResources().getDrawable(R.drawable.right_drawer_color_seekbar_thumb);
        
        // Building the gradient needs the seekbar's laid-out height, which is not known while the
        // constructor runs.
        rightSeekbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@SuppressWarnings("deprecation")
			@Override
        	public void onGlobalLayout() {
        		int height = rightSeekbar.getHeight();

                // A layout pass with zero height is skipped, and the listener stays registered for
                // the next pass.
                if(height <= 0)
                    return;
                
                // The gradient runs along x from 0 to the seekbar's height, across eight color
                // stops from black to white. Positions outside that span are clamped to the end
                // colors.
                LinearGradient gradient = new LinearGradient(
                        0, 0, height, 0,
                        new int[] { 0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF },
                        null, Shader.TileMode.CLAMP);
                // The 15 dp corner radius becomes pixels, for example 30 px at a density of 2.0.
                int cornerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.getResources().getDisplayMetrics());
                // RoundRectShape takes eight values, an x and a y radius for each of the four
                // corners.
                float[] outerRadii = new float[8];
                Arrays.fill(outerRadii, cornerRadius);
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
                shapeDrawable.getPaint().setShader(gradient);

                gradientBackground = shapeDrawable;
                
        		// The listener is removed only after a successful build, so the gradient is made
        		// once.
        		rightSeekbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	}
        });

        // Sets up the seekbar for opacity. The next call then hides the seekbar container again,
        // so after construction the layers list is visible and the seekbar is already in opacity
        // mode.
        showOpacitySeekbar();

        showLayersWithTitle(context.getString(R.string.option_layers));
    }
    
    private void setTitleHeight(Context context) {
    	ViewGroup.LayoutParams lp = rightDrawerTitleContainer.getLayoutParams();
    	// The title container is 7.5% of the screen height. For example, a screen 1920 px high
    	// gives 144 px.
    	lp.height = (int)(0.075f * context.getResources().getDisplayMetrics().heightPixels);
    	rightDrawerTitleContainer.setLayoutParams(lp);
    }

    private void setDrawerWidth(Context context) {
    	DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams)rightDrawer.getLayoutParams();
        // The drawer is 30% of the screen width. For example, a screen 1080 px wide gives 324 px.
        lp.width = (int)(0.3f * context.getResources().getDisplayMetrics().widthPixels);
        rightDrawer.setLayoutParams(lp);
        
        drawerWidth = lp.width;
    }

    /**
     * Makes the seekbar container the only visible section, then swaps the seekbar's drawables and
     * its maximum.
     */
    private void setupSeekbar(Drawable progressDrawable, Drawable thumbDrawable, int max) {
        setVisibleSection(rightSeekbarContainer);

        rightSeekbar.setProgressDrawable(progressDrawable);
        rightSeekbar.setThumb(thumbDrawable);
        rightSeekbar.setMax(max);
    }

    public void openRightDrawer() {
    	drawerLayout.openDrawer(rightDrawer);
    }

    public ListView getCropsList() {
		return cropsList;
	}
    
    public ListView getFiltersList() {
		return filtersList;
	}

    public List<LayerItem> getLayerList() {
        return layerList;
    }
    
    public ListView getLayersList() {
		return layersList;
	}

	public Button getResetButton() {
		return rightResetButton;
	}

	public ViewGroup getRightDrawer() {
		return rightDrawer;
	}
    
    public VerticalSeekBar getRightSeekbar() {
    	return rightSeekbar;
	}

    public ColorMapper<Integer> getColorMapper() {
		return colorMapper;
	}

    /**
     * Maps progress 0..1791 through seven 256-wide bands, each fading one corner of the RGB cube
     * into the next. Example: 300 falls in the second band, giving green 44 and blue 211, so
     * rgb(0, 44, 211). Progress outside 0..1791 matches no band and yields black.
     */
    private ColorMapper<Integer> colorMapper = new ColorMapper<Integer>() {
        @Override
        public Integer map(int progress, int max) {
            int actualProgress = progress;
            int red = 0;
            int green = 0;
            int blue = 0;

            // First band: blue rises from 0 to 255 while red and green stay at 0.
            if(actualProgress < 256) {
                blue = actualProgress;
            }
            else if(actualProgress < 512){
                green = actualProgress % 256;
                blue = 255 - green;
            }
            else if(actualProgress < 768) {
                green = 255;
                blue = actualProgress % 256;
            }
            else if(actualProgress < 1024) {
                // Fourth band: red rises while green and blue fall together. For example, 800
                // gives rgb(32, 223, 223).
                red = actualProgress % 256;
                green = 255 - red;
                blue = 255 - red;
            }
            else if(actualProgress < 1280) {
                red = 255;
                blue = actualProgress % 256;
            }
            else if(actualProgress < 1536) {
                red = 255;
                green = actualProgress % 256;
                blue = 255 - green;
            }
            else if(actualProgress < 1792) {
                red = 255;
                green = 255;
                blue = actualProgress % 256;
            }
            
            return Color.rgb(red, green, blue);
        }

        @Override
        public int unmap(Integer value, int max) {
            int red = Color.red(value);
            int green = Color.green(value);
            int blue = Color.blue(value);
            
            if(red == 0) {
                if(green == 0) {
                    return blue;
                }
                else if(green == 255) {
                    return 512 + blue;
                }
                else {
                    return 256 + green;
                }
            }
            else if(red == 255) {
                if(green == 0) {
                    return 1024 + blue;
                }
                else if(green == 255) {
                    return 1536 + blue;
                }
                else {
                    return 1280 + green;
                }
            }
            else {
                // Any red value strictly between 0 and 255 can only come from the fourth band, so
                // red alone gives the offset.
                return 768 + red;
            }
        }
    };

    /**
     * Lets the drawer be dragged open from this fraction of the screen width at the right edge.
     */
    public void setDragMarginFraction(float fraction) {
        // The edge size is a fraction of the screen width. For example, 1080 px times 0.1 gives
        // 108 px.
        try {
            // The dragger is reached by reflection through the private field name. If that field
            // or its access is not available, the exception is logged and the edge size stays
            // unchanged.
            Field field = DrawerLayout.class.getDeclaredField("mRightDragger");
            field.setAccessible(true);
            ((ViewDragHelper) field.get(drawerLayout)).setEdgeSize((int) (drawerLayout.getResources().getDisplayMetrics().widthPixels * fraction));
        } catch(Exception e) {
            Log.w("RightDrawerController", "setDragMarginFraction failed", e);
        }
    }

    public void closeRightDrawer() {
    	drawerLayout.closeDrawer(rightDrawer);
    }

    /**
     * The adapter holds the list it was built with. A different list therefore needs a new
     * adapter, while the same instance only needs a refresh.
     */
    public void setLayerList(List<LayerItem> layerList) {
        if (layerList != this.layerList) {
            this.layerList = layerList;
            layersAdapter = new LayerListAdapter(layersList.getContext(), layersSelection, layerList);
            layersList.setAdapter(layersAdapter);
        } else {
            layersAdapter.notifyDataSetChanged();
        }
    }

    public void setDrawerPadding(float paddingRight) {
        // paddingRight is a fraction of drawerWidth. For example, a 324 px drawer at 0.5 gets 162
        // px of right padding.
        int newDrawerWidth = (int)(drawerWidth * paddingRight);
        
        rightDrawer.setPadding(rightDrawer.getPaddingLeft(), rightDrawer.getPaddingTop(), 
        		newDrawerWidth, rightDrawer.getPaddingBottom());
    }

    public void setTitle(String title) {
        rightDrawerTitle.setText(title);
    }

    public void showColorSeekbar() {
        // A maximum of 1791 matches colorMapper's range, seven bands of 256 values each.
        setupSeekbar(gradientBackground, colorThumbDrawable, 1791);
    }

    public void showCropsList() {
        setVisibleSection(cropsList);
    }

    public void showFiltersList() {
        setVisibleSection(filtersList);
    }

    public void hideAllSections() {
    	// Passing null matches none of the four sections, so all of them are hidden.
    	setVisibleSection(null);
    }

    public void showLayersList() {
        setVisibleSection(layersList);
    }

    public void showLayersWithTitle(String title) {
        setTitle(title);
        showLayersList();
    }

    public void showOpacitySeekbar() {
        setupSeekbar(seekbarProgressDrawable, seekbarThumbDrawable, 100);
    }

    protected void setVisibleSection(View sectionVisible) {
    	// Sections that are not shown become INVISIBLE, not GONE, so they still take up layout
    	// space.
    	for(View view : new View[] { layersList, filtersList, cropsList, rightSeekbarContainer })
    		view.setVisibility(sectionVisible == view ? View.VISIBLE : View.INVISIBLE);
    }
}
