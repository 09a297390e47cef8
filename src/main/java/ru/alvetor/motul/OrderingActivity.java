/*
 * Drives a step-by-step checkout, with each step a fragment swapped into one frame: territory,
 * delivery type, then courier, mail or pickup-point details, contacts and confirmation. Forward
 * moves come from EventNext. Backward moves come from EventBack or the back button. Both are
 * dispatched on the class of the fragment currently in the frame. Selection events fill the public
 * fields that carry choices across steps. A row of breadcrumb labels is shown or hidden to match
 * the current step.
 */
package ru.alvetor.motul;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.alvetor.motul.event.EventBack;
import ru.alvetor.motul.event.EventChangeArea;
import ru.alvetor.motul.event.EventChangeSubtype;
import ru.alvetor.motul.event.EventChangeType;
import ru.alvetor.motul.event.EventChangeZone;
import ru.alvetor.motul.event.EventNext;
import ru.alvetor.motul.event.EventSelectPoint;
import ru.alvetor.motul.fragment.order.ConfirmFragment;
import ru.alvetor.motul.fragment.order.ContactsFragment;
import ru.alvetor.motul.fragment.order.CourierFragment;
import ru.alvetor.motul.fragment.order.DeliveryTypeFragment;
import ru.alvetor.motul.fragment.order.MailFragment;
import ru.alvetor.motul.fragment.order.PointsFragment;
import ru.alvetor.motul.fragment.order.TerritoryFragment;
import ru.alvetor.motul.model.Area;
import ru.alvetor.motul.model.CartItem;
import ru.alvetor.motul.model.DeliveryPoint;
import ru.alvetor.motul.model.DeliverySubtype;
import ru.alvetor.motul.model.DeliveryType;
import ru.alvetor.motul.model.Zone;

public class OrderingActivity extends ProtoActivity {
    public static final String TAG = "OrderingActivity";

    public ArrayList<CartItem> orders;
    public String name;
    public String family;
    public String phone;
    public String zipCode;
    public String street;
    public String building;
    public String apartment;
    public String intercom;
    public String entrance;
    public Area area;
    public Zone zone;
    public DeliveryType type;
    public DeliverySubtype subtype;
    /**
     * deliveryCost is in points and deliveryCostRub in rubles. They come from the chosen subtype
     * for courier and mail, or from the selected pickup point.
     */
    public long deliveryCost;
    public long deliveryCostRub;
    ImageView background;
    FrameLayout fragmentFrame;
    TextView territory, deliveryType, delivery, payment, contacts, confirm;

