// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which Maven Central does not
// serve; only the members this app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A ListView whose rows open a menu when swiped sideways. The swipe builds the row's SwipeMenu
 * through the creator and shows its items as buttons over the right end of the row; tapping a
 * button calls the OnMenuItemClickListener with the row position and the item index. A touch
 * anywhere on the list closes an open menu.
 */
public class SwipeMenuListView extends ListView {
    /** The menu opens on a swipe towards the left; any other direction means towards the right. */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu after the click. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mDirection = DIRECTION_LEFT;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mSwiping;
    private PopupWindow mMenuWindow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                closeMenu();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mSwiping && mMenuCreator != null && mDownPosition != INVALID_POSITION
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                        && (dx < 0) == (mDirection == DIRECTION_LEFT)) {
                    mSwiping = true;
                    // The list and the row get a cancel, so the swipe neither clicks nor scrolls.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    openMenu(mDownPosition);
                }
                break;
        }
        // The rest of a swipe gesture is consumed here.
        return mSwiping || super.dispatchTouchEvent(ev);
    }

    private void openMenu(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu();
        mMenuCreator.create(menu);

        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            final int index = i;
            Button button = new Button(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.title);
            if (item.titleSize > 0) {
                button.setTextSize(item.titleSize);
            }
            button.setTextColor(item.titleColor);
            button.setBackground(item.background);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keepOpen = mOnMenuItemClickListener != null
                            && mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) {
                        closeMenu();
                    }
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.width, row.getHeight()));
            width += item.width;
        }

        int[] loc = new int[2];
        row.getLocationInWindow(loc);
        mMenuWindow = new PopupWindow(bar, width, row.getHeight());
        mMenuWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, loc[0] + row.getWidth() - width, loc[1]);
    }

    private void closeMenu() {
        if (mMenuWindow != null) {
            mMenuWindow.dismiss();
            mMenuWindow = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeMenu();
        super.onDetachedFromWindow();
    }
}
