/*
 * Binds a fixed list of ToolbarOption cells, all sized to itemSize, and tracks one selected index,
 * where -1 means none. Enabled state comes from the bound EffectSimpleFragment; when no fragment
 * is bound, every cell is enabled. A tap on an enabled cell asks the listener, and its answer
 * decides whether that position becomes selected or the selection clears. The old and new cells
 * are then rebound, while setSelectedOption and bindFragment rebind the whole list.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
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
 * Bottom toolbar of the simple editor: one cell (icon and name) per option. The listener decides
 * whether a tapped option stays selected; options the bound fragment disables are dimmed and take
 * no taps.
 */
public class OptionsAdapter2 extends RecyclerView.Adapter<OptionsAdapter2.OptionViewHolder> {

    /**
     * Return true to keep the tapped option selected or false to clear the selection; with no
     * listener set, a tap always selects.
     */
    public interface OptionSelectedListener {
        boolean onOptionSelected(ToolbarOption option, int position);
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        protected final ImageView iconView;
        protected final TextView nameView;

        public OptionViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.simple_option_item_icon);
            nameView = (TextView) view.findViewById(R.id.simple_option_item_name);
        }
    }

    protected final Context context;
    protected final List<ToolbarOption> options;
    protected final Point itemSize;
    /**
     * Index into options; -1 or any out-of-range value counts as no selection, which
     * getSelectedOption reports as null.
     */
    protected int selectedPosition;
    protected OptionSelectedListener listener;
    protected EffectSimpleFragment fragment;

    public OptionsAdapter2(Context context, List<ToolbarOption> options, Point itemSize, int selectedPosition) {
        this.context = context;
        this.options = options;
        this.itemSize = itemSize;
        this.selectedPosition = selectedPosition;
    }

    public void setOnOptionSelectedListener(OptionSelectedListener listener) {
        this.listener = listener;
    }

    public ToolbarOption getSelectedOption() {
        return selectedPosition >= 0 && selectedPosition < options.size() ? options.get(selectedPosition) : null;
    }

    /**
     * Null clears the selection.
     */
    public void setSelectedOption(ToolbarOption option) {
        // indexOf returns -1 for an option that is not in the list, so an unknown option also
        // clears the selection.
        selectedPosition = option != null ? options.indexOf(option) : -1;
        notifyDataSetChanged();
    }

    /**
     * The fragment decides which options are enabled.
     */
    public void bindFragment(EffectSimpleFragment fragment) {
        this.fragment = fragment;
        notifyDataSetChanged();
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_option_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, int position) {
        final ToolbarOption option = options.get(position);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.width = itemSize.x;
        params.height = itemSize.y;
        holder.itemView.setLayoutParams(params);

        holder.iconView.setImageResource(option.iconRes);
        holder.nameView.setText(option.nameRes);
        holder.nameView.setMaxLines(1);
        // Text size in pixels is 15% of the cell height, e.g. a 200 px tall cell gets 30 px text.
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize.y * 0.15f);

        boolean enabled = fragment == null || fragment.isOptionEnabled(option);
        holder.itemView.setEnabled(enabled);
        // Disabled cells are drawn at 40% opacity, and the click handler checks isEnabled so they
        // ignore taps.
        holder.itemView.setAlpha(enabled ? 1f : 0.4f);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the one passed to onBindViewHolder
                // can be stale; NO_POSITION means the holder no longer maps to an item.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || !v.isEnabled()) {
                    return;
                }
                boolean keep = listener == null || listener.onOptionSelected(option, position);
                int previous = selectedPosition;
                selectedPosition = keep ? position : -1;
                // Both the old and the new cell are rebound so only one shows as selected; tapping
                // the selected cell rebinds it twice.
                notifyItemChanged(previous);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
