/*
 * Named group with an id and its list of Area entries.
 */
package ru.alvetor.motul.model;

import java.util.ArrayList;

public class Zone {

    public int id;

    public String name;

    public ArrayList<Area> areas;

}
