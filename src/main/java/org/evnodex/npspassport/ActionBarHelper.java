package org.evnodex.npspassport;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Sets up an activity's action bar. AppUtils.configureActionBar only calls it where the platform
 * has an ActionBar.
 */
public class ActionBarHelper {

    /**
     * A workflow screen shows the up arrow, which each activity answers in its android.R.id.home
     * case. An activity without an action bar, such as a tab's content, is left as it is.
     */
    public static void setUp(Activity activity, boolean isWorkflow) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isWorkflow);
        }
    }
}
