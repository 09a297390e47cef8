package ru.alvetor.motul.util;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import ru.alvetor.motul.adapter.RecyclerBaseAdapter;
import ru.alvetor.motul.model.ProgressStub;

/**
 * A grid in which a loading row (a ProgressStub of the adapter's list) takes the whole width and
 * every other row one cell. The adapter given may still be null: the one later set on the
 * RecyclerView replaces it.
 */
public class GridWithProgressLayoutManager extends GridLayoutManager {

    private RecyclerBaseAdapter adapter;

    public GridWithProgressLayoutManager(Context context, int spanCount, RecyclerBaseAdapter adapter) {
        super(context, spanCount);
        this.adapter = adapter;
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return GridWithProgressLayoutManager.this.adapter.getObjects().get(position) instanceof ProgressStub
                        ? getSpanCount() : 1;
            }
        });
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        adapter = (RecyclerBaseAdapter) newAdapter;
    }
}
