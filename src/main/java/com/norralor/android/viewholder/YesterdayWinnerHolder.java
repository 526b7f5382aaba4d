/*
 * Holds one winner row's name, ticket and amount text views, looked up once when the holder is
 * made so binding code can set them directly, with the secondary font applied to each.
 */
package com.norralor.android.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norralor.android.R;
import com.norralor.android.util.Font;

public class YesterdayWinnerHolder extends RecyclerView.ViewHolder {

    public TextView tv_name, tv_ticket, tv_amount;

    public YesterdayWinnerHolder(View itemView) {
        super(itemView);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_ticket = itemView.findViewById(R.id.tv_ticket);
        tv_amount = itemView.findViewById(R.id.tv_amount);
        Font.loadSecondaryFont(tv_name, true);
        Font.loadSecondaryFont(tv_ticket);
        Font.loadSecondaryFont(tv_amount, true);
    }
}
