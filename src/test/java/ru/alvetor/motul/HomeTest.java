/*
 * Exercises the dashboard, promo-terms acceptance, drawer navigation, the profile form, and the
 * help and messages screens against the API server, signing in as users whose roles change what is
 * shown. open() builds an activity through setup and then idles the main looper once, so that work
 * queued during creation runs before the test looks at the screen. Robolectric never launches
 * activities started by clicks. Each test therefore takes the recorded intent, builds the next
 * activity from it, and hands results back with receiveResult where the caller needs them. post()
 * sends a JSON POST with no token and returns only the status code, which the tests use to check
 * which credentials the server accepts.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * The intent may be null; the tests open their first screens that way.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Reads through the window's decor view, so the view can be anywhere in the activity,
     * including inside the drawer.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends no Authorization header and throws the body away; only the HTTP status code is
     * returned.
     */
    static int post(String path, String json) throws IOException {
        return new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("motul.api.url") + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().code();
    }

    /**
     * Each child of this container is one promo that still awaits confirmation.
     */
    static ViewGroup terms(Activity home) {
        return home.findViewById(R.id.termsList);
    }

    /** Home lists the promos awaiting confirmation; accept fills the template, confirms and the promo leaves; back cancels. */
    @Test
    public void homeConfirmsAPromoAndBackKeepsIt() throws Exception {
        signIn("director@motul.test", "director1");
        DashboardActivity home = open(DashboardActivity.class, null);
        waitFor(() -> terms(home).getChildCount() == 2);
        assertEquals("Летний марафон", text(terms(home).getChildAt(0), R.id.title));
        assertEquals("с 01.06.2025 по 31.08.2025", text(terms(home).getChildAt(0), R.id.time));

        terms(home).getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        AcceptTermActivity accept = open(AcceptTermActivity.class, started);
        waitFor(() -> accept.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // Reads the HTML last loaded with loadDataWithBaseURL. The checks prove the template was
        // filled with the promo's period and its product table.
        String html = shadowOf((WebView) accept.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("с 01.06.2025 по 31.08.2025"));
        assertTrue(html, html.contains("<tr><td>300V POWER 5W40 2 л</td><td>60</td></tr><tr><td>RBF 600 FACTORY LINE 0,5 л</td><td>15</td></tr></table>"));
        accept.findViewById(R.id.accept).performClick();
        waitFor(accept::isFinishing);
        // Robolectric does not deliver activity results, so the accept screen's result code and
        // intent are passed to the dashboard by hand. Only then does the confirmed promo leave the
        // list.
        shadowOf(home).receiveResult(started, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
        waitFor(() -> terms(home).getChildCount() == 1);
        assertEquals("Осенний сезон", text(terms(home).getChildAt(0), R.id.title));

        terms(home).getChildAt(0).performClick();
        started = shadowOf(home).getNextStartedActivity();
        AcceptTermActivity back = open(AcceptTermActivity.class, started);
        // Back must finish the screen with RESULT_CANCELED.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, shadowOf(back).getResultIntent());
        // A freshly opened dashboard still lists one promo with the empty label hidden, so
        // cancelling left that promo pending on the server.
        DashboardActivity again = open(DashboardActivity.class, null);
        waitFor(() -> terms(again).getChildCount() == 1);
        assertEquals(View.GONE, again.findViewById(R.id.tvEmpty).getVisibility());
    }

    /** A template that fails to load shows the error and repeat loads it; a confirmation the server refuses reports cancel. */
    @Test
    public void termsShowFailuresAndRefusedConfirmationCancels() throws Exception {
        signIn("director@motul.test", "director1");
        DashboardActivity home = open(DashboardActivity.class, null);
        waitFor(() -> terms(home).getChildCount() == 2);
        // The template is made to fail before the promo is opened, so the very first load shows
        // the error and hides the spinner.
        server.fail("/assets/html/promo-terms.html", 0);
        terms(home).getChildAt(0).performClick();
        AcceptTermActivity accept = open(AcceptTermActivity.class, shadowOf(home).getNextStartedActivity());
        waitFor(() -> accept.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, accept.pb.getVisibility());
        server.fail("/assets/html/promo-terms.html", null);
        accept.repeat.performClick();
        waitFor(() -> accept.content.getVisibility() == View.VISIBLE);
        // When the server refuses the confirmation, the screen still finishes, but its result is
        // RESULT_CANCELED.
        server.fail("/pages/sales/terms/confirm", 500);
        accept.accept.performClick();
        waitFor(accept::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(accept).getResultCode());
    }

    /** The home button opens the promo terms: header, ten product rows, footer with the sales plan and the bonus. */
    @Test
    public void homeButtonOpensPromoTerms() throws Exception {
        signIn("seller@motul.test", "seller1");
        DashboardActivity home = open(DashboardActivity.class, null);
        home.findViewById(R.id.promoTerms).performClick();
        PromoTermsActivity promo = open(PromoTermsActivity.class, shadowOf(home).getNextStartedActivity());
        RecyclerView rv = promo.findViewById(R.id.rv);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // 12 items: the header, ten product rows and the footer.
        assertEquals(12, adapter.getItemCount());
        // The adapter is driven directly by creating and binding a holder for position 1, so the
        // check does not depend on which rows are laid out.
        RecyclerView.ViewHolder row = adapter.createViewHolder(rv, adapter.getItemViewType(1));
        adapter.bindViewHolder(row, 1);
        assertEquals("RBF 600 FACTORY LINE 5Л 200", text(row.itemView, R.id.description) + " "
                + text(row.itemView, R.id.volume) + " " + text(row.itemView, R.id.points));
        // The header is created without being bound, so its title must come from the created view
        // itself.
        assertEquals("Условия акции", text(adapter.createViewHolder(rv, adapter.getItemViewType(0)).itemView, R.id.title));
        RecyclerView.ViewHolder foot = adapter.createViewHolder(rv, adapter.getItemViewType(11));
        adapter.bindViewHolder(foot, 11);
        assertEquals("План продаж: 350 штук любых акционных товаров", text(foot.itemView, R.id.salesPlan));
        assertEquals("Бонус: 500 Б", text(foot.itemView, R.id.bonus));
    }

    /** The drawer shows the user and his points, the flags, and each item opens its screen, which marks its item. */
    @Test
    @SuppressWarnings("unchecked")
    public void drawerShowsUserFlagsAndOpensScreens() throws Exception {
        signIn("director@motul.test", "director1");
        DashboardActivity home = open(DashboardActivity.class, null);
        assertEquals("Иван Петров 5000 / 300", text(home, R.id.name) + " " + text(home, R.id.family) + " " + text(home, R.id.points));
        assertEquals(View.VISIBLE, home.findViewById(R.id.team).getVisibility());
        // The team flag shows up only after a reply arrives. The price-monitor flag stays hidden
        // until the drawer is opened.
        waitFor(() -> home.findViewById(R.id.teamFlag).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.priceMonitorFlag).getVisibility());
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        waitFor(() -> home.findViewById(R.id.priceMonitorFlag).getVisibility() == View.VISIBLE);
        // The drawer toggle must handle the home menu item.
        assertTrue(home.drawerToggle.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        // items and screens are parallel arrays, so each drawer item must be at the same index as
        // the screen it opens.
        int[] items = {R.id.addSale, R.id.priceMonitoring, R.id.gifts, R.id.catalog, R.id.team, R.id.profile, R.id.help, R.id.messages};
        Class<?>[] screens = {AddSaleActivity.class, PriceMonitoringActivity.class, GiftsActivity.class, CatalogActivity.class,
                TeamActivity.class, ProfileActivity.class, HelpActivity.class, MessagesActivity.class};
        int selected = home.getResources().getColor(R.color.colorMenuSelected);
        // On the dashboard, the dashboard item carries the selected colour.
        assertEquals(selected, ((ColorDrawable) home.findViewById(R.id.dashboard).getBackground()).getColor());
        Activity screen = home;
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each screen opened from the recorded intent marks its own drawer item with the
            // selected colour and leaves the dashboard item with no background.
            screen = open((Class<Activity>) screens[i], intent);
            assertEquals(selected, ((ColorDrawable) screen.findViewById(items[i]).getBackground()).getColor());
            assertNull(screen.findViewById(R.id.dashboard).getBackground());
        }
        // Every click here was made on the dashboard, so leaving it through the drawer finishes
        // the dashboard.
        assertTrue(home.isFinishing());
        // From the last screen opened, the dashboard item leads back to DashboardActivity.
        screen.findViewById(R.id.dashboard).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The team item is hidden for a user whose only role is shop_assistant. */
    @Test
    public void drawerHidesTeamForShopAssistant() throws Exception {
        signIn("seller@motul.test", "seller1");
        DashboardActivity home = open(DashboardActivity.class, null);
        // This user's role hides the team item.
        assertEquals(View.GONE, home.findViewById(R.id.team).getVisibility());
    }

    static ProfileActivity profile() throws Exception {
        ProfileActivity p = open(ProfileActivity.class, null);
        // An empty phone field means the profile reply has not been applied yet, so the helper
        // waits until it is filled.
        waitFor(() -> !text(p, R.id.tilPhone).isEmpty());
        return p;
    }

    /**
     * Sets the text of the EditText inside the given TextInputLayout.
     */
    static void type(Activity a, int til, String value) {
        ((TextInputLayout) a.findViewById(til)).getEditText().setText(value);
    }

    /** The profile form is filled from the server, a date without its day left empty; a save says so and the server holds the change, the new password included. */
    @Test
    public void profileSavesChangesOnTheServer() throws Exception {
        signIn("manager@motul.test", "manager1");
        ProfileActivity p = profile();
        assertEquals("Смирнова Ольга Игоревна manager@motul.test 89002223344 3.9.1988", text(p, R.id.tilFamily) + " " + text(p, R.id.tilName)
                + " " + text(p, R.id.tilPatronymic) + " " + text(p, R.id.tilEmail) + " " + text(p, R.id.tilPhone) + " " + text(p, R.id.etBirthday));
        // The sex spinner starts at position 1 for this user.
        assertEquals(1, ((Spinner) p.findViewById(R.id.sex)).getSelectedItemPosition());
        type(p, R.id.tilName, "Мария");
        // The phone is typed in formatted form. After the save, it reads back as bare digits and
        // works as the login.
        type(p, R.id.tilPhone, "+7 (912) 345-67-89");
        type(p, R.id.tilPassword, "newpass1");
        type(p, R.id.tilPasswordRepeat, "newpass1");
        p.findViewById(R.id.save).performClick();
        waitFor(() -> "Изменения успешно сохранены".equals(ShadowToast.getTextOfLatestToast()));

        signIn("89123456789", "newpass1");
        ProfileActivity again = profile();
        assertEquals("Мария 89123456789", text(again, R.id.tilName) + " " + text(again, R.id.tilPhone));
        // The old email and password now get a 401, so the password change reached the server.
        assertEquals(401, post("/auth/login", "{\"login\":\"manager@motul.test\",\"password\":\"manager1\"}"));

        signIn("director@motul.test", "director1");
        // This user's stored date has no day, so the birthday field stays empty.
        assertEquals("", text(profile(), R.id.etBirthday));
    }

    /** A phone that is not 11 digits, and a repeated password that differs, each stop the save with their error. */
    @Test
    public void profileRejectsBadPhoneAndPasswordRepeat() throws Exception {
        signIn("seller@motul.test", "seller1");
        ProfileActivity p = profile();
        // Ten digits fail the phone check, and the error is set on the phone field.
        type(p, R.id.tilPhone, "8912345678");
        p.findViewById(R.id.save).performClick();
        assertEquals("Неверный номер телефона", ((TextInputLayout) p.findViewById(R.id.tilPhone)).getError().toString());

        type(p, R.id.tilPhone, "89123456789");
        type(p, R.id.tilPassword, "newpass1");
        type(p, R.id.tilPasswordRepeat, "newpass2");
        p.findViewById(R.id.save).performClick();
        // A valid phone clears the earlier error. The mismatched repeat then blocks the save with
        // its own error.
        assertNull(((TextInputLayout) p.findViewById(R.id.tilPhone)).getError());
        assertEquals("Пароли не совпадают", ((TextInputLayout) p.findViewById(R.id.tilPasswordRepeat)).getError().toString());
        // The sleep and idle give a request time to come back. No toast appears, and the old
        // credentials still log in with 200, so nothing was sent.
        Thread.sleep(200);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(200, post("/auth/login", "{\"login\":\"89003334455\",\"password\":\"seller1\"}"));
    }

    /** Help has FAQ and contacts tabs and a question opens and closes on tap; messages has chat and contacts tabs. */
    @Test
    public void helpAndMessagesShowTheirTabs() throws Exception {
        signIn("seller@motul.test", "seller1");
        HelpActivity help = open(HelpActivity.class, null);
        TabLayout tabs = help.findViewById(R.id.tabs);
        assertEquals("Вопросы Контакты", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        RecyclerView faq = help.findViewById(R.id.rv);
        // The second question starts collapsed, and each tap on its questionBox toggles the answer
        // between visible and hidden.
        assertEquals(View.GONE, faq.getChildAt(1).findViewById(R.id.answer).getVisibility());
        faq.getChildAt(1).findViewById(R.id.questionBox).performClick();
        idle();
        assertEquals(View.VISIBLE, faq.getChildAt(1).findViewById(R.id.answer).getVisibility());
        faq.getChildAt(1).findViewById(R.id.questionBox).performClick();
        idle();
        assertEquals(View.GONE, faq.getChildAt(1).findViewById(R.id.answer).getVisibility());

        MessagesActivity messages = open(MessagesActivity.class, null);
        tabs = messages.findViewById(R.id.tabs);
        assertEquals("Чат Контакты", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        RecyclerView chat = messages.findViewById(R.id.rv);
        // The chat tab lists three entries.
        assertEquals(3, chat.getAdapter().getItemCount());
        assertEquals("Иван Петров", text(chat.getChildAt(0), R.id.title));
    }
}
