/*
 * Callback contract that reports a click by the index of an item and the index of a child within
 * it.
 */
package com.brivatec.app.shangcaigang.listener;

public interface OnItemViewClickListener {
    void onItemViewClickListener(int index , int childIndex);
}
