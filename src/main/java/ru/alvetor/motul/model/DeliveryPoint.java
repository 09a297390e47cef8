/*
 * Plain record of an id, two integer costs and an address.
 */
package ru.alvetor.motul.model;

public class DeliveryPoint {

    public int id;

    public int costPoints;

    public int costRub;

    public String address;

}
