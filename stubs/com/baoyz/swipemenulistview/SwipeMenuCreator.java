// Stand-in for SwipeMenuListView's SwipeMenuCreator, which Maven Central does not serve; only the
// members this app calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of one row when that row is swiped open.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
