// Stand-in for appcompat-v7's ActionBarActivity: the platform activity, its action bar as the support one.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {

    /**
     * Gives the platform ActionBar here, whereas appcompat's gives its own support ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
