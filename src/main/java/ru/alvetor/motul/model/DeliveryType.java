/*
 * Groups DeliverySubtype entries under an id and a name.
 */
package ru.alvetor.motul.model;

import java.util.ArrayList;

public class DeliveryType {

    public int id;

    public String name;

    public ArrayList<DeliverySubtype> deliverySubtypes;

}
