/*
 * Holds a draw's id, date string and Winner list, all set once in the constructor; the list is
 * stored and handed back by reference, not copied.
 */
package com.norralor.android.model;

import java.util.ArrayList;

public class Draw {

    private ArrayList<Winner> winners;
    private String date;
    private int id;

    public Draw(int id, String date, ArrayList<Winner> winners) {
        this.id = id;
        this.date = date;
        this.winners = winners;
    }

    public ArrayList<Winner> getWinners() {
        return winners;
    }

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }
}
