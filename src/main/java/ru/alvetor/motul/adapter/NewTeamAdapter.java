/*
 * Lists new team members, each with a checkbox, and collects the ones the user checks. add, remove
 * and clear change the backing list and then tell RecyclerView what changed. The checkbox listener
 * set in onBindViewHolder writes the selection into each NewTeamMember, and the static
 * getSelectedMembers reads it back. Because the list is held in a static field, the list given to
 * the most recent constructor is the one every instance and getSelectedMembers use. Entries are
 * cast to NewTeamMember, so the list must hold only those.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.NewTeamMember;

public class NewTeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 1;

    /**
     * Static, so each constructor call replaces the list seen by all instances and by
     * getSelectedMembers.
     */
    protected static List<Object> objects;

    /**
     * Guards only the list mutation. size, indexOf and the notify calls run outside it.
     */
    private final Object lock = new Object();

    Context context;

    public NewTeamAdapter(Context context, ArrayList<Object> productStorage) {
        objects = productStorage;
        this.context = context;
    }

    public void add(@NonNull Object object) {
        // The size taken before adding is the index the new item lands at. For example, with size
        // 3 the item goes to index 3 and notifyItemInserted(3) follows.
        final int position = objects.size();
        synchronized (lock) {
            objects.add(object);
        }
        notifyItemInserted(position);
    }

    public void remove(Object product) {
        // indexOf finds the first equal element, and remove(Object) removes that same first match.
        // If the item is absent, indexOf gives -1 and nothing is removed.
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
        // notifyDataSetChanged is used because every row is gone at once.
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


    /**
     * Walks the list in order and returns a new list of the members whose isSelected is true. It
     * is empty when none are selected or the list is empty. An entry that is not a NewTeamMember
     * throws ClassCastException.
     */
    public static ArrayList<NewTeamMember> getSelectedMembers(){
        ArrayList<NewTeamMember> selectestMembers = new ArrayList<>();
        for(int i = 0; i < objects.size(); i++){
            NewTeamMember nt = (NewTeamMember)objects.get(i);
            if(nt.isSelected()){
                selectestMembers.add(nt);
            }
        }
        return selectestMembers;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof NewTeamViewHolder) {
            // getMetaData() and getShop() are chained, so a null metadata or shop throws
            // NullPointerException here.
            final NewTeamMember member = (NewTeamMember) objects.get(position);


            ((NewTeamViewHolder) holder).company.setText(member.getMetaData().getShop().getShopName());
            ((NewTeamViewHolder) holder).address.setText(member.getMetaData().getShop().getAddress());

            // Parts are joined by single spaces, with the phone after a comma. For example, first
            // "A", middle "B", last "C" and phone "123" give "A B C, 123". A null part is
            // concatenated as the text "null".
            String mFio = member.getFirstName() + " " + member.getMiddleName() + " " + member.getLastName() + ", " + member.getPhone();
            ((NewTeamViewHolder) holder).data.setText(mFio);

            // Only the first row hides its divider. Both branches set visibility because a
            // recycled holder may still carry the other state.
            if (position == 0) {
                ((NewTeamViewHolder) holder).divider.setVisibility(View.GONE);
            } else {
                ((NewTeamViewHolder) holder).divider.setVisibility(View.VISIBLE);
            }

            // A recycled row shows this member's state; with no listener set, no member changes.
            ((NewTeamViewHolder) holder).checkBox.setOnCheckedChangeListener(null);
            ((NewTeamViewHolder) holder).checkBox.setChecked(member.isSelected());
            ((NewTeamViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Selection is stored in the model at the row's current position, which is what
                // getSelectedMembers later reads.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((NewTeamMember) objects.get(holder.getAdapterPosition())).setSelected(isChecked);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;


        // The inflated root is cast to LinearLayout, so new_team_item must have one as its root.
        view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.new_team_item, parent, false);
        viewHolder = new NewTeamViewHolder(view);


        return viewHolder;
    }

    /**
     * Holds views looked up once at creation. checkBox comes from the id check.
     */
    static class NewTeamViewHolder extends RecyclerView.ViewHolder {

        TextView company, address, data;
        View divider;
        AppCompatCheckBox checkBox;

        public NewTeamViewHolder(View itemView) {
            super(itemView);

            company = (TextView)itemView.findViewById(R.id.company);
            address = (TextView)itemView.findViewById(R.id.address);
            divider = itemView.findViewById(R.id.divider);
            data = (TextView)itemView.findViewById(R.id.data);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.check);
        }
    }
}
