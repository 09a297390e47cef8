package ru.alvetor.motul.event;

/**
 * Carries the number of the registration step to show; zero or below means signed in.
 */
public class EventChangeFragment {
    private int fragment;
    public EventChangeFragment(int fragment) {
        this.fragment = fragment;
    }

    public int getFragment() {
        return fragment;
    }
}
