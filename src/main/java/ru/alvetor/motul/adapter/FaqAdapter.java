/*
 * Shows numbered FAQ entries as an accordion: each row shows its question, and tapping it opens or
 * shuts the answer. The open state lives on each Faq object rather than in the adapter, so it
 * outlasts scrolling and recycling, and every bind reads it back. add, remove and clear change the
 * list under a lock and send the matching notifications. All rows share one view type and layout.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.Faq;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static class FaqViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView question;
        View divider;
        ImageView arrow;
        TextView answer;
        LinearLayout questionBox;

        public FaqViewHolder(View itemView) {
            super(itemView);
            number = (TextView) itemView.findViewById(R.id.number);
            question = (TextView) itemView.findViewById(R.id.question);
            divider = itemView.findViewById(R.id.divider);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
            answer = (TextView) itemView.findViewById(R.id.answer);
            questionBox = (LinearLayout) itemView.findViewById(R.id.questionBox);
        }
    }

    Context context;
    private final Object lock = new Object();
    public static final int TYPE_ITEM=1;
    /**
     * The caller's list as passed in, shared rather than copied; binding and getItem cast each
     * element to Faq.
     */
    protected List<Object> objects;

    public FaqAdapter(Context context, ArrayList<Object> productStorage) {
        this.objects = productStorage;
        this.context = context;
    }

    public void add(@NonNull Object object) {
        int position = objects.size();
        synchronized (lock) {
            objects.add(object);
        }
        // The new row is at the old size, the end, so no other row's number changes.
        notifyItemInserted(position);
    }

    public void remove(Object object) {
        int position = objects.indexOf(object);
        synchronized (lock) {
            objects.remove(object);
        }
        // Only the removal is announced; the rows below move up one place, and their numbers,
        // taken from the position at bind time, change when they are next rebound.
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

    public Faq getItem(int position){
        return (Faq) objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if(viewHolder instanceof FaqViewHolder){
            final Faq faq = (Faq) objects.get(position);
            ((FaqViewHolder)viewHolder).question.setText(faq.getQuestion());
            ((FaqViewHolder)viewHolder).number.setText(String.valueOf(position+1));
            ((FaqViewHolder)viewHolder).answer.setText(faq.getAnswer());
            // An open row shows the answer, a highlighted background, no divider and the arrow at
            // 270 degrees; a closed row hides the answer and turns the arrow to 90.
            if(faq.isOpen()){
                ((FaqViewHolder)viewHolder).answer.setVisibility(View.VISIBLE);
                ((FaqViewHolder)viewHolder).questionBox.setBackgroundResource(R.color.colorMenuSelected);
                ((FaqViewHolder)viewHolder).divider.setVisibility(View.GONE);
                ((FaqViewHolder)viewHolder).arrow.setRotation(270);
            }else{
                ((FaqViewHolder)viewHolder).answer.setVisibility(View.GONE);
                ((FaqViewHolder)viewHolder).questionBox.setBackgroundResource(R.color.black);
                // Closed rows show a divider above every row but the first; open rows never show
                // one.
                if(position==0){
                    ((FaqViewHolder)viewHolder).divider.setVisibility(View.GONE);
                }else{
                    ((FaqViewHolder)viewHolder).divider.setVisibility(View.VISIBLE);
                }
                ((FaqViewHolder)viewHolder).arrow.setRotation(90);
            }
            ((FaqViewHolder)viewHolder).questionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored state, then rebinds only this row, at its current position,
                    // so the change is drawn.
                    faq.setOpen(!faq.isOpen());
                    notifyItemChanged(viewHolder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Every view type gets the same faq_item layout and holder.
        view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item, parent, false);
        viewHolder = new FaqViewHolder(view);
        return viewHolder;
    }
}
