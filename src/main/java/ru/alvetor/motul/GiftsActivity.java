package ru.alvetor.motul;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.CartFragment;
import ru.alvetor.motul.fragment.FragmentInterface;
import ru.alvetor.motul.fragment.OrdersFragment;
import ru.alvetor.motul.fragment.ShowcaseFragment;
import ru.alvetor.motul.model.User;

/**
 * Gifts screen: the messages screen's drawer, toolbar and tabs, with showcase, cart and orders
 * as its pages. A page that implements FragmentInterface is told each time it becomes the visible one.
 */
public class GiftsActivity extends MessagesActivity {
    public static final String TAG = "GiftsActivity";
    FragmentPagersAdapter fragmentAdapter;
    CartFragment cartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar_title.setText(getResources().getString(R.string.menu_gifts));
    }

    @Override
    public void createFragmentAdapter() {
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        if (viewPager != null) {
            cartFragment = new CartFragment();
            fragmentAdapter = new FragmentPagersAdapter(getSupportFragmentManager());
            fragmentAdapter.addFragment(new ShowcaseFragment(), "Витрина");
            fragmentAdapter.addFragment(cartFragment, "Корзина");
            fragmentAdapter.addFragment(new OrdersFragment(), "Заказы");
            fragmentAdapter.notifyDataSetChanged();
            viewPager.setAdapter(fragmentAdapter);

            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    pageBecameVisible(position);
                }
            });
            // The pager creates its pages on its first layout; a runnable posted now runs after it,
            // so the first page is told once its view exists.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    pageBecameVisible(viewPager.getCurrentItem());
                }
            });
        }
        tabs.setupWithViewPager(viewPager);
    }

    private void pageBecameVisible(int position) {
        Fragment fragment = fragmentAdapter.getItem(position);
        if (fragment instanceof FragmentInterface) {
            ((FragmentInterface) fragment).fragmentBecameVisible();
        }
    }

    /**
     * CartFragment starts the ordering screen, which ends with RESULT_OK once the server has
     * answered the order. The cart is then loaded again, and the header gets the points the
     * ordering screen saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && cartFragment != null) {
            cartFragment.fragmentBecameVisible();
            user = new Gson().fromJson(mSettings.getString("user", ""), User.class);
            updatePoints();
        }
    }
}
