/*
 * Shows a static page under an action bar set up by AppUtils.configureActionBar with the workflow
 * flag on, and finishes the screen when the action bar's home item is tapped; subclasses replace
 * only the layout through getLayoutId.
 */
package org.evnodex.npspassport;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        AppUtils.configureActionBar(this, true);
    }

    /** The page shown; FaqActivity shows its own under the same action bar. */
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
