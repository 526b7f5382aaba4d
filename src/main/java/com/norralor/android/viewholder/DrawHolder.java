package com.norralor.android.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norralor.android.R;
import com.norralor.android.util.Font;

/**
 * One draw of the past winners list: its date and the horizontal list of its winners.
 */
public class DrawHolder extends RecyclerView.ViewHolder {

    public RecyclerView recyclerView;
    TextView tv_title;

    public DrawHolder(View itemView, String title) {
        super(itemView);
        recyclerView = itemView.findViewById(R.id.rv_winners);
        tv_title = itemView.findViewById(R.id.tv_title);
        Font.loadSecondaryFont(tv_title, true);
        setTitle(title);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }
}
