// Stand-in for android.support.v7.widget.RecyclerView of the old Android support library (not served here):
// a vertical scrolling list that holds one row (ViewHolder.itemView) for every adapter item and binds them all
// again on setAdapter and Adapter.notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
        init(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every row is laid out anyway; nothing to optimise.
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        rows.removeAllViews();
        holders.clear();
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    /** Binds one row per adapter item, reusing the rows already there and dropping the surplus. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter != null ? adapter.getItemCount() : 0;
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // The support library asks the adapter's getItemViewType for the view type, but
                // this stub always passes 0.
                holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        if (bottom <= top) {
            return NO_POSITION;
        }
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            if (row.getVisibility() == View.VISIBLE
                    && rows.getTop() + row.getTop() >= top && rows.getTop() + row.getBottom() <= bottom) {
                return position;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < rows.getChildCount()) {
            // ScrollView.scrollTo keeps the position inside the scroll range.
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop() - getPaddingTop());
            pendingScrollPosition = NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // The support library rebinds rows on the next layout pass, but this stub binds
                // every row at once, inside this call.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // Between notifyDataSetChanged and the next layout the support library gives
            // NO_POSITION, but this stub always gives the position from the last bind, which
            // notifyDataSetChanged updates at once.
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
