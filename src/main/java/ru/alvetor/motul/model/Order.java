/*
 * Plain holder for one order, filled through its setters. It has no JSON annotations and does no
 * conversion or arithmetic of its own.
 */
package ru.alvetor.motul.model;

/**
 * One active order. date is in milliseconds; the money fields are kept as display strings.
 */
public class Order {

    /**
     * A long because millisecond timestamps pass the int limit; for example, 1500000000000 is far
     * above 2147483647.
     */
    private long date;

    private String shop;

    private String number;

    private String description;

    /**
     * The status text is kept exactly as it was set; nothing here maps it to a fixed set of
     * values.
     */
    private String status;

    /**
     * price, sale, summ, paidPoints and paidMoney are all strings, so they are shown as given,
     * with no number parsing or formatting in this class.
     */
    private String price;

    private String sale;

    private String summ;

    private String paidPoints;

    private String paidMoney;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSale() {
        return sale;
    }

    public void setSale(String sale) {
        this.sale = sale;
    }

    public String getSumm() {
        return summ;
    }

    public void setSumm(String summ) {
        this.summ = summ;
    }

    public String getPaidPoints() {
        return paidPoints;
    }

    public void setPaidPoints(String paidPoints) {
        this.paidPoints = paidPoints;
    }

    public String getPaidMoney() {
        return paidMoney;
    }

    public void setPaidMoney(String paidMoney) {
        this.paidMoney = paidMoney;
    }

}
