/*
 * Drives the gift cart and the multi-step ordering screen against the test server through
 * Robolectric. Helpers seed the cart through the API, open GiftsActivity on a tab and move
 * OrderingActivity from step to step. Each action idles the main looper and then takes the current
 * step as the fragment in fragmentFrame, so each helper reads the state the previous one left.
 * Tests check both the UI text and the server's data through api(). Some tests make the server
 * fail a path and then clear the failure so that later calls succeed.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Locale;

import ru.alvetor.motul.adapter.CartAdapter;
import ru.alvetor.motul.fragment.order.*;
import ru.alvetor.motul.model.CartItem;
import ru.alvetor.motul.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTestBase {

    /**
     * Adds quantity units of a product to the signed-in user's cart on the server, without the UI,
     * so a screen opened afterwards loads them.
     */
    static void cartAdd(int productId, int quantity) throws IOException {
        api("/pages/gifts/cart-add", "{productId: " + productId + ", quantity: " + quantity + "}");
    }

    static JsonArray serverCart() throws IOException {
        return api("/pages/gifts/cart", null).getAsJsonArray();
    }

    /** The user's points on the server and in the stored "user". */
    static void assertPoints(int points) throws IOException {
        // The first read comes from the server and the second from the User JSON stored under
        // "user" in settings; a screen that updates only one of them fails here.
        assertEquals(points, api("/user", null).getAsJsonObject().get("approvedPoints").getAsInt());
        assertEquals(points, new Gson().fromJson(settings().getString("user", ""), User.class).getApprovedPoints());
    }

    static View row(RecyclerView rv, int position) {
        // Under Robolectric a RecyclerView has no view holders until it is measured and laid out,
        // and findViewHolderForAdapterPosition returns null for a position that is not laid out; a
        // 4000 px exact square lays out the rows these tests reach.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 4000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static GiftsActivity gifts(int tab) {
        GiftsActivity g = Robolectric.buildActivity(GiftsActivity.class).setup().get();
        showTab(g, tab);
        return g;
    }

    static void showTab(GiftsActivity g, int tab) {
        ((TabLayout) g.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Selecting a tab posts work to the main looper; idling runs it so the tab's fragment has
        // its view before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View cart(GiftsActivity g) {
        return g.cartFragment.getView();
    }

    static View orders(GiftsActivity g) {
        // Index 2 of the fragment adapter is the tab that gifts(2) opens for the orders list.
        return g.fragmentAdapter.getItem(2).getView();
    }

    static Fragment step(Activity o) {
        // Fragment transactions and posted callbacks run only when the looper is idled; without
        // this the lookup could return the previous step.
        shadowOf(Looper.getMainLooper()).idle();
        return o.getFragmentManager().findFragmentById(R.id.fragmentFrame);
    }

    static void click(Activity o, int id) {
        step(o).getView().findViewById(id).performClick();
    }

    static void fill(Activity o, String value, int... ids) {
        for (int id : ids) ((TextInputLayout) step(o).getView().findViewById(id)).getEditText().setText(value);
    }

    /** Opens a chooser of the current step and taps one of its rows. */
    static void choose(Activity o, int box, int position) {
        click(o, box);
        // The chooser is the latest dialog; its list is laid out through row(), and a click on the
        // row's name view picks the entry.
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv), position).findViewById(R.id.name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void next(Activity o, Class<?> to) throws Exception {
        click(o, R.id.next);
        // Waits until the step is the wanted fragment class and the dialog shown during the save
        // has closed.
        waitFor(() -> to.isInstance(step(o)) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the ordering screen with the order button of the cart tab. */
    static OrderingActivity ordering(GiftsActivity g) throws Exception {
        waitFor(() -> cart(g).findViewById(R.id.content).getVisibility() == View.VISIBLE);
        cart(g).findViewById(R.id.bOrder).performClick();
        // The order button starts OrderingActivity through an intent; the test builds the activity
        // from that recorded intent.
        OrderingActivity o = Robolectric.buildActivity(OrderingActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        // The ordering screen shows a dialog while it loads, and the first step has no data until
        // that dialog closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return o;
    }

    /** Territory and delivery type; next without a choice says which is missing. */
    static void territoryAndType(OrderingActivity o, int type, Class<?> to) throws Exception {
        // Each next runs before the matching choice, so the toast names the first missing field:
        // zone, then territory, then subtype after the type.
        click(o, R.id.next);
        assertEquals("Выберите зону", ShadowToast.getTextOfLatestToast());
        choose(o, R.id.zoneBox, 0);
        click(o, R.id.next);
        assertEquals("Выберите территорию", ShadowToast.getTextOfLatestToast());
        choose(o, R.id.territoryBox, 0);
        next(o, DeliveryTypeFragment.class);
        // type is the row in the type chooser: the tests use 0 for the courier step, 1 for the
        // postal step and 2 for pickup points.
        choose(o, R.id.typeBox, type);
        click(o, R.id.next);
        assertEquals("Выберите тип доставки", ShadowToast.getTextOfLatestToast());
        choose(o, R.id.subtypeBox, 0);
        next(o, to);
    }

    static void contacts(OrderingActivity o) throws Exception {
        fill(o, "Иван", R.id.tilName, R.id.tilFamily);
        fill(o, "+7 (912) 345-67-89", R.id.tilPhone);
        next(o, ConfirmFragment.class);
    }

    static String send(OrderingActivity o) throws Exception {
        click(o, R.id.next);
        // Sending ends with an AlertDialog whose message is the result, either success or the
        // server's refusal.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** The server refuses a save to the path: next stays on the step and says so. */
    static void refused(OrderingActivity o, String path) throws Exception {
        Fragment f = step(o);
        // The server answers this path with 500 until the call with null clears it.
        server.fail("/pages/gifts/" + path, 500);
        // Clears the last toast so the assertion reads the toast from this click.
        ShadowToast.reset();
        click(o, R.id.next);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        server.fail("/pages/gifts/" + path, null);
        assertEquals("Произошла ошибка", ShadowToast.getTextOfLatestToast());
        // The same fragment instance shows the step neither advanced nor was recreated.
        assertSame(f, step(o));
    }

    /** The cart tab shows the server's cart; + and − change a count and the total; remove deletes on the server. */
    @Test
    public void cartShowsChangesAndRemoves() throws Exception {
        signIn("director@motul.test", "director1");
        cartAdd(101, 2);
        cartAdd(102, 1);
        GiftsActivity g = gifts(1);
        waitFor(() -> cart(g).findViewById(R.id.content).getVisibility() == View.VISIBLE);
        RecyclerView rv = cart(g).findViewById(R.id.rv);
        // Positions 0 and 1 are products and 2 is the total row. With 101×2 and 102×1 the total is
        // 320, which fits 120 and 80 points a unit: 2×120+80.
        assertEquals("ИТОГО: 320 баллов", text(row(rv, 2), R.id.total));
        // With no row checked, remove deletes nothing, so the server cart keeps both lines.
        cart(g).findViewById(R.id.bRemove).performClick();
        assertEquals(2, serverCart().size());
        row(rv, 0).findViewById(R.id.plus).performClick();
        // Plus raises the first row to 3; minus on a count of 1 leaves it at 1. Total: 3×120+80 =
        // 440.
        row(rv, 1).findViewById(R.id.minus).performClick();
        assertEquals("3", text(row(rv, 0), R.id.count));
        assertEquals("1", text(row(rv, 1), R.id.count));
        assertEquals("ИТОГО: 440 баллов", text(row(rv, 2), R.id.total));

        row(rv, 1).findViewById(R.id.check).performClick();
        cart(g).findViewById(R.id.bRemove).performClick();
        waitFor(() -> serverCart().size() == 1);
        assertEquals(101, serverCart().get(0).getAsJsonObject().get("productId").getAsInt());
        assertEquals("ИТОГО: 360 баллов", text(row(rv, 1), R.id.total));
        row(rv, 0).findViewById(R.id.check).performClick();
        cart(g).findViewById(R.id.bRemove).performClick();
        waitFor(() -> serverCart().size() == 0);
        assertEquals(View.VISIBLE, cart(g).findViewById(R.id.tvEmpty).getVisibility());
    }

    /** Rows removed in place drop their selection, and removing the last one empties the list. */
    @Test
    public void cartRowsRemovedInPlace() throws Exception {
        signIn("director@motul.test", "director1");
        GiftsActivity g = gifts(1);
        // Waits for the first load to finish so that it cannot replace the rows added by hand
        // below.
        waitFor(() -> cart(g).findViewById(R.id.pb).getVisibility() == View.GONE);
        RecyclerView rv = cart(g).findViewById(R.id.rv);
        CartAdapter adapter = (CartAdapter) rv.getAdapter();
        CartItem a = new CartItem(), b = new CartItem();
        a.setProductId(201);
        b.setProductId(202);
        adapter.add(a);
        adapter.add(b);
        row(rv, 0).findViewById(R.id.check).performClick();
        // Lays the list out again so the checked state of a is bound before a is removed.
        row(rv, 0);
        adapter.remove(a);
        // Removing the checked item a resets the selection to 0.
        assertEquals(0, adapter.getSelectedId());
        adapter.remove(b);
        // A fresh measure and layout drops the views of removed rows; a child count of 0 shows
        // that no stale row is left.
        rv.measure(0, 0);
        rv.layout(0, 0, 4000, 4000);
        assertEquals(0, rv.getLayoutManager().getChildCount());
    }

    /** A courier order: a short phone is refused, the totals are what the server takes, the cart comes back empty. */
    @Test
    public void courierOrderTakesPointsAndEmptiesCart() throws Exception {
        signIn("director@motul.test", "director1");
        cartAdd(101, 2);
        GiftsActivity g = gifts(1);
        OrderingActivity o = ordering(g);
        territoryAndType(o, 0, CourierFragment.class);
        fill(o, "1", R.id.tilStreet, R.id.tilHome, R.id.tilPorch, R.id.tilCode, R.id.tilFlat);
        next(o, ContactsFragment.class);
        fill(o, "Иван", R.id.tilName, R.id.tilFamily);
        // Too short for a phone number, so next stays on the contacts step and sets the field's
        // error.
        fill(o, "912 345", R.id.tilPhone);
        click(o, R.id.next);
        assertEquals("Неверный номер телефона", ((TextInputLayout) step(o).getView().findViewById(R.id.tilPhone)).getError());
        contacts(o);

        View confirm = step(o).getView();
        // Product 101×2 costs 240 and delivery costs 200, so the total is 440 against 5000
        // available points; sending leaves 5000−440 = 4560.
        assertEquals("240 Б", text(confirm, R.id.price));
        assertEquals("200 Б", text(confirm, R.id.priceDelivery));
        assertEquals("440 Б", text(confirm, R.id.totalPrice));
        assertEquals("5000 Б", text(confirm, R.id.availablePoints));
        assertEquals("Заказ успешно создан!", send(o));
        assertPoints(4560);
        assertEquals(2, api("/pages/gifts/orders-active", null).getAsJsonArray().size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(o.isFinishing());
        // Returns the ordering activity's result to GiftsActivity, which then reloads the cart and
        // the points header.
        shadowOf(g).receiveResult(o.getIntent(), shadowOf(o).getResultCode(), null);
        waitFor(() -> cart(g).findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertTrue(g.pointsTxt.getText().toString().startsWith("4560 / "));
    }

    /** Pickup with too few points: the server's message shows and no point is taken. */
    @Test
    public void pickupWithTooFewPointsShowsServerMessage() throws Exception {
        signIn("seller@motul.test", "seller1");
        cartAdd(101, 1);
        OrderingActivity o = ordering(gifts(1));
        territoryAndType(o, 2, PointsFragment.class);
        click(o, R.id.next);
        assertEquals("Выберите пункт выдачи заказа", ShadowToast.getTextOfLatestToast());
        // Tapping the row's ll view picks the pickup point.
        row((RecyclerView) step(o).getView().findViewById(R.id.rv), 0).findViewById(R.id.ll).performClick();
        next(o, ContactsFragment.class);
        contacts(o);
        // The total of 220 (120 for the product plus 100 for delivery) is more than the 150
        // points, so the server refuses and the points and the cart line stay.
        assertEquals("220 Б", text(step(o).getView(), R.id.totalPrice));
        assertEquals("Недостаточно баллов: нужно 220, доступно 150", send(o));
        assertPoints(150);
        assertEquals(1, serverCart().size());
    }

    /** A postal address step, then back walks every step in reverse and finally leaves. */
    @Test
    public void backWalksTheStepsInReverse() throws Exception {
        signIn("director@motul.test", "director1");
        cartAdd(103, 1);
        OrderingActivity o = ordering(gifts(1));
        territoryAndType(o, 1, MailFragment.class);
        fill(o, "1", R.id.tilStreet, R.id.tilHome, R.id.tilIndex, R.id.tilFlat);
        next(o, ContactsFragment.class);
        contacts(o);
        assertEquals("240 Б", text(step(o).getView(), R.id.totalPrice));
        // Each back shows the previous step in turn, from confirm back to territory; one more back
        // finishes the activity.
        for (Class<?> back : new Class<?>[]{ContactsFragment.class, MailFragment.class, DeliveryTypeFragment.class, TerritoryFragment.class}) {
            click(o, R.id.back);
            assertTrue(back.isInstance(step(o)));
        }
        click(o, R.id.back);
        assertTrue(o.isFinishing());
    }

    /** The orders tab lists each of the user's orders once, however often it is shown, and drops "empty" once one comes. */
    @Test
    public void ordersTabListsEachOrderOnce() throws Exception {
        signIn("manager@motul.test", "manager1");
        GiftsActivity g = gifts(2);
        // The tab starts empty; the order is then created through the API alone, so only a reload
        // can show it.
        waitFor(() -> orders(g).findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        cartAdd(101, 1);
        api("/pages/gifts/save-delivery-option", "{deliveryOptionId: 101}");
        api("/pages/gifts/create-order", "{products: [{productId: 101, quantity: 1}]}");
        // Switching tabs reloads the list each time; one item at the end shows that a reload
        // replaces the rows and does not append to them.
        for (int tab : new int[]{1, 2, 1, 2}) {
            showTab(g, tab);
            waitFor(() -> orders(g).findViewById(R.id.pb).getVisibility() == View.GONE);
        }
        RecyclerView rv = orders(g).findViewById(R.id.rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, orders(g).findViewById(R.id.tvEmpty).getVisibility());
        View order = row(rv, 0);
        assertEquals("Заказ № M-1003", text(order, R.id.number));
        // The order was created during the test, so its date is today in dd.MM.yyyy with the
        // default locale.
        assertEquals("от " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), text(order, R.id.date));
        assertEquals("Новый", text(order, R.id.status));
    }

    /** Each save the server refuses keeps its step; new points replace the shown ones; another area gets its own options. */
    @Test
    public void refusedSavesKeepTheStep() throws Exception {
        signIn("director@motul.test", "director1");
        cartAdd(101, 1);
        OrderingActivity o = ordering(gifts(1));
        choose(o, R.id.zoneBox, 0);
        choose(o, R.id.territoryBox, 0);
        next(o, DeliveryTypeFragment.class);
        choose(o, R.id.typeBox, 0);
        choose(o, R.id.subtypeBox, 0);
        // Each refused() runs on the step that saves to that path: the delivery option on the type
        // step, the address on the courier, mail and pickup steps, and personal data on contacts.
        refused(o, "save-delivery-option");
        next(o, CourierFragment.class);
        fill(o, "1", R.id.tilStreet, R.id.tilHome, R.id.tilPorch, R.id.tilCode, R.id.tilFlat);
        refused(o, "save-delivery-address");
        next(o, ContactsFragment.class);
        fill(o, "Иван", R.id.tilName, R.id.tilFamily);
        fill(o, "+7 (912) 345-67-89", R.id.tilPhone);
        refused(o, "save-personal-data");
        click(o, R.id.back);
        click(o, R.id.back);
        choose(o, R.id.typeBox, 1);
        choose(o, R.id.subtypeBox, 0);
        next(o, MailFragment.class);
        fill(o, "1", R.id.tilStreet, R.id.tilHome, R.id.tilIndex, R.id.tilFlat);
        refused(o, "save-delivery-address");
        click(o, R.id.back);
        choose(o, R.id.typeBox, 2);
        choose(o, R.id.subtypeBox, 0);
        next(o, PointsFragment.class);
        RecyclerView rv = step(o).getView().findViewById(R.id.rv);
        row(rv, 0).findViewById(R.id.ll).performClick();
        refused(o, "save-delivery-address");
        ((PointsFragment) step(o)).setDeliveryPoints(new ArrayList<>());
        assertEquals(0, rv.getAdapter().getItemCount());

        click(o, R.id.back);
        click(o, R.id.back);
        // A second territory, chosen back on the first step, loads its own delivery types, and its
        // chooser has two.
        choose(o, R.id.territoryBox, 1);
        next(o, DeliveryTypeFragment.class);
        click(o, R.id.typeBox);
        assertEquals(2, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    /** Zones that can't be loaded: the wait ends and the screen says so. */
    @Test
    public void zonesThatFailToLoadSaySo() throws Exception {
        signIn("director@motul.test", "director1");
        cartAdd(101, 1);
        // Code 0 here, not the 500 used by refused(), gives the no-connection toast, and
        // ordering() returns only once the loading dialog has closed.
        server.fail("/pages/gifts/delivery-areas", 0);
        ordering(gifts(1));
        assertEquals("Нет соединения с интернетом", ShadowToast.getTextOfLatestToast());
    }
}
