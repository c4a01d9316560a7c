/*
 * A RecyclerView adapter whose data lives outside it. Each bind and count calls paths() and
 * selection(), which subclasses point at static arrays and lists, so the grid updates when those
 * change and the adapter is notified. Glide loads each path as a center-cropped thumbnail.
 * RecyclerTouchListener sits on the RecyclerView, passes intercepted events over cells to a
 * GestureDetector and turns taps and long presses into ClickListener calls with the adapter
 * position.
 */
package com.milatra.applock.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milatra.applock.R;

import java.io.File;
import java.util.List;

/**
 * The grid of a folder's files, in the order of the paths array, each cell a thumbnail and a mark
 * when its path is selected. PhotoVaultAdapter, VideoVaultAdapter and IntruderPhotoAdapter name
 * their array and selection.
 */
public abstract class VaultGridAdapter extends RecyclerView.Adapter<VaultGridAdapter.ViewHolder> {

    private final Context context;

    protected VaultGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * May return null, which getItemCount treats as an empty grid.
     */
    protected abstract String[] paths();

    protected abstract List<String> selection();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vault_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String path = paths()[position];
        Glide.with(context).load(new File(path)).centerCrop().into(holder.thumbnail);
        // Membership is by path string, so a selected file keeps its mark at whatever position it
        // lands after the array is reordered.
        holder.selectedMark.setVisibility(selection().contains(path) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero cells, so no bind reaches the index lookup above.
        return paths() == null ? 0 : paths().length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View selectedMark;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.vault_item_thumbnail);
            selectedMark = itemView.findViewById(R.id.vault_item_selected_mark);
        }
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns a tap on a cell into onClick and a long press into onLongClick, with the cell's
     * position.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true marks a completed tap, and onInterceptTouchEvent reads that
                    // as the cue for onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long press comes from the detector's own timer, not from an intercepted
                    // event, so the child under the press is looked up again here.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // The detector only sees events that land on a cell, thanks to the short-circuit.
            // onClick fires on the event that ends a tap.
            if (child != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so the RecyclerView still scrolls and the
            // cells still get their own touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
