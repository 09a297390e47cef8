/*
 * A single callback telling a fragment it became visible.
 */
package ru.alvetor.motul.fragment;

public interface FragmentInterface {

    public void fragmentBecameVisible();

}
