/*
 * Callback pair for reporting scroll direction changes.
 */
package com.tallabex.charjane;

public interface OnDetectScrollListener {
    void onUpScrolling();
    void onDownScrolling();
}
