/*
 * Declares an Activity that adds nothing to Activity's own behaviour.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.Activity;

public class straceActivity extends Activity {
}
