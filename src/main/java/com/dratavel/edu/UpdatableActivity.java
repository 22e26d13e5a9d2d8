package com.dratavel.edu;

import android.app.Activity;

/**
 * A screen that shows download progress; MoCache reports to it through Dratavel.gProgressActivity.
 */
public abstract class UpdatableActivity extends Activity {

    /**
     * percent is 0 to 100, -1 for a failed download; app names what is downloaded.
     */
    public abstract void updateActivity(int percent, String app);
}
