/*
 * Binds each Sale to a swipeable sale_item row and writes the user's choices straight into the
 * Sale objects of the caller's list: the check sets added, plus and minus change count. Each
 * change posts an empty EventAddSale, so a subscriber has to read the list itself to recount. The
 * swipe library's item manager keeps track of which rows are open.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.alvetor.motul.R;
import ru.alvetor.motul.event.EventAddSale;
import ru.alvetor.motul.model.Sale;

/**
 * Promo products to add as sales. The check marks a sale added; swiping a row reveals its count,
 * changed with minus and plus. Every change posts EventAddSale, so the screen recounts its total.
 */
public class SaleViewAdapter extends RecyclerSwipeAdapter<SaleViewAdapter.SaleViewHolder> {

    /**
     * The caller's list; the adapter mutates its elements, not the list itself.
     */
    private ArrayList<Sale> sales;

    public SaleViewAdapter(Context context, ArrayList<Sale> sales) {
        this.sales = sales;
    }

    @Override
    public SaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sale_item, parent, false);
        return new SaleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SaleViewHolder holder, int position) {
        final Sale sale = sales.get(position);
        holder.title.setText(sale.getTitle());
        holder.description.setText(sale.getDescription());
        holder.volume.setText(sale.getVolume());
        holder.points.setText(sale.getPoint() + " Б");
        holder.count.setText(String.valueOf(sale.getCount()));
        // Rows are recycled, so the check and count are reset from the model on every bind.
        holder.check.setChecked(sale.isAdded());

        // A click listener, not a checked-change one, so the setChecked call above fires no event
        // during binding.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so isChecked is the new
                // state.
                sale.setAdded(holder.check.isChecked());
                EventBus.getDefault().post(new EventAddSale());
            }
        });
        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus has no upper bound; the count text is updated by hand since the item is not
                // rebound.
                sale.setCount(sale.getCount() + 1);
                holder.count.setText(String.valueOf(sale.getCount()));
                EventBus.getDefault().post(new EventAddSale());
            }
        });
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Count never goes below zero; a tap at zero changes nothing and posts no event.
                if (sale.getCount() > 0) {
                    sale.setCount(sale.getCount() - 1);
                    holder.count.setText(String.valueOf(sale.getCount()));
                    EventBus.getDefault().post(new EventAddSale());
                }
            }
        });

        // Lets the swipe library open or close this row by position, so a recycled view does not
        // keep another row's swipe state.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return sales.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id inside sale_item.
        return R.id.swipe;
    }

    static class SaleViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, volume, points, minus, count, plus;
        AppCompatCheckBox check;

        public SaleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            volume = (TextView) itemView.findViewById(R.id.volume);
            points = (TextView) itemView.findViewById(R.id.points);
            minus = (TextView) itemView.findViewById(R.id.minus);
            count = (TextView) itemView.findViewById(R.id.count);
            plus = (TextView) itemView.findViewById(R.id.plus);
            check = (AppCompatCheckBox) itemView.findViewById(R.id.check);
        }
    }
}
