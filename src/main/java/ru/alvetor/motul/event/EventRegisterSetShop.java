/*
 * Event wrapping one SignupData.ShopData, set by the constructor and read or replaced through the
 * getter and setter.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.SignupData;

public class EventRegisterSetShop {
    private SignupData.ShopData shopData;
    public EventRegisterSetShop(SignupData.ShopData data) {
        this.shopData = data;
    }

    public SignupData.ShopData getShopData() {
        return shopData;
    }

    public void setShopData(SignupData.ShopData shopData) {
        this.shopData = shopData;
    }
}