    /**
     * A new transaction is begun for every screen change because a committed transaction cannot be
     * reused.
     */
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    /**
     * Each step fragment is created once in onCreate and reused. Moving back and forth therefore
     * shows the same instance with whatever was set on it, such as the area id or prevF.
     */
    TerritoryFragment territoryFragment;
    DeliveryTypeFragment deliveryTypeFragment;
    CourierFragment courierFragment;
    MailFragment mailFragment;
    PointsFragment pointsFragment;
    ContactsFragment contactsFragment;
    ConfirmFragment confirmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_ordering, frameLayout);

        //set background
        background = (ImageView) findViewById(R.id.background);
        Glide.with(this).load(R.drawable.blur).into(background);


        // With the drawer locked closed, the navigation icon finishes the whole checkout at once.
        // The back button steps back one screen instead.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setTitle("Оформление заказа");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        // main layout
        fragmentFrame = (FrameLayout) findViewById(R.id.fragmentFrame);

        // The launching intent must carry the cart as a JSON array of CartItem under "orders".
        // Gson yields null for a missing extra, and the size call below assumes a list.
        String ordersJson = getIntent().getStringExtra("orders");
        Log.e("ordersJson", ordersJson);
        // The anonymous TypeToken subclass keeps the generic List<CartItem> type at runtime, so
        // Gson builds CartItem objects.
        orders = new Gson().fromJson(ordersJson, new TypeToken<List<CartItem>>() {
        }.getType());
        Log.e("ordersSize", "= " + orders.size());

        territory = (TextView) findViewById(R.id.territory);
        deliveryType = (TextView) findViewById(R.id.deliveryType);
        delivery = (TextView) findViewById(R.id.delivery);
        payment = (TextView) findViewById(R.id.payment);
        contacts = (TextView) findViewById(R.id.contacts);
        confirm = (TextView) findViewById(R.id.confirm);

        fragmentManager = getFragmentManager();
        territoryFragment = new TerritoryFragment();
        deliveryTypeFragment = new DeliveryTypeFragment();
        courierFragment = new CourierFragment();
        mailFragment = new MailFragment();
        pointsFragment = new PointsFragment();
        contactsFragment = new ContactsFragment();
        confirmFragment = new ConfirmFragment();

        // Checkout opens on territory selection, with every later breadcrumb label hidden.
        transaction = fragmentManager.beginTransaction();
        // Forward moves use the slide_in animators; onBackPressed uses the slide_out ones.
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, territoryFragment).commit();

        deliveryType.setVisibility(View.GONE);
        delivery.setVisibility(View.GONE);
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means step events are handled only
        // while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void toOrderDeliveryType(int areaId) {
        // The area id is set on the reused fragment before its replace is committed.
        deliveryTypeFragment.setAreaId(areaId);

        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, deliveryTypeFragment).commit();

        deliveryType.setVisibility(View.VISIBLE);
        delivery.setVisibility(View.GONE);
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
    }

    public void toCourierFragment(){
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, courierFragment).commit();

        deliveryType.setVisibility(View.VISIBLE);
        delivery.setVisibility(View.VISIBLE);
        // Only the three method steps set the delivery crumb's text. Later steps and back
        // navigation keep the last text written here.
        delivery.setText("  >  Курьерская");
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
    }

    public void toMailFragment(){
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, mailFragment).commit();

        deliveryType.setVisibility(View.VISIBLE);
        delivery.setVisibility(View.VISIBLE);
        delivery.setText("  >  Почта");
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
    }

    public void toPointsFragment(ArrayList<DeliveryPoint> deliveryPoints){
        pointsFragment.setDeliveryPoints(deliveryPoints);

        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, pointsFragment).commit();

        deliveryType.setVisibility(View.VISIBLE);
        delivery.setVisibility(View.VISIBLE);
        delivery.setText("  >  ПВЗ");
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
    }

    public void toContactsFragment(int prevF){
        // prevF records which method screen led here: 1 for pickup points, 2 for mail, 3 for
        // courier. onBackPressed reads it to return to that same screen.
        contactsFragment.setPrevF(prevF);

        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, contactsFragment).commit();

        deliveryType.setVisibility(View.VISIBLE);
        delivery.setVisibility(View.VISIBLE);
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.VISIBLE);
        contacts.setText("  >  Контактные данные");
        confirm.setVisibility(View.GONE);
    }

    /**
     * The payment crumb is hidden at every step in this class, including this final one.
     */
    public void toConfirmFragment(){
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.fragmentFrame, confirmFragment).commit();

        deliveryType.setVisibility(View.VISIBLE);
        delivery.setVisibility(View.VISIBLE);
        payment.setVisibility(View.GONE);
        contacts.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onEventBack(EventBack event) {
        // An EventBack behaves exactly like the hardware back button.
        onBackPressed();
    }

    @Subscribe
    public void onEventNext(EventNext event) {
        // The destination depends on the fragment now in the frame. For example, on the
        // delivery-type step with the type named "Почта", the mail screen opens and both costs are
        // taken from the chosen subtype.
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (f instanceof TerritoryFragment) {
            // This assumes an area has already been picked on the territory step.
            toOrderDeliveryType(((TerritoryFragment) f).getArea().id);
        }
        else if(f instanceof DeliveryTypeFragment) {
            // The delivery type is matched by its display name, compared case-insensitively with
            // three fixed names.
            String delivery = ((DeliveryTypeFragment) f).getTotalType().name;
            if("Курьерская".equalsIgnoreCase(delivery)){
                toCourierFragment();
                deliveryCost = ((DeliveryTypeFragment) f).getTotalSubtype().costPoints;
                deliveryCostRub = ((DeliveryTypeFragment) f).getTotalSubtype().costRub;
            }else if("Почта".equalsIgnoreCase(delivery)){
                toMailFragment();
                deliveryCost = ((DeliveryTypeFragment) f).getTotalSubtype().costPoints;
                deliveryCostRub = ((DeliveryTypeFragment) f).getTotalSubtype().costRub;
            }else if("Пункты выдачи заказов".equalsIgnoreCase(delivery) && ((DeliveryTypeFragment) f).getTotalSubtype().deliveryPoints != null && ((DeliveryTypeFragment) f).getTotalSubtype().deliveryPoints.size() > 0){
                toPointsFragment(((DeliveryTypeFragment) f).getTotalSubtype().deliveryPoints);
            }
        }
        else if(f instanceof PointsFragment){
            toContactsFragment(1);
        }
        else if(f instanceof MailFragment){
            toContactsFragment(2);
        }
        else if(f instanceof CourierFragment){
            toContactsFragment(3);
        }
        else if(f instanceof ContactsFragment){
            // With ConfirmFragment in the frame no branch matches, so Next is ignored there.
            toConfirmFragment();
        }
    }

    @Subscribe
    public void onEventSelectPoint(EventSelectPoint event) {
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        // A point counts only while the points list is showing. Its costs overwrite any set
        // earlier from a courier or mail subtype.
        if (f instanceof PointsFragment) {
            deliveryCost = event.point.costPoints;
            deliveryCostRub = event.point.costRub;
            pointsFragment.setSelectedDeliveryPoint(event.point);
        }
    }

    @Subscribe
    public void onEventChangeZone(EventChangeZone event) {
        // The zone, area, type and subtype handlers share one pattern. Each is accepted only while
        // the matching step is showing, stored on the activity and forwarded to the reused
        // fragment to update its selection.
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (f instanceof TerritoryFragment) {
            zone = event.zone;
            territoryFragment.selectZone(event.zone);
        }
    }

    @Subscribe
    public void onEventChangeArea(EventChangeArea event) {
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (f instanceof TerritoryFragment) {
            area = event.area;
            territoryFragment.selectArea(event.area);
        }
    }

    @Subscribe
    public void onEventChangeType(EventChangeType event) {
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (f instanceof DeliveryTypeFragment) {
            type = event.type;
            deliveryTypeFragment.selectType(event.type);
        }
    }

    @Subscribe
    public void onEventChangeSubtype(EventChangeSubtype event) {
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (f instanceof DeliveryTypeFragment) {
            subtype = event.subtype;
            deliveryTypeFragment.selectSubtype(event.subtype);
        }
    }

    /**
     * Back mirrors the forward flow by one step. No transaction here adds to the back stack, so on
     * the territory step the default handling leaves the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (f instanceof TerritoryFragment) {
            super.onBackPressed();
        }
        else if(f instanceof DeliveryTypeFragment){
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragmentFrame, territoryFragment).commit();

            deliveryType.setVisibility(View.GONE);
            delivery.setVisibility(View.GONE);
            payment.setVisibility(View.GONE);
            contacts.setVisibility(View.GONE);
            confirm.setVisibility(View.GONE);
        }
        else if(f instanceof CourierFragment || f instanceof MailFragment || f instanceof PointsFragment){
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragmentFrame, deliveryTypeFragment).commit();

            deliveryType.setVisibility(View.VISIBLE);
            delivery.setVisibility(View.GONE);
            payment.setVisibility(View.GONE);
            contacts.setVisibility(View.GONE);
            confirm.setVisibility(View.GONE);
        }
        else if(f instanceof ContactsFragment){
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            // prevF picks the screen to restore. Any value other than 1, 2 or 3 commits nothing,
            // yet the breadcrumbs below are still updated.
            if(((ContactsFragment) f).getPrevF() == 1){
                transaction.replace(R.id.fragmentFrame, pointsFragment).commit();
            }else if(((ContactsFragment) f).getPrevF() == 2){
                transaction.replace(R.id.fragmentFrame, mailFragment).commit();
            }else if(((ContactsFragment) f).getPrevF() == 3){
                transaction.replace(R.id.fragmentFrame, courierFragment).commit();
            }

            deliveryType.setVisibility(View.VISIBLE);
            delivery.setVisibility(View.VISIBLE);
            payment.setVisibility(View.GONE);
            contacts.setVisibility(View.GONE);
            confirm.setVisibility(View.GONE);
        }
        else if(f instanceof ConfirmFragment){
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
            // Back from confirmation restores the same contacts instance. It keeps its prevF, so a
            // further back still reaches the right method screen.
            transaction.replace(R.id.fragmentFrame, contactsFragment).commit();

            deliveryType.setVisibility(View.VISIBLE);
            delivery.setVisibility(View.VISIBLE);
            payment.setVisibility(View.GONE);
            contacts.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.GONE);
        }
    }
}
