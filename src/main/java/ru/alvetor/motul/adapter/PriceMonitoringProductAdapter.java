/*
 * Shows the products of a price-monitoring task, each with an image, a text field for the reported
 * price and a checkbox marking the product as missing. User input is written straight back into
 * each PriceMonitoringProduct. The backing list is a static field replaced by each constructor and
 * returned by getProducts, so reading the products after editing gives the entered values.
 * onBindViewHolder builds the image URL, puts a fresh TextWatcher on the recycled EditText,
 * restores the saved value and then wires the checkbox. The watcher keeps reportedValue and the
 * field background in step.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.PriceMonitoringProduct;

public class PriceMonitoringProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 1;

    /**
     * Static, so each new constructor call replaces the list seen by every instance and by
     * getProducts.
     */
    protected static List<Object> objects;

    private final Object lock = new Object();

    Context context;

    public PriceMonitoringProductAdapter(Context context, ArrayList<Object> productStorage) {
        objects = productStorage;
        this.context = context;
    }

    public void add(@NonNull Object object) {
        final int position = objects.size();
        synchronized (lock) {
            objects.add(object);
        }
        notifyItemInserted(position);
    }

    /**
     * Returns the backing list itself, so changes made through it do not trigger any notify call.
     */
    public List<Object> getProducts(){
        return objects;
    }

    public void remove(Object product) {
        // If the product is absent, indexOf gives -1 and remove changes nothing.
        final int position = objects.indexOf(product);
        synchronized (lock) {
            objects.remove(product);
        }
        notifyItemRemoved(position);
    }

    public void clear() {
        synchronized (lock) {
            objects.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PriceProductViewHolder) {
            // Captured as final so the watcher and checkbox listener created below write into this
            // row's product.
            final PriceMonitoringProduct product = (PriceMonitoringProduct) objects.get(position);

            ((PriceProductViewHolder) holder).name.setText(product.productName);

            ((PriceProductViewHolder) holder).volume.setText(product.descriptiveValue);

            // The URL is one of two base paths followed by imageFileName, chosen only by whether
            // brandName is null. For example, a null brandName with "a.png" uses the second path
            // plus "a.png".
            String utlImage;

            // competitor products have their images in a separate folder
            if(product.brandName != null) {
                utlImage = "https://promo-app.example/assets/img/competitor-products/" + product.imageFileName;
            } else {
                utlImage = "https://promo-app.example/assets/img/products/" + product.imageFileName;
            }

            // Glide loads asynchronously, and a new request into the same ImageView replaces the
            // one from its previous bind.
            Glide.with(context).load(utlImage).fitCenter().crossFade().into(((PriceProductViewHolder) holder).image);

            // A recycled row drops the watcher of the product it showed before. Its text is then
            // cleared with no watcher attached, and it takes the background a new row starts with.
            ((PriceProductViewHolder) holder).value.removeTextChangedListener(((PriceProductViewHolder) holder).watcher);
            ((PriceProductViewHolder) holder).value.setText("");
            ((PriceProductViewHolder) holder).value.setBackgroundResource(R.drawable.edit_text_pricing_monitor_grey);
            ((PriceProductViewHolder) holder).watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the EditText, which holds the same text as s. Typing "1" stores "1"
                    // and sets the grey background. Deleting back to empty stores null and sets
                    // the red background.
                    if(((PriceProductViewHolder) holder).value.getText().length() > 0) {
                        product.reportedValue = ((PriceProductViewHolder) holder).value.getText().toString();
                        ((PriceProductViewHolder) holder).value.setBackgroundResource(R.drawable.edit_text_pricing_monitor_grey);
                    } else {
                        product.reportedValue = null;
                        ((PriceProductViewHolder) holder).value.setBackgroundResource(R.drawable.edit_text_pricing_monitor_red);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            ((PriceProductViewHolder) holder).value.addTextChangedListener(((PriceProductViewHolder) holder).watcher);

            // This runs after the watcher is attached, so setText passes through it and the
            // background matches the restored value. When reportedValue is null the field stays
            // empty, as cleared above.
            if(product.reportedValue != null) {
                ((PriceProductViewHolder) holder).value.setText(product.reportedValue);
            }

            ((PriceProductViewHolder) holder).isMissing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // This listener is set before the setChecked call below, so that call runs it only
                // when the product's state differs from what the recycled checkbox last showed.
                // When the two are equal, the field's enabled state left from that earlier bind
                // already matches.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box clears the text, which passes through the watcher, sets
                    // reportedValue to null and turns the field red, and then disables the field.
                    // Unchecking only re-enables the field and does not bring back an earlier
                    // value.
                    product.isMissing = isChecked;
                    if(isChecked) ((PriceProductViewHolder) holder).value.setText("");
                    ((PriceProductViewHolder) holder).value.setEnabled(!isChecked);
                }
            });

            ((PriceProductViewHolder) holder).isMissing.setChecked(product.isMissing);


            // Only the first row hides its divider. Both branches run because holders are
            // recycled.
            if (position == 0) {
                ((PriceProductViewHolder) holder).divider.setVisibility(View.GONE);
            } else {
                ((PriceProductViewHolder) holder).divider.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;

        // The inflated root is cast to LinearLayout, so price_product_item must have one as its
        // root.
        view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.price_product_item, parent, false);
        viewHolder = new PriceProductViewHolder(view);

        return viewHolder;
    }

    static class PriceProductViewHolder extends RecyclerView.ViewHolder {

        TextView volume, name;
        EditText value;
        ImageView image;
        View divider;
        AppCompatCheckBox isMissing;
        /**
         * The watcher currently attached to value, kept so the next bind can remove it. It starts
         * as null and is set on every bind.
         */
        TextWatcher watcher;

        public PriceProductViewHolder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.name);
            volume = (TextView)itemView.findViewById(R.id.volume);
            value = (EditText)itemView.findViewById(R.id.value);
            image = (ImageView)itemView.findViewById(R.id.image);
            divider = itemView.findViewById(R.id.divider);
            isMissing = (AppCompatCheckBox)itemView.findViewById(R.id.isMissing);
        }
    }
}
