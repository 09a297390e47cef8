package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventChangeCategory;
import ru.alvetor.motul.event.EventChangeSubcategory;
import ru.alvetor.motul.model.GiftCategory;
import ru.alvetor.motul.model.GiftSubcategory;

/**
 * Lists one level of gift categories. Each row shows the item's display name and, on tap, posts
 * the event for that item's class on the default EventBus.
 */
public class AlertCategoryAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList list;

    public AlertCategoryAdapter(Context context, ArrayList list) {
        this.context=context;
        this.list=list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.category_alert_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (list.get(position) instanceof GiftCategory){
            final GiftCategory item = (GiftCategory) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.getDisplayName());
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
