/*
 * Robolectric tests that drive the Home screen as a signed-in user: the live channel grid and its
 * tile click, the movie and show rows, a movie category grid, and a show's seasons and episodes,
 * each checked through Home's search field. One more test calls ServiceManager.serviceLoadVod
 * directly and flattens Globals.g_vodCategorys to check how a VOD reply becomes categories. The
 * helpers vod, search, rows, texts and tap all read the top screen through views(), which only
 * walks visible views. So a screen hidden underneath never adds text to an assertion. Login and
 * loads share state through static Globals fields, and load clears g_restrictedVods both before
 * and after it runs.
 */
package com.velmedor.mobile.tepatv.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.activity.HomeActivity;
import com.velmedor.mobile.tepatv.activity.MainLiveTVActivity;
import com.velmedor.mobile.tepatv.activity.VodTVActivityTest;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.CategoryModel;
import com.velmedor.mobile.tepatv.model.ShowModel;
import com.velmedor.mobile.tepatv.model.VodModel;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home: channels, movies, a movie category and shows, and the VOD reply rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeBrowseTest {
    /**
     * Channel names in grid order, joined with ", " as texts() joins them. An empty search must
     * bring back this full list.
     */
    static final String ALL_CHANNELS = "Velmedor News, Arena Sports, Cinema One, Kids Corner";

    @Test
    public void channelGridSearchAndTile() throws Exception {
        Host h = Host.login("alice@example.com", "alice123");
        // In ServiceManagerTest, alice's login reply sets all channels allowed, and here her grid
        // shows all four names.
        assertEquals(ALL_CHANNELS, texts(h, R.id.txtChannelName));
        assertEquals("Arena Sports", search(h, "arena", R.id.txtChannelName));
        // A keyword with no match leaves no visible channel names, so texts() gives "".
        assertEquals("", search(h, "nothing like it", R.id.txtChannelName));
        assertEquals(ALL_CHANNELS, search(h, "", R.id.txtChannelName));
        GridView grid = h.current().findViewById(R.id.grdChannels);
        // Position 3 is the fourth tile, Kids Corner in ALL_CHANNELS order. getChildAt(3) needs
        // all four tiles laid out as children of the grid.
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        // Reads the next intent Robolectric recorded as started from the application.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("   tile 4 starts " + started.getComponent().getShortClassName() + " for " + Globals.g_currentChannel.mName);
        assertEquals(MainLiveTVActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Kids Corner", Globals.g_currentChannel.mName);
    }

    @Test
    public void movieRowsSearchWithoutRestricted() throws Exception {
        // In ServiceManagerTest, bob's login reply restricts subcategory 13, which matters for the
        // Action count asserted below.
        Host h = Host.login("bob@example.com", "bob123");
        // Movies, left for Shows within its 300 ms: only the screens shown load
        int loads = VodTVActivityTest.calls("WebserviceController").size();
        HomeActivity home = (HomeActivity) h.current();
        home.btnVod.performClick();
        home.popVodChoice.btnMovie.performClick();
        // Idles only 100 ms, less than the 300 ms named above, so this first Movies screen is left
        // before it loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        vod(h, false);
        vod(h, true);
        // Action holds 101, 102 and 104, and 104 has subcategory 13 (see load). Bob's restriction
        // of 13 removes 104, which gives Action[2].
        assertEquals("Action[2] Classics[1]", rows(h, "movies (bob)"));
        // Three screens were opened, but only Shows and the second Movies stayed long enough to
        // load, hence two more calls.
        assertEquals(loads + 2, VodTVActivityTest.calls("WebserviceController").size());
        // With id 0, search returns the rows: only Iron Summit matches, leaving a single Action
        // row with one tile.
        assertEquals("Action[1]", search(h, "summit", 0));
        assertEquals("", search(h, "nothing like it", 0));
        assertEquals("Action[2] Classics[1]", search(h, "", 0));
    }

    @Test
    public void movieCategoryGridAndSearch() throws Exception {
        Host h = Host.login("alice@example.com", "alice123");
        vod(h, true);
        // Index 0 is the first visible row title, Action, which opens that category's grid.
        tap(h, R.id.txtCategoryName, 0);
        h.pump(1500);
        h.show("Action grid");
        assertEquals("Harbour Run, Iron Summit, Midnight Signal", texts(h, R.id.txtVodName));
        // "RUN" in capitals still finds Harbour Run, so this assertion needs case-insensitive
        // matching.
        assertEquals("Harbour Run", search(h, "RUN", R.id.txtVodName));
        assertEquals("", search(h, "nothing like it", R.id.txtVodName));
        assertEquals("Harbour Run, Iron Summit, Midnight Signal", search(h, "", R.id.txtVodName));
        h.current().onBackPressed();
        h.pump(1500);
        // Alice has no restricted subcategory, so Action keeps all three tiles, unlike bob's
        // Action[2].
        assertEquals("Action[3] Classics[1]", rows(h, "back to movies"));
    }

    @Test
    public void showRowsCategorySeasonsEpisodes() throws Exception {
        Host h = Host.login("alice@example.com", "alice123");
        vod(h, false);
        assertEquals("Series[1] Kids series[1]", rows(h, "shows"));
        // Only the Kids series row survives "garden"; Series is dropped, not shown empty.
        assertEquals("Kids series[1]", search(h, "garden", 0));
        assertEquals("Series[1] Kids series[1]", search(h, "", 0));
        tap(h, R.id.txtCategoryName, 0);
        h.pump(1500);
        assertEquals("Coastline", texts(h, R.id.txtVodName));
        h.show("show category");
        // Tapping the show's image opens its seasons. Their episode tiles carry names, so rows()
        // lists names instead of counts.
        tap(h, R.id.imgVodItem, 0);
        h.pump(1500);
        assertEquals("Season 1[Coastline 1x1 Arrival, Coastline 1x2 Low Tide] Season 2[Coastline 2x1 Return, Coastline 2x2 Storm]",
                rows(h, "seasons"));
        // Index 1 is the second row title, Season 2.
        tap(h, R.id.txtCategoryName, 1);
        h.pump(1500);
        h.show("season 2");
        assertEquals("Coastline 2x1 Return, Coastline 2x2 Storm", texts(h, R.id.txtVodName));
    }

    /** serviceLoadVod: categories of items with their subcategory, restricted ones left out, shows by category. */
    @Test
    public void vodReplyIntoCategoriesAndRestrictedFilter() throws Exception {
        Host.startBackend();
        // No screen is launched in this test, so the application context is set here before the
        // service call.
        Globals.appContext = RuntimeEnvironment.getApplication();
        // Format is "category: id/subcategory ... | ". Type "0" asks for movies, and 104 sits in
        // Action with subcategory 13.
        assertEquals("Action: 101/11 102/11 104/13 | Classics: 103/12 | ", load("", "0"));
        // Restricting "13" drops only 104, and Action keeps 101 and 102.
        assertEquals("Action: 101/11 102/11 | Classics: 103/12 | ", load("", "0", "13"));
        // Classics has no match for "midnight" and is left out rather than listed empty.
        assertEquals("Action: 104/13 | ", load("midnight", "0"));
        assertEquals("", load("nothing like it", "0"));
        // Type "1" gives shows. Restricting "41" leaves Kids series listed with no shows, unlike
        // the empty Classics at the line above.
        assertEquals("Series: Coastline | Kids series: | ", load("", "1", "41"));
    }

    /**
     * Sets the restricted list, then asks for account "1"'s VOD with the given keyword and type,
     * and waits for the reply. It then flattens Globals.g_vodCategorys and clears the restricted
     * list, so later tests start without one.
     */
    static String load(String keyword, String type, String... restricted) throws Exception {
        Globals.g_restrictedVods.clear();
        Globals.g_restrictedVods.addAll(List.of(restricted));
        int[] code = {0};
        ServiceManager.serviceLoadVod("1", keyword, type, "", new ILoadService() {
            public void showDialog() { }
            public void hideDialog() { }
            public void onSuccessLoad(int c) { code[0] = c; }
        });
        // code[0] stays 0 until onSuccessLoad, so the loop ends on the first reported code or
        // after 50 rounds of 100 ms (5 s).
        for (int t = 0; t < 50 && code[0] == 0; t++) new Host().pump(100);
        StringBuilder s = new StringBuilder();
        for (CategoryModel c : Globals.g_vodCategorys) {
            s.append(c.mName).append(':');
            // Each list is null-checked because a category may carry movies, shows or neither.
            if (c.mMovies != null) for (VodModel v : c.mMovies) s.append(' ').append(v.mID).append('/').append(v.mSubCategory);
            if (c.mShows != null) for (ShowModel v : c.mShows) s.append(' ').append(v.mName);
            s.append(" | ");
        }
        Globals.g_restrictedVods.clear();
        return s.toString();
    }

    /** VOD, then Movies or Shows in the choice popup. */
    public static void vod(Host h, boolean movies) throws Exception {
        HomeActivity home = (HomeActivity) h.current();
        home.btnVod.performClick();
        (movies ? home.popVodChoice.btnMovie : home.popVodChoice.btnShow).performClick();
        h.pump(1500);
    }

    /** Types the keyword into Home's search field and taps Search; returns the texts of id, or the rows when id is 0. */
    static String search(Host h, String keyword, int id) throws Exception {
        h.type(R.id.editHomeSearch, keyword);
        h.click(R.id.btnHomeSearch);
        h.pump(1500);
        h.show("search '" + keyword + "'");
        // Resource ids are never 0, so 0 is free to mean "return the rows instead".
        return id == 0 ? rows(h, null) : texts(h, id);
    }

    /** The rows on screen: each title with its tiles (their names where shown, else their number). */
    public static String rows(Host h, String screen) throws Exception {
        if (screen != null) h.show(screen);
        StringBuilder s = new StringBuilder();
        for (View row : views(h.current().getWindow().getDecorView(), R.id.txtCategoryName, new ArrayList<>())) {
            ViewGroup tiles = ((View) row.getParent()).findViewById(R.id.layoutHorizontalMovie);
            List<String> names = new ArrayList<>();
            for (View t : views(tiles, R.id.txtMovieName, new ArrayList<>())) names.add(((TextView) t).getText().toString());
            s.append(((TextView) row).getText()).append('[').append(names.isEmpty() ? tiles.getChildCount() : String.join(", ", names)).append("] ");
        }
        System.out.println("   rows: " + s);
        return s.toString().trim();
    }

    /**
     * Visible views with this id in depth-first order, joined with ", ". Gives "" when none are
     * visible, which is what the no-match searches expect.
     */
    public static String texts(Host h, int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(h.current().getWindow().getDecorView(), id, new ArrayList<>())) out.add(((TextView) v).getText().toString());
        return String.join(", ", out);
    }

    /** Taps the index-th visible view with this id on the top screen. */
    public static void tap(Host h, int id, int index) {
        // The index counts only visible views in depth-first order. An index past the last one
        // throws IndexOutOfBoundsException.
        views(h.current().getWindow().getDecorView(), id, new ArrayList<>()).get(index).performClick();
    }

    /**
     * Pre-order walk that skips a whole subtree whose root is INVISIBLE or GONE. Matches are
     * appended to out, which is also returned, so callers can start with a new list.
     */
    public static List<View> views(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v.getId() == id) out.add(v);
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }
}
