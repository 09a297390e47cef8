/*
 * Tests the sale entry screen and the price monitoring screens against the test server. Each test
 * signs in a seller, builds an activity with Robolectric and waits for its list through rows(). It
 * then taps views by child index and checks the UI along with the user and task data that get()
 * reads from the server. Failures come from server.fail or expired tokens and are cleared before a
 * retry. Points are checked in notApprovedPoints, which stays at 40 wherever nothing is accepted.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.TimeZone;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * rows() requires every row to be a laid-out child at once, which a screen this tall allows for
 * these short lists.
 */
@Config(qualifiers = "h1200dp")
public class SalesTest extends AppTestBase {

    static JsonObject get(String path) throws IOException {
        return api(path, null).getAsJsonObject();
    }

    static RecyclerView rows(Activity activity, int id, int count) throws Exception {
        RecyclerView rv = activity.findViewById(id);
        // Waits until the adapter exists, holds count items and has count child views; with a
        // count of 0 it waits for the list to empty.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && rv.getChildCount() == count);
        return rv;
    }

    static TextView text(RecyclerView rv, int row, int id) {
        // getChildAt takes an index among the laid-out views, not an adapter position; the two
        // match only while the list is not scrolled.
        return rv.getChildAt(row).findViewById(id);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Marks two products, changes a count and sends: the points land on the server and the header. */
    @Test
    public void addsSale() throws Exception {
        signIn("seller@motul.test", "seller1");
        AddSaleActivity activity = Robolectric.buildActivity(AddSaleActivity.class).setup().get();
        RecyclerView rv = rows(activity, R.id.rv, 4);
        assertEquals("8100 X-CESS 5W40", text(rv, 0, R.id.title).getText().toString());
        assertEquals("4 л", text(rv, 0, R.id.volume).getText().toString());
        // Marks rows 0 and 2 and raises row 2 to 2, so the footer counts 1+2 = 3 items.
        text(rv, 0, R.id.check).performClick();
        text(rv, 2, R.id.check).performClick();
        text(rv, 2, R.id.plus).performClick();
        TextView total = activity.findViewById(R.id.total);
        assertEquals("Товаров: 3 шт.", total.getText().toString());
        activity.findViewById(R.id.addButton).performClick();
        TextView points = activity.pointsTxt;
        // The second number in the header follows notApprovedPoints, which goes from 40 to 200
        // after this send.
        waitFor(() -> points.getText().toString().equals("150 / 200"));
        assertEquals(200, get("/user").get("notApprovedPoints").getAsInt());
        assertEquals("Продажи успешно добавлены", message(ShadowDialog.getLatestDialog()));
        // A successful send resets the form: the total is 0 again, and the row is unchecked with
        // its count back at 1.
        assertEquals("Товаров: 0 шт.", total.getText().toString());
        assertFalse(((CheckBox) text(rv, 2, R.id.check)).isChecked());
        assertEquals("1", text(rv, 2, R.id.count).getText().toString());
    }

    /** Nothing marked, or marked with count zero: an error dialog and nothing sent. */
    @Test
    public void sendsNothingWithoutSelection() throws Exception {
        signIn("seller@motul.test", "seller1");
        AddSaleActivity activity = Robolectric.buildActivity(AddSaleActivity.class).setup().get();
        RecyclerView rv = rows(activity, R.id.rv, 4);
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("Не выбрано ниодного товара", message(ShadowDialog.getLatestDialog()));
        text(rv, 1, R.id.check).performClick();
        // Here minus lowers a marked row from 1 to 0, and a count of 0 still counts as nothing
        // selected.
        text(rv, 1, R.id.minus).performClick();
        assertEquals("Товаров: 0 шт.", ((TextView) activity.findViewById(R.id.total)).getText().toString());
        // After the reset, the check below reads the dialog from the second click.
        ShadowDialog.reset();
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("Не выбрано ниодного товара", message(ShadowDialog.getLatestDialog()));
        // Gives any stray request time to reach the server before checking that the points are
        // still 40.
        Thread.sleep(200);
        assertEquals(40, get("/user").get("notApprovedPoints").getAsInt());
    }

    /** A send that fails keeps the selection and offers a retry that sends it. */
    @Test
    public void retriesFailedSale() throws Exception {
        signIn("seller@motul.test", "seller1");
        AddSaleActivity activity = Robolectric.buildActivity(AddSaleActivity.class).setup().get();
        RecyclerView rv = rows(activity, R.id.rv, 4);
        text(rv, 3, R.id.check).performClick();
        String refresh = settings().getString("refresh_token", "");
        // A stale refresh token plus expired server tokens make the send fail on authentication;
        // the real token was saved first so it can be put back.
        settings().edit().putString("refresh_token", "stale").commit();
        server.expireTokens();
        activity.findViewById(R.id.addButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Не удалось добавить продажи", message(failed));
        // With the token restored the retry authenticates and sends the same row 3, raising the
        // points from 40 to 55.
        settings().edit().putString("refresh_token", refresh).commit();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView points = activity.pointsTxt;
        waitFor(() -> points.getText().toString().equals("150 / 55"));
        assertEquals(55, get("/user").get("notApprovedPoints").getAsInt());
    }

    /** The open task lists with its bonus and end time, opens its products, says when a submit fails, is completed and leaves the list. */
    @Test
    public void completesPriceMonitoringTask() throws Exception {
        signIn("seller@motul.test", "seller1");
        TimeZone zone = TimeZone.getDefault();
        // The end time is formatted in the default time zone when the list is built, so the zone
        // is fixed for the build and restored right after.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        ActivityController<PriceMonitoringActivity> list = Robolectric.buildActivity(PriceMonitoringActivity.class).setup();
        RecyclerView tasks = rows(list.get(), R.id.recyclerView, 1);
        TimeZone.setDefault(zone);
        // The bonus of 50 is what completing the task adds below: from 40 to 90.
        assertEquals("50 баллов (до 21:00 31.12.2099)", text(tasks, 0, R.id.number).getText().toString());
        tasks.getChildAt(0).findViewById(R.id.questionBox).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        PriceMonitoringProductsActivity products = Robolectric.buildActivity(PriceMonitoringProductsActivity.class, intent).setup().get();
        RecyclerView rv = rows(products, R.id.recyclerView, 4);
        assertEquals("Extra 5W30", text(rv, 3, R.id.name).getText().toString());
        ((EditText) text(rv, 0, R.id.value)).setText("2500");
        ((EditText) text(rv, 1, R.id.value)).setText("1800");
        // Code 0 makes the first submit fail with a toast; clearing it lets the second submit
        // save.
        server.fail("/pages/price-monitoring/save-task-data", 0);
        products.findViewById(R.id.submit).performClick();
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
        server.fail("/pages/price-monitoring/save-task-data", null);
        // With only two prices entered the save is partial: no done dialog appears and the task
        // keeps 1800 for the second own product, while the first competitor product has no value.
        products.findViewById(R.id.submit).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.done));
        JsonObject task = get("/pages/price-monitoring/init").getAsJsonArray("tasksForCompletion").get(0).getAsJsonObject();
        assertEquals("1800", task.getAsJsonArray("ownProducts").get(1).getAsJsonObject().get("reportedValue").getAsString());
        assertFalse(task.getAsJsonArray("competitorProducts").get(0).getAsJsonObject().has("reportedValue"));
        assertFalse(products.isFinishing());
        ((EditText) text(rv, 2, R.id.value)).setText("2100");
        // The last product is marked missing instead of priced; with all four answered, the submit
        // completes the task.
        text(rv, 3, R.id.isMissing).performClick();
        products.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.done) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Информация отправлена на модерацию. После проверки баллы будут начислены на бонусный счет",
                ((TextView) done.findViewById(R.id.text)).getText().toString());
        done.findViewById(R.id.done).performClick();
        assertTrue(products.isFinishing());
        assertEquals(90, get("/user").get("notApprovedPoints").getAsInt());
        // Pause and resume reload the tasks; the completed task is gone, so rows() waits for 0.
        list.pause().resume();
        rows(list.get(), R.id.recyclerView, 0);
    }

    /** A typed price stays with its product, and only there, when rows scroll away and are reused. */
    @Test
    public void priceStaysWithItsProductWhenRowsAreReused() throws Exception {
        signIn("seller@motul.test", "seller1");
        StringBuilder task = new StringBuilder("{\"taskId\":\"t1\",\"ownProducts\":[");
        // Builds a task of 20 own products, r0 to r19, without names, as the JSON extra the screen
        // reads.
        for (int i = 0; i < 20; i++) task.append(i > 0 ? "," : "").append("{\"productReportId\":\"r").append(i).append("\"}");
        Intent intent = new Intent().putExtra("task", task + "]}");
        RecyclerView rv = Robolectric.buildActivity(PriceMonitoringProductsActivity.class, intent).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> rv.getChildCount() > 0);
        ((EditText) text(rv, 0, R.id.value)).setText("2500");
        // Thirty scrolls of 100 px move the first row off screen, so its view is reused for later
        // products.
        for (int i = 0; i < 30; i++) rv.scrollBy(0, 100);
        // Every visible field must be empty, so the typed price was not carried into a reused row.
        for (int i = 0; i < rv.getChildCount(); i++) assertEquals("", text(rv, i, R.id.value).getText().toString());
        for (int i = 0; i < 30; i++) rv.scrollBy(0, -100);
        // Scrolling back rebinds product r0, and its stored 2500 shows again.
        assertEquals("2500", text(rv, 0, R.id.value).getText().toString());
    }

    /** A task past its end time, or completed by another user, answers with its dialog and closes. */
    @Test
    public void refusesExpiredOrTakenTask() throws Exception {
        signIn("seller@motul.test", "seller1");
        // Each case holds a task id, a report id and the dialog text that the server's refusal
        // must produce.
        String[][] cases = {{"t2", "r5", "Срок, до которого должна была быть выполнена задача, уже истек"},
                {"t3", "r6", "Задача уже выполнена другим пользователем"}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra("task", "{\"taskId\":\"" + c[0] + "\",\"ownProducts\":[{\"productReportId\":\""
                    + c[1] + "\",\"productName\":\"x\"}]}");
            PriceMonitoringProductsActivity products = Robolectric.buildActivity(PriceMonitoringProductsActivity.class, intent).setup().get();
            RecyclerView rv = rows(products, R.id.recyclerView, 1);
            ((EditText) text(rv, 0, R.id.value)).setText("900");
            // The wait below then sees the dialog from this submit, not the one from the previous
            // case.
            ShadowDialog.reset();
            products.findViewById(R.id.submit).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.done) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(c[2], ((TextView) dialog.findViewById(R.id.text)).getText().toString());
            dialog.findViewById(R.id.done).performClick();
            assertTrue(products.isFinishing());
        }
        // Neither refused task added points, so the count stays at 40.
        assertEquals(40, get("/user").get("notApprovedPoints").getAsInt());
    }
}
