/*
 * Declares one method, onBackPressed, whose implementers report a back-press outcome as a boolean.
 */
package com.garrero.wecast.app.common.layout;

public interface BackPressedListener {
    public boolean onBackPressed();
}
