/*
 * Shows a list of mixed category objects as one-line text rows and turns a tap on a row into an
 * event on the default EventBus. Binding checks the runtime class of each element (Zone, Area,
 * DeliveryType or DeliverySubtype) and wires a click that posts the matching change event carrying
 * that element. Whoever subscribes to those events decides what the tap does. Every row uses the
 * same layout and holder.
 */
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
import ru.alvetor.motul.event.EventChangeArea;
import ru.alvetor.motul.event.EventChangeSubtype;
import ru.alvetor.motul.event.EventChangeType;
import ru.alvetor.motul.event.EventChangeZone;
import ru.alvetor.motul.model.Area;
import ru.alvetor.motul.model.DeliverySubtype;
import ru.alvetor.motul.model.DeliveryType;
import ru.alvetor.motul.model.Zone;

public class AlertAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * May hold elements of any class; an element of none of the four handled classes is not bound,
     * so its row keeps whatever text and listener the holder already had.
     */
    private ArrayList list;

    public AlertAdapter(Context context, ArrayList list) {
        this.context=context;
        this.list=list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the cast requires
        // the layout's root to be a LinearLayout.
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.category_alert_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder made for one position is never reused
        // for another; five elements give types 0 to 4.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The first matching instanceof branch wins; each item is captured as final so the
        // anonymous listener can still reach it when tapped, long after binding.
        if (list.get(position) instanceof Zone){
            final Zone item = (Zone) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.name);
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event carries the Zone bound to this row at bind time.
                    EventBus.getDefault().post(new EventChangeZone(item));
                }
            });
        }else if (list.get(position) instanceof Area){
            final Area item = (Area) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.name);
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventChangeArea(item));
                }
            });
        }else if (list.get(position) instanceof DeliveryType){
            final DeliveryType item = (DeliveryType) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.name);
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventChangeType(item));
                }
            });
        }else if (list.get(position) instanceof DeliverySubtype){
            final DeliverySubtype item = (DeliverySubtype) list.get(position);
            ((CategoryViewHolder) holder).name.setText(item.name);
            ((CategoryViewHolder) holder).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventChangeSubtype(item));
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
            // Looked up once per holder so binding does not search the view tree again.
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
