/*
 * Stand-in for the swipe library's ArraySwipeAdapter (not served): a plain ArrayAdapter, so rows
 * show all their buttons without swiping.
 */
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> {

    public ArraySwipeAdapter(Context context, int resource) {
        super(context, resource);
    }

    public abstract int getSwipeLayoutResourceId(int position);
}
