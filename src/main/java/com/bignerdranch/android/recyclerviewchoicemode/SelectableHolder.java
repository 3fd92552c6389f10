/*
 * Contract for list row holders that track selectable and activated state, position and item id.
 */
package com.bignerdranch.android.recyclerviewchoicemode;

public interface SelectableHolder {

    boolean isSelectable();

    boolean isActivated();

    void setSelectable(boolean selectable);

    void setActivated(boolean activated);

    int getPosition();

    long getItemId();

}
