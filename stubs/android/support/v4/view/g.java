// Stand-in for android.support.v4.view.g, the shrunk (ProGuard) name of a MenuItemCompat-like helper of the
// old Android support library (not served here): b(item) shows a spinning progress in place of the menu
// item, a(item) puts the item back.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public class g {

    public static void b(MenuItem item) {
        // A MenuItem gives no Context; inflating a small framework layout as the action view yields the
        // menu's one, which the ProgressBar then uses.
        item.setActionView(android.R.layout.simple_list_item_1);
        View placeholder = item.getActionView();
        if (placeholder != null) {
            ProgressBar progress = new ProgressBar(placeholder.getContext());
            progress.setIndeterminate(true);
            item.setActionView(progress);
        }
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
