package ru.alvetor.motul.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base of the list adapters whose rows are the objects of one shared list. The list is the
 * caller's own: it changes it in place and then calls a notify method of the adapter.
 */
public abstract class RecyclerBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ArrayList<Object> objects;

    public RecyclerBaseAdapter(ArrayList<Object> objects) {
        this.objects = objects;
    }

    public ArrayList<Object> getObjects() {
        return objects;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }
}
