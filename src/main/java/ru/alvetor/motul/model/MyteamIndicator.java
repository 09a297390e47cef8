/*
 * Body of GET /indicators/myteam. Gson sets the private count, which stays 0 when the key is
 * absent.
 */
package ru.alvetor.motul.model;

public class MyteamIndicator {

    private int notApprovedUsersNum;

    public int getNotApprovedUsersNum() {
        return notApprovedUsersNum;
    }

    public void setNotApprovedUsersNum(int notApprovedUsersNum) {
        this.notApprovedUsersNum = notApprovedUsersNum;
    }

}
