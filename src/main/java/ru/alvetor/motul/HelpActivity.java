package ru.alvetor.motul;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.ContactsFragment;
import ru.alvetor.motul.fragment.FaqFragment;

/**
 * Help screen with two tabs, questions and contacts.
 */
public class HelpActivity extends ProtoActivity {
    public static final String TAG = "HelpActivity";
    TabLayout tabs;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_help, frameLayout);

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
                if (drawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
        };

        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.menu_help));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        createFragmentAdapter();
    }

    public void createFragmentAdapter() {
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        if (viewPager != null) {
            FragmentPagersAdapter fragmentAdapter = new FragmentPagersAdapter(getSupportFragmentManager());
            fragmentAdapter.addFragment(new FaqFragment(), "Вопросы");
            fragmentAdapter.addFragment(new ContactsFragment(), "Контакты");
            fragmentAdapter.notifyDataSetChanged();
            viewPager.setAdapter(fragmentAdapter);
        }
        tabs.setupWithViewPager(viewPager);
    }
}
