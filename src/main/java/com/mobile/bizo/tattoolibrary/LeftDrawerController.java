/*
 * Defines a fixed catalog of toolbar options and shows them in the left drawer's list. The drawer
 * is sized to a share of the screen width. The constructor binds an adapter to a mutable list
 * called visibleOptions. Filtering refills that same list in place from getAllOptions and then
 * notifies the adapter, so the adapter and the controller always share one list instance.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.tattoolibrary.ToolbarOption.OptionAction;
import com.mobile.bizo.tattoolibrary.ToolbarOption.OptionRow;
import com.mobile.bizo.tattoolibrary.ToolbarOption.TargetType;
import com.mobile.bizo.widget.TextFitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controller for left drawer.
 */
public class LeftDrawerController {
	
	/**
	 * Each option holds a label string id, an icon drawable id, the action it triggers, the target
	 * type it applies to, and the row it belongs to.
	 */
	public static final ToolbarOption layersOption = new ToolbarOption(
			R.string.option_layers, 
			R.drawable.option_layers, 
			OptionAction.LAYERS, 
			TargetType.BOTH, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption addTattooOption = new ToolbarOption(
			R.string.option_add_tattoo, 
			R.drawable.option_add_tattoo, 
			OptionAction.ADD_TATTOO, 
			TargetType.BOTH, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption opacityOption = new ToolbarOption(
			R.string.option_opacity, 
			R.drawable.option_opacity, 
			OptionAction.OPACITY, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption heightOption = new ToolbarOption(
			R.string.option_height, 
			R.drawable.option_height, 
			OptionAction.HEIGHT, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption widthOption = new ToolbarOption(
			R.string.option_width, 
			R.drawable.option_width, 
			OptionAction.WIDTH, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption flipHorizontalOption = new ToolbarOption(
			R.string.option_flip_horizontal, 
			R.drawable.option_flip_horizontal, 
			OptionAction.FLIP_HORIZONTAL, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption flipVerticalOption = new ToolbarOption(
			R.string.option_flip_vertical, 
			R.drawable.option_flip_vertical, 
			OptionAction.FLIP_VERTICAL, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption colorOption = new ToolbarOption(
			R.string.option_color, 
			R.drawable.option_color, 
			OptionAction.COLOR, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption blurOption = new ToolbarOption(
			R.string.option_blur, 
			R.drawable.option_blur, 
			OptionAction.BLUR, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption contrastOption = new ToolbarOption(
			R.string.option_contrast, 
			R.drawable.option_contrast, 
			OptionAction.CONTRAST, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption brightnessOption = new ToolbarOption(
			R.string.option_brightness, 
			R.drawable.option_brightness, 
			OptionAction.BRIGHTNESS, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption resetOption = new ToolbarOption(
			R.string.option_reset, 
			R.drawable.option_reset, 
			OptionAction.RESET, 
			TargetType.TATTOO, 
			OptionRow.UPPER_ROW);	
	
	public static final ToolbarOption rotateCcwOption = new ToolbarOption(
			R.string.option_rotate_ccw, 
			R.drawable.option_rotate_ccw, 
			OptionAction.ROTATE_CCW, 
			TargetType.PHOTO, 
			OptionRow.UPPER_ROW);
	
	public static final ToolbarOption rotateCwOption = new ToolbarOption(
			R.string.option_rotate_cw, 
			R.drawable.option_rotate_cw, 
			OptionAction.ROTATE_CW, 
			TargetType.PHOTO, 
			OptionRow.UPPER_ROW);		

	/**
	 * A separator uses 0 for both resource ids, because it has no label or icon.
	 */
	public static final ToolbarOption separatorOption = new ToolbarOption(
			0, 
			0, 
			OptionAction.SEPARATOR, 
			TargetType.BOTH, 
			OptionRow.SEPARATOR);
	
	/**
	 * Both this option and cropsOption pass an extra true argument that none of the other options
	 * pass.
	 */
	public static final ToolbarOption filtersOption = new ToolbarOption(
			R.string.option_filters, 
			R.drawable.option_filters, 
			OptionAction.FILTERS, 
			TargetType.BOTH, 
			OptionRow.UPPER_ROW, true);
	
	public static final ToolbarOption cropsOption = new ToolbarOption(
			R.string.option_crops, 
			R.drawable.option_crops, 
			OptionAction.CROP, 
			TargetType.BOTH, 
			OptionRow.UPPER_ROW, true);
	
	public static final ToolbarOption secondSeparatorOption = new ToolbarOption(
			0, 
			0, 
			OptionAction.SEPARATOR, 
			TargetType.BOTH, 
			OptionRow.SEPARATOR);		
	
	public static final ToolbarOption menuOption = new ToolbarOption(
			R.string.option_menu, 
			R.drawable.option_menu, 
			OptionAction.MENU, 
			TargetType.BOTH, 
			OptionRow.LOWER_ROW);
	
	public static final ToolbarOption rateOption = new ToolbarOption(
			R.string.option_rate, 
			R.drawable.option_rate, 
			OptionAction.RATE, 
			TargetType.BOTH, 
			OptionRow.LOWER_ROW);
	
	public static final ToolbarOption shareOption = new ToolbarOption(
			R.string.option_share_app, 
			R.drawable.option_share, 
			OptionAction.SHARE, 
			TargetType.BOTH, 
			OptionRow.LOWER_ROW);		
	
    /**
     * The order of this array is the order in which the options appear in the drawer list.
     */
    public static final ToolbarOption[] allOptions = {layersOption, addTattooOption, opacityOption, heightOption, widthOption,             	
    	flipHorizontalOption, flipVerticalOption, colorOption, contrastOption, brightnessOption, resetOption, 
    	rotateCcwOption, rotateCwOption, separatorOption, filtersOption, cropsOption, secondSeparatorOption, menuOption, rateOption, shareOption };      
	
	/**
	 * The decision is delegated to the option's target type.
	 */
	public static boolean hasCategory(ToolbarOption option, TargetType category) {
		return option.target.appliesTo(category);
	}
	
    /**
     * Used by filterOptions to decide which catalog entries stay visible.
     */
    public interface OptionFilter {
    	boolean matches(ToolbarOption option);
    }
	
	private final DrawerLayout drawerLayout;

	private ViewGroup leftDrawer;
    private ListView optionsList;
    private TextFitHelper labelFitter;
    private OptionsAdapter optionsAdapter;
    /**
     * This is the same instance the adapter reads from. It must be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<ToolbarOption> visibleOptions;
    
    public LeftDrawerController(Context context, DrawerLayout drawerLayout) {
    	this.drawerLayout = drawerLayout;
        leftDrawer = (ViewGroup)drawerLayout.findViewById(R.id.left_drawer);
        optionsList = (ListView)drawerLayout.findViewById(R.id.options_list);
        
        // The array is copied into an ArrayList because the list returned by Arrays.asList has a
        // fixed size, and clear() in filterOptions would throw on it.
        this.visibleOptions = new ArrayList<ToolbarOption>(Arrays.asList(getAllOptions()));

        setLeftDrawerWidth(context);
        labelFitter = new TextFitHelper();
        optionsAdapter = new OptionsAdapter(context, labelFitter, visibleOptions);
        optionsList.setAdapter(optionsAdapter);
    }

	private void setLeftDrawerWidth(Context context) {
		DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams)leftDrawer.getLayoutParams();
        // The width is 40% of the screen width. For example, a screen 1080 px wide gives a drawer
        // 432 px wide.
        lp.width = (int)(0.4f * context.getResources().getDisplayMetrics().widthPixels);
        
        leftDrawer.setLayoutParams(lp);
	}
	
    /**
     * This method is the single source of options for both the constructor and filterOptions, so a
     * subclass that overrides it changes both.
     */
    protected ToolbarOption[] getAllOptions() {
    	return allOptions;
	}
    
    public void filterOptions(OptionFilter optionFilter) {
    	// Resets the text fitter that the adapter uses each time the list is rebuilt.
    	this.labelFitter.setMaxTextSize(50);
    	
    	// Clearing first means each call starts from the full catalog, not from the result of the
    	// previous filter.
    	this.visibleOptions.clear();
    	
    	for(ToolbarOption option : getAllOptions()) {
    		if(optionFilter.matches(option)) {
    			this.visibleOptions.add(option);
    		}
    	}
    	
    	// Without this call the ListView would keep rows for the options that were removed.
    	this.optionsAdapter.notifyDataSetChanged();
    }    
    
    public void openLeftDrawer() {
    	drawerLayout.openDrawer(leftDrawer);
    }
    
    /**
     * Keeps each option whose target type applies to the given category, as hasCategory decides.
     */
    public void filterByCategory(final TargetType category) {
    	filterOptions(new OptionFilter() {
    		public boolean matches(ToolbarOption option) {
    			return hasCategory(option, category);
    		}
		});
    }
    
    public ViewGroup getLeftDrawer() {
		return leftDrawer;
	}
    
    public ListView getOptionsList() {
		return optionsList;
	}

    public void closeLeftDrawer() {
    	this.drawerLayout.closeDrawer(leftDrawer);
    }
}
