/*
 * Holds one winning ticket: ticket number, user, prize amount and claim flag, all set once in the
 * constructor. The date and status stay null until their setters run.
 */
package com.norralor.android.model;

/**
 * One winning ticket of a draw. The id is the ticket number.
 */
public class Winner {

    private int id;
    private User user;
    private int amount;
    private boolean claimed;
    private String date;
    private String status;

    public Winner(int id, User user, int amount, boolean claimed) {
        this.id = id;
        this.user = user;
        this.amount = amount;
        this.claimed = claimed;
    }

    public User getUser() {
        return user;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * The ticket number is simply the id given to the constructor.
     */
    public int getTicketNumber() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
