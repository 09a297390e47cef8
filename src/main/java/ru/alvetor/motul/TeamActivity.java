package ru.alvetor.motul;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.ActiveTeamFragment;
import ru.alvetor.motul.fragment.LockTeamFragment;
import ru.alvetor.motul.fragment.NewTeamFragment;

/**
 * Team screen with three tabs: approved, awaiting approval and banned members.
 */
public class TeamActivity extends ProtoActivity {
    public static final String TAG = "TeamActivity";
    TabLayout tabs;
    ViewPager viewPager;
    ActiveTeamFragment activeTeamFragment;
    NewTeamFragment newTeamFragment;
    LockTeamFragment lockTeamFragment;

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
        toolbar_title.setText(getResources().getString(R.string.menu_team));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        createFragmentAdapter();
    }

    public void createFragmentAdapter() {
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        if (viewPager != null) {
            activeTeamFragment = new ActiveTeamFragment();
            newTeamFragment = new NewTeamFragment();
            lockTeamFragment = new LockTeamFragment();
            FragmentPagersAdapter fragmentAdapter = new FragmentPagersAdapter(getSupportFragmentManager());
            fragmentAdapter.addFragment(activeTeamFragment, "Активные");
            fragmentAdapter.addFragment(newTeamFragment, "Новые");
            fragmentAdapter.addFragment(lockTeamFragment, "Заблокированные");
            fragmentAdapter.notifyDataSetChanged();
            viewPager.setAdapter(fragmentAdapter);
        }
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * NewTeamFragment starts SelectShopActivity from this activity with request code 100. That
     * screen sets no result, so whatever it returns, the team lists are loaded again to show the
     * members it approved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && newTeamFragment != null) {
            String token = mSettings.getString("token", "");
            newTeamFragment.getTeam(token);
            activeTeamFragment.getTeam(token);
            lockTeamFragment.getTeam(token);
        }
    }
}
