/*
 * Shows catalog items as cards with a title, a description and a remotely loaded image, and a
 * progress row for each ProgressStub placeholder in the list. The list is held by
 * RecyclerBaseAdapter and reached through its objects field. Here the view type picks between the
 * item and progress layouts, binding fills the item cards, and a tap opens CatalogDetailsActivity
 * with the item serialized to JSON.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.ArrayList;

import ru.alvetor.motul.CatalogDetailsActivity;
import ru.alvetor.motul.R;
import ru.alvetor.motul.model.CatalogItem;
import ru.alvetor.motul.model.ProgressStub;
import ru.alvetor.motul.util.ProgressBarLayoutHolder;

public class CatalogAdapter extends RecyclerBaseAdapter {

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        ImageView image;
        LinearLayout itemBox;

        public ProductViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            image = (ImageView) itemView.findViewById(R.id.image);
            itemBox = (LinearLayout) itemView.findViewById(R.id.itemBox);
        }
    }

    /**
     * Used both for Glide loads and to start the detail screen.
     */
    Context context;

    public CatalogAdapter(Context context, ArrayList<Object> catalogStorage) {
        super(catalogStorage);
        this.context=context;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);
        if(object instanceof ProgressStub) {
            // 4 marks a progress row and 1 an item; onCreateViewHolder treats every type other
            // than 1 as a progress row.
            return 4;
        }else{
            return 1;
        }
    }

    public CatalogItem getItem(int position){
        // Only valid where a CatalogItem is stored; at a ProgressStub position the cast throws
        // ClassCastException.
        return (CatalogItem) objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // Progress holders need no binding, so they fall through.
        if (viewHolder instanceof ProductViewHolder) {
            final CatalogItem product = (CatalogItem) objects.get(position);
            ((ProductViewHolder) viewHolder).title.setText(product.getTitle());
            // Titles shorter than 3 characters, the empty one included, hide the title view;
            // length() is called on the title, so a null title throws here.
            if(product.getTitle().length()<3){
                ((ProductViewHolder) viewHolder).title.setVisibility(View.GONE);
            }else{
                ((ProductViewHolder) viewHolder).title.setVisibility(View.VISIBLE);
            }
            ((ProductViewHolder) viewHolder).description.setText(product.getDescription());
            // The item's image value is appended to a fixed base address, so it works as a path:
            // an image of "/a.jpg" yields the base followed by "/a.jpg".
            String utlImage = "https://shop.example"+product.getImage();
            // RESULT caches the transformed image on disk, crossFade fades it in, and fitCenter
            // scales it to fit inside the view keeping its shape; into() on a recycled ImageView
            // replaces any load still pending for the row it showed before.
            Glide.with(context)
                    .load(utlImage)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .crossFade()
                    .fitCenter()
                    .into(((ProductViewHolder) viewHolder).image);
            ((ProductViewHolder) viewHolder).itemBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CatalogDetailsActivity.class);
                    // The whole item goes to the detail screen as a JSON string under the key
                    // "CatalogItem".
                    intent.putExtra("CatalogItem", new Gson().toJson(product));
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Type 1 is an item card; anything else gets the progress layout.
        if (viewType == 1) {
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_item, parent, false);
            viewHolder = new ProductViewHolder(view);
        } else {
            view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressBarLayoutHolder(view);
        }
        return viewHolder;
    }
}
