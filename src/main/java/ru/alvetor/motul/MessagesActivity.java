/*
 * Shows the messages screen as two swipeable tabs inside the drawer shell that ProtoActivity
 * supplies. onCreate inflates the layout into the inherited frame, replaces the drawer toggle and
 * styles the toolbar. It then calls createFragmentAdapter, which needs that layout already
 * inflated to find the tab strip and the pager.
 */
package ru.alvetor.motul;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.ChatFragment;
import ru.alvetor.motul.fragment.ContactsFragment;

public class MessagesActivity extends ProtoActivity {
    public static final String TAG = "MessagesActivity";
    TabLayout tabs;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_help, frameLayout);

        // The runnable is queued and runs only after onCreate returns, so it syncs the toggle
        // assigned just below rather than any earlier one.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // The toggle gets the first chance at the item, such as the navigation icon. The
                // activity's own handling runs only when the toggle declines it.
                if (super.onOptionsItemSelected(item)) {
                    return true;
                }
                return MessagesActivity.super.onOptionsItemSelected(item);
            }
        };


        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_messages));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        createFragmentAdapter();
    }

    public void createFragmentAdapter(){
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Without a pager in the layout no adapter is built, but the tab strip is still bound to
        // whatever viewPager holds.
        if(viewPager != null){
            FragmentPagersAdapter fragmentAdapter = new FragmentPagersAdapter(getSupportFragmentManager());
            // Pages appear in the order they are added, so chat is first and contacts second.
            fragmentAdapter.addFragment(new ChatFragment(), "Чат");
            fragmentAdapter.addFragment(new ContactsFragment(), "Контакты");
            fragmentAdapter.notifyDataSetChanged();
            viewPager.setAdapter(fragmentAdapter);
        }
        tabs.setupWithViewPager(viewPager);
    }
}
