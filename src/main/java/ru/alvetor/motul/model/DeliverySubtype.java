/*
 * Holds an id, two integer costs, a name and its DeliveryPoint list.
 */
package ru.alvetor.motul.model;

import java.util.ArrayList;

public class DeliverySubtype {

    public int id;

    public int costPoints;

    public int costRub;

    public String name;

    public ArrayList<DeliveryPoint> deliveryPoints;

}
