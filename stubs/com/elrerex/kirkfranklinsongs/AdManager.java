// Stand-in for the app's AdManager (the ad service is not rebuilt): no ad is loaded, the ad layout stays empty.
package com.elrerex.kirkfranklinsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
