package com.quasatec.ezblue.misc;

import android.app.Activity;

/**
 * Holds the screen being shown, for the parts of the app that need it.
 */
public class UIController {

    private static final UIController instance = new UIController();

    private Activity mActivity;

    public static UIController getInstance() { return instance; }

    public synchronized Activity getActivity() { return mActivity; }

    public synchronized void setActivity(Activity activity) { mActivity = activity; }

    /**
     * Forgets the screen only when it is the one held, so a newer screen is kept.
     */
    public synchronized void removeActivity(Activity activity) {
        if (mActivity == activity)
            mActivity = null;
    }
}
