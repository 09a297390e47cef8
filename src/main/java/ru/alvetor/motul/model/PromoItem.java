/*
 * Plain holder for one promo terms row: title, description, points and volume, each with a getter
 * and a setter.
 */
package ru.alvetor.motul.model;

/**
 * One product row of the promo terms list. volume is in litres.
 */
public class PromoItem {

    private String title;

    private String description;

    private int points;

    /**
     * An int, so a fractional volume such as 0.5 cannot be stored here; the class does no rounding
     * of its own.
     */
    private int volume;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

}
