/*
 * Fills list_item_yesterday_winner rows with each winner's name, ticket number and amount, using
 * the YesterdayWinnerHolder created in onCreateViewHolder. Binding first checks the holder type,
 * then reads the Winner at that position. Row ids come from ticket numbers, and a null list counts
 * as empty.
 */
package com.norralor.android.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norralor.android.R;
import com.norralor.android.model.Winner;
import com.norralor.android.viewholder.YesterdayWinnerHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class YesterdayWinnerAdapter extends RecyclerView.Adapter {

    ArrayList<Winner> data;

    public YesterdayWinnerAdapter(ArrayList<Winner> data) {
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_yesterday_winner, viewGroup, false);
        return new YesterdayWinnerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // A holder of any other type is left as it is, so only rows built by onCreateViewHolder
        // are filled.
        if (viewHolder instanceof YesterdayWinnerHolder) {
            Winner winner = data.get(i);
            YesterdayWinnerHolder holder = (YesterdayWinnerHolder) viewHolder;
            holder.tv_name.setText(winner.getUser().getName());
            // Ticket 123 shows as "#123 - ".
            holder.tv_ticket.setText("#" + winner.getTicketNumber() + " - ");
            // Same naira pattern as the other adapters: grouped thousands and up to two decimals,
            // so 50000 prints as "₦ 50,000".
            DecimalFormat myFormatter = new DecimalFormat("\u20A6 ###,###,###.##");
            holder.tv_amount.setText(myFormatter.format(winner.getAmount()));
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * The ticket number is the row id, and a null entry gives 0.
     */
    @Override
    public long getItemId(int position) {
        Winner winner = data.get(position);
        if (winner == null) {
            return 0;
        }
        return winner.getTicketNumber();
    }
}
