// Stand-in for the SwipeListView library's BaseSwipeListViewListener: the two callbacks the app uses.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
    /** The rows swiped away, highest position first. */
    public void onDismiss(int[] reverseSortedPositions) {
    }

    /** Called when a row starts to be swiped; -1 is the list's default mode. */
    public int onChangeSwipeMode(int position) {
        return -1;
    }
}
