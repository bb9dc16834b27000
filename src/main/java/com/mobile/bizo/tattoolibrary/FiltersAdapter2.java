/*
 * Binds PhotoFilters into fixed-size RecyclerView cells and tracks one selected position. A click
 * reports the filter to the listener, moves the selection, and rebinds the old and new cells so
 * exactly they change their activated state.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Filter strip of the simple editor: a preview tinted by each filter with its name; the selected
 * one is shown activated.
 */
public class FiltersAdapter2 extends RecyclerView.Adapter<FiltersAdapter2.FilterViewHolder> {

    public interface OnFilterClickListener {
        void onItemClick(PhotoFilter filter, int position);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        protected final ImageView imageView;
        protected final TextView nameView;

        public FilterViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.simple_filter_item_image);
            nameView = (TextView) view.findViewById(R.id.simple_filter_item_name);
        }
    }

    protected final Context context;
    protected final List<PhotoFilter> filters;
    /**
     * Cell size in pixels. It is applied on every bind and also sets the name's text size.
     */
    protected final Point itemSize;
    /**
     * The cell at this position is drawn activated. It is updated only by clicks.
     */
    protected int selectedPosition;
    protected OnFilterClickListener listener;

    public FiltersAdapter2(Context context, List<PhotoFilter> filters, Point itemSize, int selectedPosition) {
        this.context = context;
        this.filters = filters;
        this.itemSize = itemSize;
        this.selectedPosition = selectedPosition;
    }

    public void setOnFilterClickListener(OnFilterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_filter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder holder, int position) {
        final PhotoFilter filter = filters.get(position);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.width = itemSize.x;
        params.height = itemSize.y;
        // The layout params are overwritten on each bind, so every cell gets itemSize whatever the
        // layout declares.
        holder.itemView.setLayoutParams(params);

        holder.imageView.setImageResource(R.drawable.filter_preview);
        holder.imageView.setColorFilter(new ColorMatrixColorFilter(filter.getMatrix()));
        holder.nameView.setText(filter.getName(context));
        holder.nameView.setMaxLines(1);
        // The text is 15% of the cell height. A 200 px cell gives 30 px text.
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize.y * 0.15f);
        holder.itemView.setActivated(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position can be stale after
                // changes. It is NO_POSITION when the item is being removed.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (listener != null) {
                    // The listener runs before the selection moves.
                    listener.onItemClick(filter, position);
                }
                int previous = selectedPosition;
                selectedPosition = position;
                // Both the old and new cells are rebound, so the activated state follows the
                // click. Clicking the selected cell rebinds just that one.
                notifyItemChanged(previous);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }
}
