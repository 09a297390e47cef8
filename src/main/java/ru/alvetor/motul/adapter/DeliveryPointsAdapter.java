/*
 * Lists delivery point addresses, posts an EventSelectPoint on the default EventBus when one is
 * tapped, and highlights whichever point was last passed to setSelectedDeliveryPoint. A tap does
 * not move the highlight by itself. The highlight changes only when something calls
 * setSelectedDeliveryPoint, which rebinds every row.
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
import ru.alvetor.motul.event.EventSelectPoint;
import ru.alvetor.motul.model.DeliveryPoint;

public class DeliveryPointsAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<DeliveryPoint> list;
    /**
     * The highlighted point, or null for none; matched against rows by id rather than by
     * reference.
     */
    private DeliveryPoint deliveryPoint;

    public DeliveryPointsAdapter(Context context, ArrayList<DeliveryPoint> list) {
        this.context=context;
        this.list=list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.delivery_point_address_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DeliveryPoint point = list.get(position);
        ((ViewHolder)holder).address.setText(point.address);
        ((ViewHolder) holder).ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the point bound to this row at bind time.
                EventBus.getDefault().post(new EventSelectPoint(point));
            }
        });
        // A point with the same id is highlighted even when it is a different object, such as one
        // taken from a newly loaded list.
        if(deliveryPoint!=null&&deliveryPoint.id==point.id){
            ((ViewHolder) holder).ll.setBackgroundColor(context.getResources().getColor(R.color.colorHint));
        }else{
            ((ViewHolder) holder).ll.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    public void setSelectedDeliveryPoint(DeliveryPoint point){
        deliveryPoint=point;
        // A full refresh, because the old and new highlighted rows both need rebinding and their
        // positions are not tracked.
        notifyDataSetChanged();
    }

    public DeliveryPoint getSelectedDeliveryPoint(){
        return deliveryPoint;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView address;
        LinearLayout ll;

        public ViewHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.address);
            ll = (LinearLayout) itemView.findViewById(R.id.ll);
        }
    }
}
