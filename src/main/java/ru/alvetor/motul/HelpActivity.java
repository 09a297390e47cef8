/*
 * Reuses MessagesActivity's screen with its own toolbar title and a pager of two pages, questions
 * then contacts, built in createFragmentAdapter.
 */
package ru.alvetor.motul;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import ru.alvetor.motul.adapter.FragmentPagersAdapter;
import ru.alvetor.motul.fragment.ContactsFragment;
import ru.alvetor.motul.fragment.FaqFragment;

/**
 * Help screen: the messages screen's drawer, toolbar and tabs, with questions and contacts as its
 * pages.
 */
public class HelpActivity extends MessagesActivity {
    public static final String TAG = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so this title replaces any the parent screen wrote.
        toolbar_title.setText(getResources().getString(R.string.menu_help));
    }

    @Override
    public void createFragmentAdapter() {
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // With no pager in the layout no adapter is made, and the tabs are linked to null.
        if (viewPager != null) {
            FragmentPagersAdapter fragmentAdapter = new FragmentPagersAdapter(getSupportFragmentManager());
            fragmentAdapter.addFragment(new FaqFragment(), "Вопросы");
            fragmentAdapter.addFragment(new ContactsFragment(), "Контакты");
            fragmentAdapter.notifyDataSetChanged();
            viewPager.setAdapter(fragmentAdapter);
        }
        // The tabs take their labels from getPageTitle, so the order of addFragment calls is the
        // tab order.
        tabs.setupWithViewPager(viewPager);
    }
}
