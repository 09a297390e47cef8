package ru.alvetor.motul.model;

/**
 * The shop a new member gave at signup, with the same keys as SignupData.ShopData.
 */
public class NewShop extends SignupData.ShopData {

    public String getShopName() {
        return shopName;
    }

    public String getAddress() {
        return address;
    }

}
