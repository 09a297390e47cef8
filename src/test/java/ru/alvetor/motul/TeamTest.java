/*
 * Drives TeamActivity as the director and checks each tab's rows against the team lists read
 * straight from the server. The helpers switch the pager to a tab and wait for its progress bar to
 * go, scroll a row into view, pick spinner values, and start SelectShopActivity from the exact
 * intent the team screen asked to start. The base class resets the server before each test, so
 * every test starts from the same members: two approved, two awaiting approval and one banned.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeamTest extends AppTestBase {

    /**
     * Reads a list from the server without going through the screen and returns the last names in
     * the server's order; state is the path suffix: approved, not-approved or banned.
     */
    static List<String> team(String state) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement e : api("/pages/myteam/get-" + state, null).getAsJsonArray()) {
            names.add(e.getAsJsonObject().get("lastName").getAsString());
        }
        return names;
    }

    /**
     * Stores the director's token and user in settings before the activity is built, so the
     * screen's requests go out as that user.
     */
    static TeamActivity teamScreen() throws Exception {
        signIn("director@motul.test", "director1");
        return Robolectric.buildActivity(TeamActivity.class).setup().visible().get();
    }

    /**
     * Switching without smooth scroll and then idling lets the pager attach that tab's fragment;
     * the page is returned only once its progress bar is GONE, which the tests take to mean its
     * list has loaded.
     */
    static View page(TeamActivity activity, int tab) throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The array follows the order in which the adapter added the fragments (active, new,
        // banned), so tab must index it the same way.
        View page = new Fragment[]{activity.activeTeamFragment, activity.newTeamFragment, activity.lockTeamFragment}[tab].getView();
        waitFor(() -> page.findViewById(R.id.pb).getVisibility() == View.GONE);
        return page;
    }

    static RecyclerView list(TeamActivity activity, int tab) throws Exception {
        return page(activity, tab).findViewById(R.id.rv);
    }

    /**
     * RecyclerView has holders only for rows in view, so the row is scrolled to and the looper run
     * until its holder exists.
     */
    static View item(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Approved members show in the grid; disapprove warns on an empty selection, then bans the selected. */
    @Test
    public void activeTeamDisapprovesSelectedMembers() throws Exception {
        TeamActivity activity = teamScreen();
        RecyclerView rv = list(activity, 0);
        assertEquals(2, rv.getAdapter().getItemCount());
        View manager = item(rv, 0);
        // Joins six fields of the row with single spaces, so one assert checks the whole row.
        assertEquals("Масла и фильтры Смирнова Ольга Менеджер 89002223344 1200/0", text(manager, R.id.company) + " "
                + text(manager, R.id.family) + " " + text(manager, R.id.name) + " " + text(manager, R.id.position) + " "
                + text(manager, R.id.phone) + " " + text(manager, R.id.points));
        View disapprove = activity.findViewById(R.id.llDisapprove);
        // With nothing checked, the click must only open a warning dialog.
        disapprove.performClick();
        assertEquals("Не выбрано ниодного пользователя", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        ((CheckBox) manager.findViewById(R.id.check)).setChecked(true);
        ((CheckBox) item(rv, 1).findViewById(R.id.check)).setChecked(true);
        // Both rows are now checked; the list empties once the server's replies come back.
        disapprove.performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        // An emptied list shows its empty-text view.
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.tvEmpty).getVisibility());
        // The server confirms the move: approved is empty, and banned lists both members ahead of
        // the member who was already banned.
        assertEquals(Arrays.asList(), team("approved"));
        assertEquals(Arrays.asList("Смирнова", "Козлов", "Зайцев"), team("banned"));
        // The banned tab shows all three members too.
        assertEquals(3, list(activity, 2).getAdapter().getItemCount());
    }

    /** A refused disapprove keeps the members and says so; a screen closed while its disapproves run does not crash. */
    @Test
    public void refusedDisapproveKeepsMembersAndClosedScreenDoesNotCrash() throws Exception {
        signIn("director@motul.test", "director1");
        // Keeps the controller so the activity can be destroyed while its requests run.
        ActivityController<TeamActivity> screen = Robolectric.buildActivity(TeamActivity.class).setup().visible();
        RecyclerView rv = list(screen.get(), 0);
        ((CheckBox) item(rv, 0).findViewById(R.id.check)).setChecked(true);
        ((CheckBox) item(rv, 1).findViewById(R.id.check)).setChecked(true);
        // Makes the server answer disapprove with 500; the screen must show the toast Ошибка and
        // keep both rows.
        server.fail("/pages/myteam/disapprove", 500);
        View disapprove = screen.get().findViewById(R.id.llDisapprove);
        disapprove.performClick();
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rv.getAdapter().getItemCount());
        // Null clears the forced failure, so the next disapprove succeeds.
        server.fail("/pages/myteam/disapprove", null);
        disapprove.performClick();
        // Destroying the screen right after the click leaves the requests running with no live
        // activity to update.
        screen.destroy();
        // Waits on the server, not the screen, until the banned list has grown past its single
        // seeded member.
        waitFor(() -> team("banned").size() == 2);
        // The pause lets any remaining replies arrive, and the idle delivers them to the destroyed
        // screen; the test passes if nothing throws.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The banned tab shows its members locked, with no checkbox to select them. */
    @Test
    public void bannedTabShowsLockedMembersWithoutCheckbox() throws Exception {
        RecyclerView rv = list(teamScreen(), 2);
        assertEquals(1, rv.getAdapter().getItemCount());
        View banned = item(rv, 0);
        assertEquals("Зайцев АвтоДом", text(banned, R.id.family) + " " + text(banned, R.id.company));
        // Banned rows hide their checkbox, so they offer no selection.
        assertEquals(View.GONE, banned.findViewById(R.id.check).getVisibility());
        // Robolectric records which resource a drawable came from, so this checks that the status
        // image is the lock drawable.
        assertEquals(R.drawable.lock, shadowOf(((ImageView) banned.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
    }

    /** Accepted new members get a shop each on SelectShopActivity (a refused approval keeps the member), then show among the active ones. */
    @Test
    public void newMembersAreApprovedWithChosenShops() throws Exception {
        TeamActivity activity = teamScreen();
        // The teamFlag view must be shown while two members await approval; the end of the test
        // checks that it is hidden once none are left.
        waitFor(() -> activity.findViewById(R.id.teamFlag).getVisibility() == View.VISIBLE);
        RecyclerView rv = list(activity, 1);
        View anna = item(rv, 0);
        assertEquals("Мир масел ул. Ленина, 5 Анна Сергеевна Волкова, 89004445566", text(anna, R.id.company) + " "
                + text(anna, R.id.address) + " " + text(anna, R.id.data));
        ((CheckBox) anna.findViewById(R.id.check)).setChecked(true);
        ((CheckBox) item(rv, 1).findViewById(R.id.check)).setChecked(true);
        // Both new members are checked, so the selection screen takes both and shows Волкова
        // first.
        SelectShopActivity select = selectShop(activity, rv);
        View screen = select.getWindow().getDecorView();
        assertEquals("Волкова 5.3.1997", text(screen, R.id.family) + " " + text(screen, R.id.birthday));
        // Each choice narrows the next spinner, so the item count of each spinner is checked
        // before a value is picked from it.
        assertEquals(2, ((Spinner) select.findViewById(R.id.country)).getCount());
        choose(select, R.id.country, "Россия");
        assertEquals(3, ((Spinner) select.findViewById(R.id.region)).getCount());
        choose(select, R.id.region, "Московская область");
        assertEquals(2, ((Spinner) select.findViewById(R.id.city)).getCount());
        choose(select, R.id.city, "Химки");
        // The shop spinner fills after the city is chosen, so the test waits for its selection
        // instead of reading it at once.
        waitFor(() -> "Мотор-Центр".equals(((Spinner) select.findViewById(R.id.shop)).getSelectedItem()));
        // A refused approval must show Ошибка and keep the same member on the screen.
        server.fail("/pages/myteam/approve", 500);
        select.findViewById(R.id.accept).performClick();
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Волкова", text(screen, R.id.family));
        server.fail("/pages/myteam/approve", null);
        select.findViewById(R.id.accept).performClick();
        // A successful approval moves on to the next checked member; Орлов has no birthday, so the
        // field is empty.
        waitFor(() -> text(screen, R.id.family).equals("Орлов"));
        assertEquals("", text(screen, R.id.birthday));
        // Picking only the country is enough here: the shop spinner then selects Степь-Авто
        // without a region or city.
        choose(select, R.id.country, "Казахстан");
        assertEquals("Степь-Авто", ((Spinner) select.findViewById(R.id.shop)).getSelectedItem());
        select.findViewById(R.id.accept).performClick();
        // Accepting the last member finishes the screen, and the server then lists both new
        // members after the two who were approved before.
        waitFor(select::isFinishing);
        assertEquals(Arrays.asList("Смирнова", "Козлов", "Волкова", "Орлов"), team("approved"));

        // Robolectric does not send the built screen's result back, so it is delivered by hand.
        // receiveResult matches this intent to the earlier start for result, so the request code
        // is 100. RESULT_CANCELED shows that the lists reload whatever the result code.
        shadowOf(activity).receiveResult(new Intent(activity, SelectShopActivity.class), Activity.RESULT_CANCELED, null);
        RecyclerView active = list(activity, 0);
        waitFor(() -> active.getAdapter().getItemCount() == 4);
        // The new tab, reloaded with nobody left, shows its empty-text view.
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.tvEmpty).getVisibility());
        View volkova = item(active, 2);
        assertEquals("Мотор-Центр Продавец", text(volkova, R.id.company) + " " + text(volkova, R.id.position));
        // Checks on the server that Волкова's shop was stored with the chosen city.
        assertEquals("Химки", api("/pages/myteam/get-approved", null).getAsJsonArray().get(2).getAsJsonObject()
                .getAsJsonObject("shop").get("city").getAsString());
        assertEquals("", text(item(active, 3), R.id.birthday));
        ((CheckBox) volkova.findViewById(R.id.check)).setChecked(true);
        activity.findViewById(R.id.llDisapprove).performClick();
        waitFor(() -> active.getAdapter().getItemCount() == 3);
        // With Волкова gone, Орлов moves up to row 2; his empty birthday leaves a trailing space
        // in the joined string.
        assertEquals("Орлов ", text(item(active, 2), R.id.family) + " " + text(item(active, 2), R.id.birthday));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation; the flag view must then be GONE, since nobody awaits
        // approval.
        waitFor(() -> activity.findViewById(R.id.teamFlag).getVisibility() == View.GONE);
    }

    /** Accept needs a selection; SelectShopActivity takes only the selected, and its cancel approves nobody. */
    @Test
    public void acceptNeedsSelectionAndCancelApprovesNobody() throws Exception {
        TeamActivity activity = teamScreen();
        RecyclerView rv = list(activity, 1);
        View accept = ((View) rv.getParent()).findViewById(R.id.accept);
        // Accept with nothing checked must open neither a dialog nor the selection screen.
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        ((CheckBox) item(rv, 1).findViewById(R.id.check)).setChecked(true);
        // Only the second row is checked, so the selection screen gets only Орлов.
        SelectShopActivity select = selectShop(activity, rv);
        assertEquals("Орлов", text(select.getWindow().getDecorView(), R.id.family));
        select.findViewById(R.id.cancel).performClick();
        // Cancel finishes the screen at once, and both members still await approval on the server.
        assertTrue(select.isFinishing());
        assertEquals(Arrays.asList("Волкова", "Орлов"), team("not-approved"));
    }

    /**
     * Clicks accept beside the list and waits until the team screen asks to start an activity for
     * a result. It checks that the request code is 100 and builds SelectShopActivity from that
     * same intent, which carries the selection.
     */
    static SelectShopActivity selectShop(TeamActivity activity, RecyclerView rv) throws Exception {
        ((View) rv.getParent()).findViewById(R.id.accept).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        return Robolectric.buildActivity(SelectShopActivity.class, started.intent).setup().visible().get();
    }

    /**
     * Selects the item equal to value and runs the looper until it is selected; a value the
     * spinner lacks fails by timeout.
     */
    static void choose(Activity activity, int spinnerId, String value) throws Exception {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        waitFor(() -> value.equals(spinner.getSelectedItem()));
    }
}
