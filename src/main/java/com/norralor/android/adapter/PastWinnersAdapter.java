/*
 * Shows one row per Draw, each with the draw date as its title and its own horizontal list of that
 * draw's winners. Each bind gives the row's nested RecyclerView a new horizontal
 * CustomLinearLayoutManager, a new UserAdapter over draw.getWinners() and a GravitySnapHelper set
 * to Gravity.START. A recycled row therefore shows the new draw's winners. A null draw list counts
 * as empty.
 */
package com.norralor.android.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norralor.android.R;
import com.norralor.android.model.Draw;
import com.norralor.android.view.CustomLinearLayoutManager;
import com.norralor.android.viewholder.DrawHolder;
import com.norralor.android.viewholder.GravitySnapHelper;

import java.util.ArrayList;

public class PastWinnersAdapter extends RecyclerView.Adapter {

    ArrayList<Draw> draws;

    public PastWinnersAdapter(ArrayList<Draw> draws) {
        this.draws = draws;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                              ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_draw, viewGroup, false);
        return new DrawHolder(view, "");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        Draw draw = draws.get(i);
        DrawHolder holder = (DrawHolder) viewHolder;
        // The layout manager is created per bind from the row's own context and lays the winners
        // out left to right, not reversed (the false argument).
        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(viewHolder.itemView.getContext()
                , LinearLayoutManager.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(mLayoutManager);
        // Tells the nested list that adapter changes do not alter its own size, so RecyclerView
        // can skip a full relayout when items change.
        holder.recyclerView.setHasFixedSize(true);

        // Every draw gets its own UserAdapter, so the winners' data stays tied to the draw bound
        // at this position.
        UserAdapter adapter = new UserAdapter(draw.getWinners());

        holder.recyclerView.setAdapter(adapter);
        holder.setTitle(draw.getDate());
        GravitySnapHelper startSnapHelper = new GravitySnapHelper(Gravity.START);
        startSnapHelper.attachToRecyclerView(holder.recyclerView);
    }

    @Override
    public int getItemCount() {
        return draws == null ? 0 : draws.size();
    }

    /**
     * Returns the draw's id as the row id, or 0 when the entry at that position is null.
     */
    @Override
    public long getItemId(int position) {
        Draw draw = draws.get(position);
        if (draw == null) {
            return 0;
        }
        return draw.getId();
    }
}
