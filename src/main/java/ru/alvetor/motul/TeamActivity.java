package ru.alvetor.motul;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.ActiveTeamFragment;
import ru.alvetor.motul.fragment.LockTeamFragment;
import ru.alvetor.motul.fragment.NewTeamFragment;

/**
 * Team screen: the messages screen's drawer, toolbar and tabs, with approved, awaiting approval
 * and banned members as its pages.
 */
public class TeamActivity extends MessagesActivity {
    public static final String TAG = "TeamActivity";
    ActiveTeamFragment activeTeamFragment;
    NewTeamFragment newTeamFragment;
    LockTeamFragment lockTeamFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar_title.setText(getResources().getString(R.string.menu_team));
    }

    @Override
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
