package com.brivatec.app.shangcaigang.indicator;

public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    public int getIconResId(int index);
    public int getCount();
}
