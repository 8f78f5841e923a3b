/*
 * Callback contract that reports a click on a child view by its parent position and child
 * position.
 */
package com.brivatec.app.shangcaigang.listener;

public interface OnItemChildViewClick {
    void onItemChildViewClick(int parentPosition, int childPosition);
}
