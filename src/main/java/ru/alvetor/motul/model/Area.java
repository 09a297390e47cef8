/*
 * Mutable id-and-name pair; Zone keeps a list of these.
 */
package ru.alvetor.motul.model;

public class Area {

    public int id;

    public String name;

}
