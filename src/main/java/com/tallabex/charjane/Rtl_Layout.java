/*
 * Sets a view's layout direction to right-to-left, only on API 17 and later where
 * setLayoutDirection exists.
 */
package com.tallabex.charjane;

import android.os.Build;
import android.view.View;

public class Rtl_Layout {


    public static void forceRTLIfSupported(View decorView)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            decorView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
