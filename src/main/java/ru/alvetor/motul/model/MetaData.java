/*
 * Holds a boss string, a NewShop and a role string. The fields are public too, so the getters and
 * setters are one of two ways to reach the same state.
 */
package ru.alvetor.motul.model;

public class MetaData {

    public String boss;

    public NewShop shop;

    public String userRole;

    public String getBoss() {
        return this.boss;
    }

    public void setBoss(String boss) {
        this.boss = boss;
    }

    public NewShop getShop() {
        return shop;
    }

    public void setShop(NewShop shop) {
        this.shop = shop;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

}
