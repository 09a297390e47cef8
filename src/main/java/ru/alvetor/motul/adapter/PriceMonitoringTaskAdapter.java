/*
 * Lists price-monitoring tasks. Each row shows the points bonus and the task end time, converted
 * from a UTC timestamp to local display form. Tapping a row opens PriceMonitoringProductsActivity
 * with the task as JSON. The task's isOpen flag picks between an open and a closed look. The list
 * is a static field set by each constructor, so all instances share it, and add, remove and clear
 * change it under a lock and then notify RecyclerView.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.alvetor.motul.PriceMonitoringProductsActivity;
import ru.alvetor.motul.R;
import ru.alvetor.motul.model.TasksForCompletion;

public class PriceMonitoringTaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 1;

    /**
     * Static, so each constructor call replaces the list seen by every instance.
     */
    protected static List<Object> objects;

    private final Object lock = new Object();

    Context context;
    /**
     * The 'Z' is quoted, so it is matched as a literal character and not read as a zone. The
     * constructor sets the zone it names, UTC, on this format.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * The display format, hours and minutes followed by day, month and year. It has no zone set,
     * so it formats in the device's default zone.
     */
    private SimpleDateFormat hmdmy = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    public PriceMonitoringTaskAdapter(Context context, ArrayList<Object> productStorage) {
        objects = productStorage;
        this.context = context;
        // Without this the quoted Z would leave the text read in the device zone. With it, a stamp
        // ending in T10:00:00.000Z shows as 13:00 on a device in UTC+3.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void add(@NonNull Object object) {
        // The size taken before adding is the index the new task lands at.
        final int position = objects.size();
        synchronized (lock) {
            objects.add(object);
        }
        notifyItemInserted(position);
    }

    public void remove(Object product) {
        // If the task is absent, indexOf gives -1 and nothing is removed.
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PriceTaskViewHolder) {
            final TasksForCompletion task = (TasksForCompletion) objects.get(position);
            // For example, pointsBonus 50 shows as "50 баллов (до " followed by the formatted end
            // time, in the device's zone, and ")". If endTime does not match the pattern, only the
            // points are shown.
            try {
                Date date = format.parse(task.endTime);
                String mEndTime = hmdmy.format(date);
                ((PriceTaskViewHolder)holder).number.setText(task.pointsBonus + " баллов (до " + mEndTime + ")");
            } catch (ParseException e) {
                e.printStackTrace();
                ((PriceTaskViewHolder)holder).number.setText(task.pointsBonus + " баллов");
            }

            // An open task shows the answer, a highlighted background, no divider and the arrow
            // rotated 270 degrees. The closed branch resets each of these, because a recycled
            // holder may carry the open state.
            if (task.isOpen) {
                ((PriceTaskViewHolder) holder).answer.setVisibility(View.VISIBLE);
                ((PriceTaskViewHolder) holder).questionBox.setBackgroundResource(R.color.colorMenuSelected);
                ((PriceTaskViewHolder) holder).divider.setVisibility(View.GONE);
                ((PriceTaskViewHolder) holder).arrow.setRotation(270);
            } else {
                ((PriceTaskViewHolder) holder).answer.setVisibility(View.GONE);
                ((PriceTaskViewHolder) holder).questionBox.setBackgroundResource(R.color.black);
                // In the closed state only the first row hides its divider.
                if (position == 0) {
                    ((PriceTaskViewHolder) holder).divider.setVisibility(View.GONE);
                } else {
                    ((PriceTaskViewHolder) holder).divider.setVisibility(View.VISIBLE);
                }

                ((PriceTaskViewHolder) holder).arrow.setRotation(0);
            }

            ((PriceTaskViewHolder) holder).questionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, PriceMonitoringProductsActivity.class);
                    // Sends the task captured at this bind. Every rebind sets a new listener, so a
                    // tap always opens the task the row currently shows.
                    i.putExtra("task", new Gson().toJson(task));
                    context.startActivity(i);

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;

        // The inflated root is cast to LinearLayout, so price_task_item must have one as its root.
        view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.price_task_item, parent, false);
        viewHolder = new PriceTaskViewHolder(view);

        return viewHolder;
    }

    static class PriceTaskViewHolder extends RecyclerView.ViewHolder {

        TextView number, question, answer;
        View divider;
        ImageView arrow;
        LinearLayout questionBox;

        public PriceTaskViewHolder(View itemView) {
            super(itemView);

            number = (TextView)itemView.findViewById(R.id.number);
            question = (TextView)itemView.findViewById(R.id.question);
            divider = itemView.findViewById(R.id.divider);
            arrow = (ImageView)itemView.findViewById(R.id.arrow);
            answer = (TextView)itemView.findViewById(R.id.answer);
            questionBox = (LinearLayout)itemView.findViewById(R.id.questionBox);
        }
    }
}
