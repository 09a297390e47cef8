/*
 * Drives the catalog and gift showcase screens under Robolectric against the API server set up by
 * the base class, and checks which pages the app asks for. Request counts come from a handler
 * attached to the logger named after OkHttpClient: it keeps each message, and asked() counts the
 * lines that start with "--> GET", so the counts rely on the app logging its requests there in
 * that form. The log is emptied before each test. The helpers find the list of the first ViewPager
 * page, read titles from its adapter, scroll until a given request shows up, find a row by title
 * and pick a dialog entry. The tests chain these helpers with waitFor, which idles the main looper
 * so that server replies delivered there are applied.
 */
package ru.alvetor.motul;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.alvetor.motul.adapter.RecyclerBaseAdapter;
import ru.alvetor.motul.model.CatalogItem;
import ru.alvetor.motul.model.Gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogTest extends AppTestBase {

    /**
     * Static and synchronized because the handler is installed once for the whole class and
     * records can be published from the client's worker threads while a test reads the list.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * java.util.logging keeps loggers only through weak references, so this static field keeps the
     * logger, and the handler added to it, alive for as long as the class is loaded.
     */
    static final Logger httpLog = Logger.getLogger(OkHttpClient.class.getName());

    static {
        // Keeps getMessage() as it is, without applying any format parameters, so asked() matches
        // against the raw message text.
        httpLog.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            // Nothing is buffered, so flush and close have nothing to do.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Before
    public void clearLog() {
        // The list is static, so without this the requests of one test would count in the next
        // test's asked() checks.
        log.clear();
    }

    /** Requests the app sent whose URL ends so, from the app's own HTTP log. */
    static int asked(String urlEnd) {
        int n = 0;
        // Iterating a synchronizedList without holding its lock can throw
        // ConcurrentModificationException if another thread appends, so the loop walks a snapshot
        // array instead.
        for (String line : log.toArray(new String[0])) {
            // A suffix match: asked("categoryKey=engine&pageNumber=3") counts every GET line
            // ending in that query. It does not count "pageNumber=30", and it counts nothing for a
            // POST.
            if (line.startsWith("--> GET") && line.endsWith(urlEnd)) n++;
        }
        return n;
    }

    /**
     * "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
     * fragments, so position 0 is the first tab's page. This throws a NullPointerException if that
     * fragment or its view has not been created yet.
     */
    static RecyclerView page0(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")
                .getView().findViewById(R.id.rv);
    }

    static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's data rather than the views, so rows that are not laid out count too.
        // Any object that is not a Gift is cast to CatalogItem.
        for (Object o : ((RecyclerBaseAdapter) rv.getAdapter()).getObjects()) {
            out.add(o instanceof Gift ? ((Gift) o).getTitle() : ((CatalogItem) o).getTitle());
        }
        return out;
    }

    /** Scrolls to the end until the given request has been answered and nothing more comes. */
    static void scrollThrough(RecyclerView rv, String lastUrlEnd) throws Exception {
        waitFor(() -> {
            // Each attempt jumps to the last item so that the list's end-of-list handling can ask
            // for the next page. The wait ends once the target request has been logged at least
            // once.
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            return asked(lastUrlEnd) > 0;
        });
        // Ten more 500-pixel scrolls, each followed by an idle and a short sleep, give the app a
        // chance to request a page past the target. Without them, the later checks that such a
        // page was never asked would prove nothing.
        for (int i = 0; i < 10; i++) {
            rv.scrollBy(0, 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static View row(RecyclerView rv, String title) {
        // Only attached child views are searched, so the row must be on screen. The result is the
        // row's itemBox, the view the click handler sits on, not the title text.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return rv.getChildAt(i).findViewById(R.id.itemBox);
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks an entry of the category dialog that the given box opens. */
    static void pick(View box, String name) throws Exception {
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The category dialog that the click just opened is taken as the latest dialog.
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            // Every entry with that name is clicked, not just the first one.
            if (name.equals(t.getText().toString())) t.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The pick must close the dialog by itself.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Catalog: a tab per server category; the grid pages 1, 2, 3 once each, stops at the empty 3; a product opens its details. */
    @Test
    public void catalogPagesThroughCategoryAndOpensProduct() throws Exception {
        // Signs in before the activity starts, so the token is already in settings when the
        // activity reads it.
        signIn("seller@motul.test", "seller1");
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).setup().visible().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The two tabs come from the categories the server returns.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("Моторные масла", tabs.getTabAt(0).getText().toString());
        assertEquals("Автохимия", tabs.getTabAt(1).getText().toString());

        RecyclerView rv = page0(activity);
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0);
        scrollThrough(rv, "categoryKey=engine&pageNumber=3");
        // Each of pages 1 to 3 must be asked exactly once, so a duplicate page request fails the
        // test. The empty page 3 must stop paging, so page 4 is never asked.
        for (int p = 1; p <= 3; p++) assertEquals(1, asked("categoryKey=engine&pageNumber=" + p));
        assertEquals(0, asked("categoryKey=engine&pageNumber=4"));
        assertEquals(Arrays.asList("8100 X-CESS 5W40", "8100 X-CLEAN 5W30"), titles(rv).subList(0, 2));
        assertEquals(9, titles(rv).size());

        // Scrolls back to the top so that the target row is attached and row() can find it.
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        row(rv, "8100 X-CLEAN 5W30").performClick();
        // Robolectric only records the started intent, so the details activity is built from that
        // intent by hand.
        Intent next = shadowOf(activity).getNextStartedActivity();
        CatalogDetailsActivity details = Robolectric.buildActivity(CatalogDetailsActivity.class, next).setup().get();
        assertEquals("8100 X-CLEAN 5W30", details.title.getText().toString());
        assertEquals("Синтетика, 5 л", details.description.getText().toString());
        assertEquals("Совместимо с сажевыми фильтрами.", details.content.getText().toString());
    }

    /** Showcase: page 0 from getGifts then pages 1, 2; pickers and a kept search change the list; a gift goes to the cart. */
    @Test
    public void showcasePagesFiltersAndAddsToCart() throws Exception {
        signIn("seller@motul.test", "seller1");
        GiftsActivity activity = Robolectric.buildActivity(GiftsActivity.class).setup().visible().get();
        waitFor(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        RecyclerView rv = page0(activity);
        TextView category = activity.findViewById(R.id.category);
        TextView subcategory = activity.findViewById(R.id.subcategory);
        assertEquals("Для автомобиля", category.getText().toString());
        assertEquals("Уход за авто", subcategory.getText().toString());
        // Page 0 must not be fetched through this list URL, and only pages 1 and 2 are. The 12
        // titles cover all three pages.
        scrollThrough(rv, "subcategory=auto-care&search=&page=2");
        assertEquals(0, asked("subcategory=auto-care&search=&page=0"));
        assertEquals(1, asked("subcategory=auto-care&search=&page=1"));
        assertEquals(0, asked("subcategory=auto-care&search=&page=3"));
        assertEquals(12, titles(rv).size());
        assertEquals("Пылесос автомобильный", titles(rv).get(11));

        // Changing the category replaces the list and resets the subcategory picker to its prompt.
        pick(activity.findViewById(R.id.categoryBox), "Для дома");
        waitFor(() -> titles(rv).equals(Arrays.asList("Термокружка", "Чайник электрический")));
        assertEquals("Выберите подкатегорию", subcategory.getText().toString());
        // Going back to the first category starts paging again with subcategory "auto". It shows
        // 10 items at first and 15 after scrolling, with page 1 asked once.
        pick(activity.findViewById(R.id.categoryBox), "Для автомобиля");
        waitFor(() -> titles(rv).size() == 10);
        scrollThrough(rv, "subcategory=auto&search=&page=2");
        assertEquals(15, titles(rv).size());
        assertEquals(1, asked("subcategory=auto&search=&page=1"));
        pick(activity.findViewById(R.id.subcategoryBox), "Инструменты");
        waitFor(() -> titles(rv).equals(Arrays.asList("Набор ключей", "Компрессор", "Домкрат")));
        EditText search = activity.findViewById(R.id.searchView);
        search.setText("ко");
        // The search is sent by the editor action; setting the text alone sends nothing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(rv).equals(Arrays.asList("Компрессор")));

        row(rv, "Компрессор").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        GiftsDetailsActivity details = Robolectric.buildActivity(GiftsDetailsActivity.class, next).setup().get();
        // Waits for the annotation so that the details have loaded before the gift is added to the
        // cart.
        waitFor(() -> "До 10 атм.".equals(details.annotation.getText().toString()));
        details.addCart.performClick();
        waitFor(() -> "Подарок добавлен в корзину".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the cart straight from the server with the same token, to prove the add reached
        // the server and was not just reported by the toast.
        String cart = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("motul.api.url")
                + "/pages/gifts/cart").header("Authorization", "Bearer " + settings().getString("token", "")).build())
                .execute().body().string();
        assertTrue(cart, cart.contains("\"productId\":114"));
    }

    /** The entry's subcategory picker; a search with no match, sent over one still in flight, shows nothing of that one, asks no next page and is kept for a category without subcategories. */
    @Test
    public void emptySearchStopsAndIsKeptAcrossCategories() throws Exception {
        signIn("seller@motul.test", "seller1");
        GiftsActivity activity = Robolectric.buildActivity(GiftsActivity.class).setup().visible().get();
        waitFor(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        RecyclerView rv = page0(activity);
        pick(activity.findViewById(R.id.subcategoryBox), "Инструменты");
        waitFor(() -> titles(rv).equals(Arrays.asList("Набор ключей", "Компрессор", "Домкрат")));
        EditText search = activity.findViewById(R.id.searchView);
        // The second search follows the first at once, while the first search's request can still
        // be running.
        search.setText("ко");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.setText("сертификат");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> asked("subcategory=auto-tools&search=%D1%81%D0%B5%D1%80%D1%82%D0%B8%D1%84%D0%B8%D0%BA%D0%B0%D1%82&page=0") == 1);
        // The sleep and idle leave time for a late reply to the first search to arrive and be
        // delivered. The list must stay empty, so that reply is dropped.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), titles(rv));
        pick(activity.findViewById(R.id.categoryBox), "Сертификаты");
        waitFor(() -> titles(rv).equals(Arrays.asList("Сертификат на топливо", "Сертификат в магазин")));
        // A category with no subcategories hides the subcategory box.
        assertEquals(View.GONE, activity.findViewById(R.id.subcategoryBox).getVisibility());
        // The search with no match never asks for its page 1.
        assertEquals(0, asked("auto-tools&search=%D1%81%D0%B5%D1%80%D1%82%D0%B8%D1%84%D0%B8%D0%BA%D0%B0%D1%82&page=1"));
    }

    /** Without a token, or when its request fails until repeat, the catalog shows its error; an unknown gift shows the error and its cart refusal; a refused or unanswered showcase stops its spinner and says so. */
    @Test
    public void errorPaths() throws Exception {
        // No sign-in here, so there is no token. The error shows at once and no catalog request is
        // made.
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        assertEquals(View.VISIBLE, catalog.errorLayout.getVisibility());
        assertEquals(0, asked("/pages/catalog"));

        signIn("seller@motul.test", "seller1");
        // The catalog endpoint is made to fail. After an error shows, the spinner must be gone.
        server.fail("/pages/catalog", 0);
        CatalogActivity offline = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        waitFor(() -> offline.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.progressBar.getVisibility());
        // Passing null lifts the failure, so the repeat button must now load the content.
        server.fail("/pages/catalog", null);
        offline.repeat.performClick();
        waitFor(() -> offline.frameLayout.getVisibility() == View.VISIBLE);

        // The gift comes as a JSON extra with an id the server does not know. Its details show the
        // error, and adding it to the cart is refused.
        Intent intent = new Intent().putExtra("gift", "{\"id\":999,\"title\":\"Нет\",\"type\":\"Товар\",\"points\":5}");
        GiftsDetailsActivity details = Robolectric.buildActivity(GiftsDetailsActivity.class, intent).setup().get();
        waitFor(() -> details.errorLayout.getVisibility() == View.VISIBLE);
        details.addCart.performClick();
        waitFor(() -> "Не удалось добавить подарок в корзину".equals(ShadowToast.getTextOfLatestToast()));

        for (int status : new int[]{500, 0}) {
            server.fail("/pages/gifts", status);
            GiftsActivity gifts = Robolectric.buildActivity(GiftsActivity.class).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The spinner sits in the page layout two levels above the list, not inside it.
            View showcase = (View) page0(gifts).getParent().getParent();
            waitFor(() -> showcase.findViewById(R.id.pb).getVisibility() == View.GONE);
            // Status 0 must produce the network-connection toast; any other failing status
            // produces the generic error toast.
            assertEquals(status == 0 ? "Проверьте соединение с сетью" : "Ошибка", ShadowToast.getTextOfLatestToast());
        }
    }
}
