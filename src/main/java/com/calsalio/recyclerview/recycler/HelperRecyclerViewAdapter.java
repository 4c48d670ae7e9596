package com.calsalio.recyclerview.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsalio.recyclerview.swipemenu.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a list of items, each shown in a row inflated from the layout of its view type
 * (an index into the layout ids, 0 unless a subclass says otherwise). A subclass binds an item
 * to its row in {@link #HelperBindData}.
 */
public abstract class HelperRecyclerViewAdapter<T> extends RecyclerView.Adapter<HelperRecyclerViewHolder> {
    protected Context mContext;
    private final int[] layoutIds;
    private List<T> mList = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;

    /**
     * Told when a row is tapped.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(View itemView, T item, int position);
    }

    public HelperRecyclerViewAdapter(Context context, int... layoutIds) {
        this.mContext = context;
        this.layoutIds = layoutIds;
    }

    /**
     * Shows the items of the list (a copy of it, so that the caller may go on changing its own).
     */
    public void setListAll(List<T> list) {
        mList = list == null ? new ArrayList<T>() : new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public HelperRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final HelperRecyclerViewHolder holder = new HelperRecyclerViewHolder(
                LayoutInflater.from(mContext).inflate(layoutIds[viewType], parent, false));
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, mList.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(HelperRecyclerViewHolder holder, int position) {
        if (holder.itemView instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) holder.itemView).closeMenu();
        }
        HelperBindData(holder, position, mList.get(position));
    }

    /**
     * Binds an item to its row.
     *
     * @param position the item's position in the adapter
     */
    protected abstract void HelperBindData(HelperRecyclerViewHolder holder, int position, T item);
}
