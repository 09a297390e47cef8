/*
 * Inflates the contacts layout and returns it without looking up any views or loading data.
 */
package ru.alvetor.motul.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.alvetor.motul.R;

/**
 * Static screen that only inflates fragment_contacts.
 */
public class ContactsFragment extends Fragment {

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; true would give it a parent twice.
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }
}
