/*
 * Binds a list of Winner records to rows of the list_item_history layout, one row per winner
 * showing the draw date, the amount and the status. The RecyclerView calls onCreateViewHolder to
 * inflate a row and wrap it in a DataObjectHolder, which finds its three text views and sets their
 * font once. onBindViewHolder then fills those views for the position being shown, so a recycled
 * holder only has its text replaced. A null list counts as empty.
 */
package com.norralor.android.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norralor.android.R;
import com.norralor.android.model.Winner;
import com.norralor.android.util.Font;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter {

    ArrayList<Winner> data;

    public HistoryAdapter(ArrayList<Winner> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                              ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_history, viewGroup, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        Winner winner = data.get(i);
        DataObjectHolder holder = (DataObjectHolder) viewHolder;
        holder.tv_draw_date.setText(winner.getDate());
        // The pattern puts the naira sign and a space first, groups thousands with commas and
        // keeps at most two decimals, dropping trailing zeros: 1500.5 prints as "₦ 1,500.5" and
        // 2000 as "₦ 2,000".
        DecimalFormat myFormatter = new DecimalFormat("\u20A6 ###,###,###.##");
        holder.tv_amount.setText(myFormatter.format(winner.getAmount()));
        holder.tv_status.setText(winner.getStatus());
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Holds the row's views so binding does not repeat the findViewById lookups; the draw date and
     * amount get the secondary font with the extra true flag, and the status gets it without.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView tv_draw_date, tv_amount, tv_status;

        DataObjectHolder(View itemView) {
            super(itemView);
            tv_draw_date = itemView.findViewById(R.id.tv_draw_date);
            tv_status = itemView.findViewById(R.id.tv_status);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            Font.loadSecondaryFont(tv_draw_date, true);
            Font.loadSecondaryFont(tv_status);
            Font.loadSecondaryFont(tv_amount,true);

        }
    }

    /**
     * Uses the winner's ticket number as the row id, or 0 when the list entry is null;
     * RecyclerView only reads these ids when stable ids are turned on.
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
