package ru.alvetor.motul.model;

/**
 * One cart line of GET /pages/gifts/cart, filled by hand. price is in points for one piece;
 * priceRub is read directly.
 */
public class CartItem {

    private String productTitle;

    private String shopName;

    private int price;

    private int count;

    private long productId;

    public int priceRub;

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public String getShopName() {
        return shopName;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

}
