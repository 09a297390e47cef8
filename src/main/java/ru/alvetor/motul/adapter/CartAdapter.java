/*
 * Shows cart items as rows followed by one extra total row, and keeps a single-choice selection
 * over the items. The list holds CartItem objects at positions 0 to size-1; the total row sits at
 * index size and exists only while the list is non-empty, and getItemCount, getItemViewType, add
 * and remove all rely on that extra slot. Plus and minus change an item's count in place and
 * redraw every row so the total is recomputed, while the check box and title move the selection to
 * the tapped row. Only the list changes run under the lock; the notify calls that follow are
 * outside it.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.CartItem;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static class CartTotalViewHolder extends RecyclerView.ViewHolder {
        TextView total;

        public CartTotalViewHolder(View itemView) {
            super(itemView);
            total = (TextView) itemView.findViewById(R.id.total);
        }
    }

    static class CartViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        View divider;
        TextView plus;
        TextView minus;
        TextView count;
        TextView price;
        AppCompatCheckBox check;

        public CartViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            divider = itemView.findViewById(R.id.divider);
            plus = (TextView) itemView.findViewById(R.id.plus);
            minus = (TextView) itemView.findViewById(R.id.minus);
            count = (TextView) itemView.findViewById(R.id.count);
            price = (TextView) itemView.findViewById(R.id.price);
            check = (AppCompatCheckBox) itemView.findViewById(R.id.check);
        }
    }

    Context context;
    /**
     * Guards only the add, remove and clear changes to objects; reads during binding take no lock.
     */
    private final Object lock = new Object();
    /**
     * Returned by getItemViewType and used by onCreateViewHolder to choose the layout and holder.
     */
    public static final int TYPE_ITEM=1;
    public static final int TYPE_TOTAL=2;
    /**
     * The constructor stores the caller's list itself, so both share it and a change made from
     * outside needs a notify call to show.
     */
    protected List<Object> objects;
    /**
     * Index in objects of the chosen item, or -1 for none; a caller that sets it directly must
     * refresh the rows itself.
     */
    public int selected=-1;

    public CartAdapter(Context context, ArrayList<Object> productStorage) {
        this.objects = productStorage;
        this.context = context;
        selected=-1;
    }

    /**
     * Appends at the end, so the inserted position is the old size. The total row moves down and
     * is rebound; into an empty cart it comes in with the first item.
     */
    public void add(@NonNull Object object) {
        int position = objects.size();
        synchronized (lock) {
            objects.add(object);
        }
        // With an empty cart there was no total row, so the item at 0 and the total at 1 are both
        // new.
        if (position == 0) {
            notifyItemRangeInserted(0, 2);
        } else {
            // With 3 items the new one goes to 3 and the total moves from 3 to 4, where it is
            // rebound so its sum includes the new item.
            notifyItemInserted(position);
            notifyItemChanged(position + 1);
        }
    }

    /**
     * The selection follows its item, or is dropped with it. The total row is rebound, or goes
     * with the last item.
     */
    public void remove(Object object) {
        // Found before removal, since afterwards the index is gone; indexOf and remove both match
        // by equals, so the first equal element is the one taken out.
        int position = objects.indexOf(object);
        synchronized (lock) {
            objects.remove(object);
        }
        // With selected at 4 and the item at 2 removed, the selected item now sits at 3, so
        // selected becomes 3.
        if (selected == position) {
            selected = -1;
        } else if (selected > position) {
            selected--;
        }
        if (objects.isEmpty()) {
            // Removing the last item takes away its row at 0 and the total row at 1.
            notifyItemRangeRemoved(position, 2);
        } else {
            notifyItemRemoved(position);
            // After the removal objects.size() is the total row's new index.
            notifyItemChanged(objects.size());
        }
    }

    public void clear() {
        synchronized (lock) {
            objects.clear();
        }
        selected = -1;
        // A full refresh, because every item row and the total row vanish together.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the total, but none at all for an empty cart: 3 items give 4 rows, 0
        // items give 0.
        return objects.size()==0?0:objects.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        return position==objects.size()?TYPE_TOTAL:TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof  CartViewHolder){
            // Only item rows reach here, so position is below objects.size(), and the cast
            // requires every element to be a CartItem.
            final CartItem cartItem = (CartItem) objects.get(position);
            if(!TextUtils.isEmpty(cartItem.getShopName())) {
                ((CartViewHolder) viewHolder).title.setText("Магазин:"+cartItem.getShopName());
                ((CartViewHolder) viewHolder).title.setVisibility(View.VISIBLE);
            }else{
                ((CartViewHolder) viewHolder).title.setVisibility(View.GONE);
            }
            ((CartViewHolder) viewHolder).description.setText("Товар:"+cartItem.getProductTitle());
            // The first row has no divider above it.
            if(position==0){
                ((CartViewHolder) viewHolder).divider.setVisibility(View.GONE);
            }else{
                ((CartViewHolder) viewHolder).divider.setVisibility(View.VISIBLE);
            }
            ((CartViewHolder) viewHolder).count.setText(String.valueOf(cartItem.getCount()));
            ((CartViewHolder) viewHolder).price.setText("ЦЕНА: "+(cartItem.getCount()*cartItem.getPrice())+" баллов");
            ((CartViewHolder) viewHolder).plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes the item in the shared list directly; the full refresh then rebinds
                    // this row's price and the total row.
                    cartItem.setCount(cartItem.getCount()+1);
                    ((CartViewHolder) viewHolder).count.setText(String.valueOf(cartItem.getCount()));
                    notifyDataSetChanged();
                }
            });
            ((CartViewHolder) viewHolder).minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newCount = cartItem.getCount()-1;
                    // The count never drops below 1: at 1, minus leaves it at 1, so an item is
                    // never taken out of the cart from here.
                    if(newCount>0){
                        cartItem.setCount(newCount);
                        ((CartViewHolder) viewHolder).count.setText(String.valueOf(cartItem.getCount()));
                    }else{
                        cartItem.setCount(1);
                        ((CartViewHolder) viewHolder).count.setText(String.valueOf(cartItem.getCount()));
                    }
                    notifyDataSetChanged();
                }
            });
            ((CartViewHolder) viewHolder).check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current position, which rows removed above it may have moved since
                    // binding. Refreshing all rows leaves only that row checked.
                    selected = viewHolder.getAdapterPosition();
                    // An already-checked box that is tapped again is set back to checked by the
                    // refresh, so a tap cannot clear the selection.
                    notifyDataSetChanged();
                }
            });
            ((CartViewHolder) viewHolder).title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title selects the row in the same way as the check box.
                    selected = viewHolder.getAdapterPosition();
                    notifyDataSetChanged();
                }
            });
            // Set on every bind from selected, because a recycled holder still carries the checked
            // state of the row it showed before.
            if(position==selected){
                ((CartViewHolder) viewHolder).check.setChecked(true);
            }else{
                ((CartViewHolder) viewHolder).check.setChecked(false);
            }
        }else if (viewHolder instanceof  CartTotalViewHolder){
            // Recomputed from every item each time the total row binds; the sum is int arithmetic,
            // so a sum past Integer.MAX_VALUE wraps around.
            int total=0;
            for(int i=0; i<objects.size(); i++){
                int price = ((CartItem)objects.get(i)).getPrice();
                total+=price*((CartItem)objects.get(i)).getCount();
            }
            ((CartTotalViewHolder)viewHolder).total.setText("ИТОГО: "+total+" баллов");
        }
    }

    /**
     * 0 while no row is selected (selected is -1).
     */
    public long getSelectedId(){
        // Returns the selected item's product id, not its position.
        return selected<0?0:((CartItem)objects.get(selected)).getProductId();
    }

    public int getSelected(){
        return selected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Any type other than TYPE_TOTAL gets an item layout and holder.
        if (viewType == TYPE_TOTAL) {
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_total_item, parent, false);
            viewHolder = new CartTotalViewHolder(view);
        } else {
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item, parent, false);
            viewHolder = new CartViewHolder(view);
        }
        return viewHolder;
    }
}
