/*
 * Declares what an adapter over groups and their children must provide: group and child counts and
 * ids, combined ids, view holder creation, expanding or collapsing every group, change
 * notifications and RecyclerView observer registration.
 */
package com.garberex.appcompat.expandable;

import androidx.recyclerview.widget.RecyclerView;

public interface COUIExpandableRecyclerAdapter {
    void clearExpandedState();

    RecyclerView.ViewHolder createChildViewHolder();

    RecyclerView.ViewHolder createGroupViewHolder();

    void expandAll();

    void collapseAll();

    long getChildId(int position);

    /**
     * The implementation decides how a group id and a child id are merged into one id.
     */
    long getCombinedChildId(long groupId, long childId);

    long getCombinedGroupId(long groupId);

    int getGroupCount();

    long getGroupId(int groupPosition);

    void getGroupTypeCount();

    void hasStableIds();

    void notifyDataSetChanged();

    void notifyDataSetInvalidated();

    void notifyGroupsChanged();

    void onDetachedFromRecyclerView();

    void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer);

    int getItemCount();

    void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer);
}
