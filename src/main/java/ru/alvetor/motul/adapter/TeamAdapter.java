/*
 * Shows team members as cards in a RecyclerView, backed by a list the caller supplies whose
 * elements must each be a TeamMember. add, remove and clear change that list under a lock and then
 * tell the RecyclerView what changed. onCreateViewHolder inflates team_item and TeamViewHolder
 * caches its child views once; onBindViewHolder then fills them from the member at the bound
 * position. Active members get a checkbox whose changes write the member's selected flag, and
 * getSelectedMembers later collects the members with that flag set.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.TeamMember;

public class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type: getItemViewType returns it for every position, and onCreateViewHolder
     * builds a TeamViewHolder whatever type it is passed.
     */
    public static final int TYPE_ITEM = 1;

    /**
     * The constructor stores the caller's list itself, not a copy, so changes made through add,
     * remove and clear also show in the caller's list.
     */
    protected List<Object> objects;

    /**
     * Guards only the list mutations; the notify calls run after the lock is released.
     */
    private final Object lock = new Object();
    Context context;

    /**
     * context is kept for Glide loads and for reading the grey colour resource during binding.
     */
    public TeamAdapter(Context context, ArrayList<Object> productStorage) {
        this.objects = productStorage;
        this.context = context;
    }

    /**
     * The position is read before the add, and it equals the index the new element gets: with 3
     * items it is 3, so notifyItemInserted(3) reports the new last row.
     */
    public void add(@NonNull Object object) {
        int position = objects.size();
        synchronized (lock) {
            objects.add(object);
        }
        this.notifyItemInserted(position);
    }

    /**
     * The index must be found before removal, because afterwards the element is no longer in the
     * list; List.remove(Object) drops only the first equal element.
     */
    public void remove(Object object) {
        int position = objects.indexOf(object);
        synchronized (lock) {
            objects.remove(object);
        }
        this.notifyItemRemoved(position);
    }

    /**
     * Every row goes at once, so a full notifyDataSetChanged is used instead of per-item
     * notifications.
     */
    public void clear() {
        synchronized (lock) {
            objects.clear();
        }
        this.notifyDataSetChanged();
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
     * Casts every element to TeamMember, so one element of another type throws ClassCastException.
     * Returns a new list in adapter order, and an empty list when no member is selected.
     */
    public ArrayList<TeamMember> getSelectedMembers() {
        ArrayList<TeamMember> members = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            TeamMember member = (TeamMember) objects.get(i);
            if (member.isSelected()) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * The id is the row position itself, so a member's id changes when items before it are added
     * or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views of one team_item row, looked up once at creation so binding does not search
     * the view tree again.
     */
    static class TeamViewHolder extends RecyclerView.ViewHolder {

        LinearLayout itemBox;
        ImageView photo;
        TextView company;
        TextView email;
        TextView name;
        TextView family;
        TextView patronymic;
        TextView birthday;
        TextView position;
        TextView phone;
        TextView points;
        ImageView status;
        AppCompatCheckBox checkBox;

        public TeamViewHolder(View itemView) {
            super(itemView);

            itemBox = (LinearLayout) itemView.findViewById(R.id.itemBox);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            company = (TextView) itemView.findViewById(R.id.company);
            email = (TextView) itemView.findViewById(R.id.email);
            name = (TextView) itemView.findViewById(R.id.name);
            family = (TextView) itemView.findViewById(R.id.family);
            patronymic = (TextView) itemView.findViewById(R.id.patronymic);
            birthday = (TextView) itemView.findViewById(R.id.birthday);
            position = (TextView) itemView.findViewById(R.id.position);
            phone = (TextView) itemView.findViewById(R.id.phone);
            points = (TextView) itemView.findViewById(R.id.points);
            status = (ImageView) itemView.findViewById(R.id.status);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.check);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof TeamViewHolder) {
            // The element at this position is cast directly, so it must be a TeamMember.
            TeamMember teamMember = (TeamMember) objects.get(position);

            // Each field is written only when its value is non-null, and emptied otherwise, so a
            // recycled view keeps no text of the member it showed before.
            if (teamMember.getShop() != null && teamMember.getShop().getName() != null) {
                ((TeamViewHolder) holder).company.setText(teamMember.getShop().getName());
            } else {
                ((TeamViewHolder) holder).company.setText("");
            }
            if (teamMember.getFirstName() != null) {
                ((TeamViewHolder) holder).name.setText(teamMember.getFirstName());
            } else {
                ((TeamViewHolder) holder).name.setText("");
            }
            if (teamMember.getLastName() != null) {
                ((TeamViewHolder) holder).family.setText(teamMember.getLastName());
            } else {
                ((TeamViewHolder) holder).family.setText("");
            }
            if (teamMember.getMiddleName() != null) {
                ((TeamViewHolder) holder).patronymic.setText(teamMember.getMiddleName());
            } else {
                ((TeamViewHolder) holder).patronymic.setText("");
            }
            // A null or empty avatar path shows the stub drawable. Otherwise the path is appended
            // to a fixed host prefix and Glide loads it with a cross-fade and fit-center scaling.
            if (!TextUtils.isEmpty(teamMember.getAvatarUrl())) {
                String utlImage = "https://portal.example" + teamMember.getAvatarUrl();
                Glide.with(context).load(utlImage).crossFade().fitCenter().into(((TeamViewHolder) holder).photo);
            } else {
                ((TeamViewHolder) holder).photo.setImageResource(R.drawable.dark_stub);
            }
            if (teamMember.getEmail() != null) {
                ((TeamViewHolder) holder).email.setText(teamMember.getEmail());
            } else {
                ((TeamViewHolder) holder).email.setText("");
            }
            // All three parts are needed; they are joined with dots exactly as they print, with no
            // padding, so day 5, month 3 and year 1990 give "5.3.1990".
            if (teamMember.getBirthDateDay() != null && teamMember.getBirthDateMonth() != null && teamMember.getBirthDateYear() != null) {
                ((TeamViewHolder) holder).birthday.setText(teamMember.getBirthDateDay() + "." +
                        teamMember.getBirthDateMonth() + "." +
                        teamMember.getBirthDateYear());
            } else {
                ((TeamViewHolder) holder).birthday.setText("");
            }
            if (teamMember.getAdaptiveRole() != null) {
                ((TeamViewHolder) holder).position.setText(teamMember.getAdaptiveRole());
            } else {
                ((TeamViewHolder) holder).position.setText("");
            }
            if (teamMember.getPhone() != null) {
                ((TeamViewHolder) holder).phone.setText(teamMember.getPhone());
            } else {
                ((TeamViewHolder) holder).phone.setText("");
            }
            // Shown as approved then not-approved, so 120 and 30 give "120/30"; if either value is
            // null the field is left empty.
            if (teamMember.getApprovedPoints() != null && teamMember.getNotApprovedPoints() != null) {
                ((TeamViewHolder) holder).points.setText(teamMember.getApprovedPoints() + "/" + teamMember.getNotApprovedPoints());
            } else {
                ((TeamViewHolder) holder).points.setText("");
            }
            // Active members get the light card, the unlock icon and a usable checkbox. The old
            // listener is cleared before setChecked so that restoring this member's state does not
            // fire the previous member's listener. Inactive members get the dark card, the lock
            // icon and no checkbox; their selected flag is left as it was, so getSelectedMembers
            // still returns them if it was already set. In both cases the status icon is tinted
            // grey after mutate(), which gives this view its own drawable state so the tint does
            // not spread to other users of the same drawable.
            if (teamMember.isActive()) {
                ((TeamViewHolder) holder).itemBox.setBackgroundResource(R.drawable.card);
                ((TeamViewHolder) holder).status.setImageResource(R.drawable.unlock);
                // Recycled holders may carry a hidden checkbox or another member's state
                ((TeamViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((TeamViewHolder) holder).checkBox.setOnCheckedChangeListener(null);
                ((TeamViewHolder) holder).checkBox.setChecked(teamMember.isSelected());
                ((TeamViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // The row is looked up with getAdapterPosition() when the box is clicked, not
                    // from the captured position, so the member now at that row is updated even
                    // after earlier rows were inserted or removed.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((TeamMember) objects.get(holder.getAdapterPosition())).setSelected(isChecked);
                    }
                });
            } else {
                ((TeamViewHolder) holder).itemBox.setBackgroundResource(R.drawable.card_dark);
                ((TeamViewHolder) holder).status.setImageResource(R.drawable.lock);
                ((TeamViewHolder) holder).checkBox.setVisibility(View.GONE);
            }
            ((TeamViewHolder) holder).status.getDrawable().mutate().setColorFilter(context.getResources().getColor(R.color.colorGreyDark), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * viewType is ignored, since TYPE_ITEM is the only type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The cast requires
        // team_item's root view to be a LinearLayout.
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.team_item, parent, false);
        return new TeamViewHolder(view);
    }
}
