/*
 * Binds a mixed list of GiftCategory and GiftSubcategory items into the rows AlertAdapter creates.
 * A tap on a row's name posts EventChangeCategory or EventChangeSubcategory with the tapped item,
 * so whatever subscribes on the default EventBus decides what happens next; the adapter keeps no
 * selection.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.alvetor.motul.event.EventChangeCategory;
import ru.alvetor.motul.event.EventChangeSubcategory;
import ru.alvetor.motul.model.GiftCategory;
import ru.alvetor.motul.model.GiftSubcategory;

/**
 * Lists one level of gift categories, as AlertAdapter lists delivery choices. Each row shows the
 * item's display name and, on tap, posts the event for that item's class on the default EventBus.
 */
public class AlertCategoryAdapter extends AlertAdapter {

    /**
     * The same list passed to AlertAdapter, kept here so binding can read its elements.
     */
    private ArrayList list;

    public AlertCategoryAdapter(Context context, ArrayList list) {
        super(context, list);
        this.list=list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder is cast to CategoryViewHolder, so AlertAdapter must create that holder type;
        // elements of any other class are not bound.
        if (list.get(position) instanceof GiftCategory){
            final GiftCategory item = (GiftCategory) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.getDisplayName());
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is final so the listener posts the element bound at this position.
                    EventBus.getDefault().post(new EventChangeCategory(item));
                }
            });
        }else if (list.get(position) instanceof GiftSubcategory){
            final GiftSubcategory item = (GiftSubcategory) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.getDisplayName());
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventChangeSubcategory(item));
                }
            });
        }
    }
}
