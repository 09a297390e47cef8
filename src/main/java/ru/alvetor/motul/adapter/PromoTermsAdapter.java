/*
 * Shows promotion terms as a list with header, item and footer rows. The view type comes from each
 * entry's class: Header gives 2, Footer gives 3, and anything else gives 1 and is cast to
 * PromoItem. The header is not bound. Item rows show the title, the description, the volume with a
 * suffix, and the points. The footer builds two texts whose leading label is enlarged with
 * RelativeSizeSpan. The context is kept in a static field, so the most recently constructed
 * instance's context is the one all instances use.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.Footer;
import ru.alvetor.motul.model.Header;
import ru.alvetor.motul.model.PromoItem;

public class PromoTermsAdapter extends RecyclerBaseAdapter {

    /**
     * Static and reassigned by every constructor call. It is read only when binding the footer, to
     * load string resources.
     */
    static Context context;

    public PromoTermsAdapter(Context context, ArrayList<Object> productStorage) {
        super(productStorage);
        PromoTermsAdapter.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);
        // An entry that is neither Header nor Footer gets type 1 and is cast to PromoItem when
        // bound, so it must be one.
        if(object instanceof Header) return 2;
        else if(object instanceof Footer) return 3;
        else return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PromoViewHolder) {
            final PromoItem promotion = (PromoItem) objects.get(position);

            ((PromoViewHolder) holder).title.setText(promotion.getTitle());
            ((PromoViewHolder) holder).description.setText(promotion.getDescription());
            ((PromoViewHolder) holder).volume.setText(promotion.getVolume() + "Л");
            ((PromoViewHolder) holder).points.setText(promotion.getPoints() + "");

            // Position 1 holds the first item row when the header sits at position 0, so only that
            // row hides its divider.
            if (position == 1) {
                ((PromoViewHolder) holder).divider.setVisibility(View.GONE);
            } else {
                ((PromoViewHolder) holder).divider.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof HeaderViewHolder) {

        } else if (holder instanceof FooterViewHolder) {

            String salePlanText = context.getResources().getString(R.string.sale_plan);
            String points = "350 штук любых акционных товаров";
            // The label and value are joined by one space, and only the label is enlarged to 1.2
            // times. For a 10-character label, indices 0 to 9 are enlarged while the space and
            // value stay normal size. SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
            // edge of the span out of it.
            Spannable spannablePlanText = new SpannableString(salePlanText + " " + points);
            spannablePlanText.setSpan(new RelativeSizeSpan(1.2f), 0, salePlanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((FooterViewHolder) holder).salesPlan.setText(spannablePlanText);

            String bonusText = context.getResources().getString(R.string.bonus);
            String bonus = "500 Б";
            // Built the same way as the sales plan text: only the bonus label is enlarged, and the
            // value after the space keeps normal size.
            Spannable spannableBonusText = new SpannableString(bonusText + " " + bonus);
            spannableBonusText.setSpan(new RelativeSizeSpan(1.2f), 0, bonusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((FooterViewHolder) holder).bonus.setText(spannableBonusText);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        // Types 2 and 3 pick the header and footer layouts. Every other type, including 1, falls
        // to the item layout, and all three roots are cast to LinearLayout.
        if(viewType == 2) {
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_terms_head_item, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else if(viewType == 3) {
             view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_terms_foot_item, parent, false);
            viewHolder = new FooterViewHolder(view);
        } else{
            view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_terms_item, parent, false);
            viewHolder = new PromoViewHolder(view);
        }
        return viewHolder;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder{

        TextView title, time;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.title);
            time = (TextView)itemView.findViewById(R.id.time);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder{

        TextView salesPlan, bonus;

        public FooterViewHolder(View itemView) {
            super(itemView);

            salesPlan = (TextView)itemView.findViewById(R.id.salesPlan);
            bonus = (TextView)itemView.findViewById(R.id.bonus);
        }
    }

    /**
     * Looks up its views once at creation, so binding item rows does not repeat findViewById.
     */
    static class PromoViewHolder extends RecyclerView.ViewHolder{

        TextView title, description, volume, points;
        View divider;

        public PromoViewHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.title);
            description = (TextView)itemView.findViewById(R.id.description);
            volume = (TextView)itemView.findViewById(R.id.volume);
            points = (TextView)itemView.findViewById(R.id.points);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
