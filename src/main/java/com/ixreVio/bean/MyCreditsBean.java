/*
 * Mutable record of a single credit purchase, filled field by field through setters with no
 * validation; the numbers read 0 and the strings null until they are set.
 */
package com.ixreVio.bean;

/**
 * One credit purchase in the user's history.
 */
public class MyCreditsBean {

    private String orderID;
    private int coins;
    private int rupess;
    private String currency;
    private int amount;
    private String date;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getRupess() {
        return rupess;
    }

    public void setRupess(int rupess) {
        this.rupess = rupess;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Kept as the raw text received; Utils.getDateInFormat turns "yyyy-MM-dd HH:mm:ss" into "dd
     * MMM" for display and returns other text unchanged.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
