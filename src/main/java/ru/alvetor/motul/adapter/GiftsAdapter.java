/*
 * Shows gifts and a loading placeholder in a RecyclerView, backed by the list passed to the
 * RecyclerBaseAdapter superclass and read here as objects. getItemViewType gives ProgressStub
 * entries type 4 and every other entry type 1. onCreateViewHolder inflates a layout for that type,
 * and onBindViewHolder fills only gift rows. Tapping a gift row turns that Gift into JSON with
 * Gson and starts GiftsDetailsActivity with it under the extra "gift".
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;

import ru.alvetor.motul.GiftsDetailsActivity;
import ru.alvetor.motul.R;
import ru.alvetor.motul.model.Gift;
import ru.alvetor.motul.model.ProgressStub;
import ru.alvetor.motul.util.ProgressBarLayoutHolder;

public class GiftsAdapter extends RecyclerBaseAdapter {

    /**
     * Used by Glide and to start the details activity. Starting an activity from a non-Activity
     * context without FLAG_ACTIVITY_NEW_TASK throws, so this should be an Activity context.
     */
    Context context;

    public GiftsAdapter(Context context, ArrayList<Object> catalogStorage) {
        super(catalogStorage);
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);
        // Every entry that is not a ProgressStub gets type 1 and is later cast to Gift in
        // onBindViewHolder. The list must therefore hold only Gift and ProgressStub objects, or
        // binding throws ClassCastException.
        if(object instanceof ProgressStub) return 4;
        else return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever an item is inserted or removed
        // before it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Progress rows use ProgressBarLayoutHolder and need no binding, so only gift rows reach
        // this branch.
        if(holder instanceof GiftViewHolder){
            final Gift gift = (Gift) objects.get(position);
            ((GiftViewHolder) holder).title.setText(gift.getTitle());
            ((GiftViewHolder) holder).type.setText(gift.getType());
            ((GiftViewHolder) holder).points.setText(String.valueOf(gift.getPoints()));

            // Glide loads the image asynchronously into the recycled ImageView, and a new request
            // into the same view replaces the one from that view's previous bind.
            Glide.with(context).load(gift.getImage()).fitCenter().crossFade().into(((GiftViewHolder) holder).image);

            ((GiftViewHolder) holder).itemBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, GiftsDetailsActivity.class);
                    // The Gift captured at bind time is the one sent. Each rebind sets a new
                    // listener, so a tap always opens the gift the row currently shows.
                    i.putExtra("gift", new Gson().toJson(gift));
                    Log.e("id", gift.getId() + "");
                    context.startActivity(i);
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        // Type 1 and type 2 inflate layouts whose root is cast to LinearLayout. Any other type,
        // including 4, falls to the progress layout with a FrameLayout root.
        if(viewType == 1) {
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_item, parent, false);
            viewHolder = new GiftViewHolder(view);
        } else if(viewType == 2) {
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_head_item, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else {
            view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressBarLayoutHolder(view);
        }
        return viewHolder;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder{

        TextView title, description;
        ImageView image;
        LinearLayout itemBox;

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up its views once when created, so binding does not repeat findViewById on recycled
     * rows.
     */
    static class GiftViewHolder extends RecyclerView.ViewHolder{

        TextView title, type, points;
        ImageView image;
        LinearLayout itemBox;

        public GiftViewHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.title);
            type = (TextView)itemView.findViewById(R.id.type);
            points = (TextView)itemView.findViewById(R.id.points);
            image = (ImageView)itemView.findViewById(R.id.image);
            itemBox = (LinearLayout)itemView.findViewById(R.id.itemBox);
        }
    }
}
