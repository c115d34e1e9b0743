// Stand-in for android.support.v7.widget.LinearLayoutManager of the old Android support library (not served
// here): scrolls the vertical RecyclerView stand-in it is set on and reports its first fully visible row.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
    }
}
