/*
 * Binds Winner records to horizontal card rows (horizontal_list_item_user) showing the winner's
 * name and the amount won; PastWinnersAdapter uses it for the nested list in each draw row. The
 * holder finds its three text views and sets their fonts once when it is created. onBindViewHolder
 * then only replaces the text for the new position. A null list counts as empty.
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

public class UserAdapter extends RecyclerView.Adapter {

    ArrayList<Winner> data;

    public UserAdapter(ArrayList<Winner> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                              ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_list_item_user, viewGroup, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        Winner winner = data.get(i);
        DataObjectHolder holder = (DataObjectHolder) viewHolder;
        // Every winner must have a user attached; a null getUser() throws here during binding.
        holder.tv_name.setText(winner.getUser().getName());
        // Uses the same naira format as the history rows: 1234567.891 prints as "₦ 1,234,567.89",
        // rounded to two decimals.
        DecimalFormat myFormatter = new DecimalFormat("\u20A6 ###,###,###.##");
        holder.tv_amount.setText(myFormatter.format(winner.getAmount()));
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Caches the name, won label and amount views; the name and amount get the secondary font with
     * the extra true flag, and the won label gets it without.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_won, tv_amount;

        DataObjectHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_won = itemView.findViewById(R.id.tv_won);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            Font.loadSecondaryFont(tv_name, true);
            Font.loadSecondaryFont(tv_won);
            Font.loadSecondaryFont(tv_amount,true);

        }
    }
}
