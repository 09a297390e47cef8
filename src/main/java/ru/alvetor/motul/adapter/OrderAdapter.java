/*
 * Binds each Order in the caller's list to an order_item row of ten text views. Most fields get a
 * fixed Russian label prefixed, so number 15 becomes "Заказ № 15", and the date goes through one
 * day.month.year formatter kept per adapter in the device locale.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.Order;

/**
 * Order rows: number, date and status, then the shop, the goods and the money lines. Orders are
 * only appended, so a position stays with its order and serves as its id.
 */
public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Object> objects;
    /**
     * Created once and reused on every bind instead of per row; the locale matters little here
     * since the pattern is all digits.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public OrderAdapter(Context context, ArrayList<Object> ordersStorage) {
        this.objects = ordersStorage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each element must be an Order; the holder is always an OrderViewHolder since
        // onCreateViewHolder makes only that type.
        Order order = (Order) objects.get(position);
        OrderViewHolder h = (OrderViewHolder) holder;
        h.number.setText("Заказ № " + order.getNumber());
        // The date value is wrapped in a Date and formatted, giving "от " followed by
        // day.month.year.
        h.date.setText("от " + dateFormat.format(new Date(order.getDate())));
        h.status.setText(order.getStatus());
        h.shop.setText("Магазин: " + order.getShop());
        h.description.setText(order.getDescription());
        // The money fields are concatenated as they come, with no currency or rounding applied
        // here.
        h.price.setText("Цена: " + order.getPrice());
        h.sale.setText("Скидка: " + order.getSale());
        h.summ.setText("Сумма: " + order.getSumm());
        h.paidPoints.setText("Оплачено баллами: " + order.getPaidPoints());
        h.paidMoney.setText("Оплачено деньгами: " + order.getPaidMoney());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so the caller's changes show after a notify.
        return objects.size();
    }

    /**
     * Caches the ten views once per row so binding is only setText calls.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView number, date, status, shop, description, price, sale, summ, paidPoints, paidMoney;

        public OrderViewHolder(View itemView) {
            super(itemView);
            number = (TextView) itemView.findViewById(R.id.number);
            date = (TextView) itemView.findViewById(R.id.date);
            status = (TextView) itemView.findViewById(R.id.status);
            shop = (TextView) itemView.findViewById(R.id.shop);
            description = (TextView) itemView.findViewById(R.id.description);
            price = (TextView) itemView.findViewById(R.id.price);
            sale = (TextView) itemView.findViewById(R.id.sale);
            summ = (TextView) itemView.findViewById(R.id.summ);
            paidPoints = (TextView) itemView.findViewById(R.id.paidPoints);
            paidMoney = (TextView) itemView.findViewById(R.id.paidMoney);
        }
    }
}
