/*
 * Shows a list of TutorialRatio items as fixed-size tiles, each with a label and a tint overlay,
 * and tracks a single selected position. bindItem sizes each tile from itemSize and scales the
 * label's text to the tile height. It also marks the tile activated when it matches
 * selectedPosition, so the tint drawable shows the selection. A click tells the listener first,
 * then moves the selection. The previous tile is redrawn through notifyItemChanged, while the
 * clicked tile is activated directly without a rebind.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CropItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class CropItemViewHolder extends RecyclerView.ViewHolder {
        protected final ViewGroup container;
        protected final TextView nameView;
        protected final View tintView;

        public CropItemViewHolder(View view) {
            super(view);

            this.container = view.findViewById(AppResources.IdRes.crop_item_container);
            this.nameView = (TextView)view.findViewById(AppResources.IdRes.crop_item_name);
            this.tintView = view.findViewById(AppResources.IdRes.crop_item_tint);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(TutorialRatio item, int position);
    }

    protected List<TutorialRatio> items;
    protected OnItemClickListener listener;
    protected Point itemSize;
    protected Context context;
    /**
     * Index of the tile shown as activated; it changes only through the click handler in bindItem.
     */
    protected int selectedPosition;

    public CropItemAdapter(Context context, List<TutorialRatio> items, Point itemSize, int selectedPosition) {
        super();

        this.context = context;
        this.items = items;
        this.itemSize = itemSize;
        this.selectedPosition = selectedPosition;
    }

    public void bindItem(final CropItemViewHolder holder, final int position) {

        final TutorialRatio item = this.items.get(position);

            holder.nameView.setMaxLines(1);
            // Text height is 30% of the tile height in pixels, e.g. itemSize.y = 100 gives 30px;
            // one line keeps long labels from growing the tile.
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize.y * 0.3f);
            holder.nameView.setText(item.resolveLabel(context));
            holder.nameView.setBackgroundColor(Color.WHITE);

            // darker tint for the selected item, lighter while pressed
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first matching state set, so activated comes before
            // pressed and a selected tile being pressed keeps the 96-alpha tint; the empty set
            // goes last as the fallback.
            drawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(Color.argb(96,0,0,0)));
            drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.argb(64,0,0,0)));
            drawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
            holder.tintView.setBackground(drawable);

        // Params come from inflating with the parent in onCreateViewHolder; writing them back
        // forces every tile to itemSize whatever the layout file says.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if(layoutParams != null) {
            layoutParams.width = itemSize.x;
            layoutParams.height = itemSize.y;
            holder.itemView.setLayoutParams(layoutParams);
        }

        // Must be set on every bind because recycled views keep the activated state of the item
        // they showed before.
        holder.itemView.setActivated(this.selectedPosition == position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(item, position);
                }
                // Only the old tile needs a rebind to clear its tint; the clicked tile is
                // activated directly, and position is the value captured when this tile was bound.
                int prevSelected = CropItemAdapter.this.selectedPosition;
                CropItemAdapter.this.selectedPosition = position;
                notifyItemChanged(prevSelected);
                holder.itemView.setActivated(true);
            }
        });

    }

    @Override
    public CropItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.simple_crop_item, parent, false);
        return new CropItemViewHolder(view);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CropItemViewHolder instances.
        bindItem((CropItemViewHolder)holder, position);
    }

}
