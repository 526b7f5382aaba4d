package com.norralor.android.viewholder;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

/**
 * Snaps the list's items to one edge: Gravity.START (or TOP) snaps the first visible item to the
 * start, any other gravity the last one to the end.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final boolean snapToStart;

    public GravitySnapHelper(int gravity) {
        snapToStart = gravity == Gravity.START || gravity == Gravity.LEFT || gravity == Gravity.TOP;
    }

    /**
     * PastWinnersAdapter attaches a new helper each time it binds an item, so the helper a rebound
     * list already has lets go first.
     */
    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getOnFlingListener() instanceof GravitySnapHelper
                && recyclerView.getOnFlingListener() != this)
            ((GravitySnapHelper) recyclerView.getOnFlingListener()).attachToRecyclerView(null);
        super.attachToRecyclerView(recyclerView);
    }

    private OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = helper(layoutManager);
        int distance = snapToStart
                ? helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()
                : helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
        int[] out = new int[2];
        out[layoutManager.canScrollHorizontally() ? 0 : 1] = distance;
        return out;
    }

    /**
     * The item to snap is the one nearest the edge, or none once the list's far end is fully
     * shown, so that its last items stay reachable.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager) || layoutManager.getChildCount() == 0)
            return null;
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int lastItem = manager.getItemCount() - 1;
        if (snapToStart ? manager.findLastCompletelyVisibleItemPosition() == lastItem
                : manager.findFirstCompletelyVisibleItemPosition() == 0)
            return null;

        OrientationHelper helper = helper(layoutManager);
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(snapToStart
                    ? helper.getDecoratedStart(child) - helper.getStartAfterPadding()
                    : helper.getDecoratedEnd(child) - helper.getEndAfterPadding());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = child;
            }
        }
        return nearest;
    }
}
