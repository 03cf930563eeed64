/*
 * Robolectric tests of the VOD info screen. One drives a signed-in alice through Home: it toggles
 * a movie's favourite star and checks it reads back after reopening. It then plays a priced title
 * through the purchase dialog, checking the backend's request log, and plays a free title. The
 * other test builds VodInfoFragment directly in a bare FragmentActivity for four price cases, set
 * through Globals.g_currentVod, g_freeVods and g_allFreeVods. It then checks the Play label and
 * whether Play starts an activity or asks to buy. Those free-VOD globals are static, so the second
 * test clears them when it ends.
 */
package com.velmedor.mobile.tepatv.fragment;

import static com.velmedor.mobile.tepatv.fragment.HomeBrowseTest.tap;
import static com.velmedor.mobile.tepatv.fragment.HomeBrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.activity.VodTVActivity;
import com.velmedor.mobile.tepatv.activity.VodTVActivityTest;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.VodModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** VOD info, its favourite star and its Play; and the price and free rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodInfoFragmentTest {
    @Test
    public void infoStarAndPlay() throws Exception {
        Host h = Host.login("alice@example.com", "alice123");
        HomeBrowseTest.vod(h, true);
        // Index 1 is the second visible movie tile, Iron Summit (id 102, as the request check
        // below shows).
        tap(h, R.id.relMovieMain, 1);
        h.pump(1000);
        // The star is recorded before the toggle, so the assertions hold whichever state the
        // backend starts in.
        boolean fav = Globals.g_currentVod.isFav;
        assertEquals("Iron Summit", texts(h, R.id.txtVodTitle));
        assertEquals("2021\nTwo climbers and one storm.", texts(h, R.id.txtVodDescription));
        // The Play label carries the price, or "Free", on its second line.
        assertEquals("Play\n3.99", texts(h, R.id.vodInfoPlayText));
        h.click(R.id.layoutVodInfoFav);
        h.pump(1000);
        h.show("Iron Summit, star toggled");
        // Leaving and reopening makes the star read back from a fresh info load rather than the
        // view just toggled.
        h.current().onBackPressed();
        h.pump(1500);
        tap(h, R.id.relMovieMain, 1);
        h.pump(1000);
        System.out.println("   star read back: " + Globals.g_currentVod.isFav + " (was " + fav + ")");
        assertEquals(!fav, Globals.g_currentVod.isFav);
        // A title that was a favourite must now show ic_fav; otherwise it must show ic_star_full.
        assertEquals(fav ? R.drawable.ic_fav : R.drawable.ic_star_full,
                shadowOf(((ImageView) h.current().findViewById(R.id.imgStarFav)).getDrawable()).getCreatedFromResId());
        h.click(R.id.layoutVodInfoPlay);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(ask).getMessage().toString();
        System.out.println("   dialog: " + message);
        assertEquals("Buy this title for 3.99", message);
        // Confirms the purchase offered in the dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.waitFor(VodTVActivity.class, 3000);
        h.pump(2000);
        String refused = h.show("Iron Summit refused");
        // After confirming, the backend log must contain authenticateVod, no path under /vod/102/
        // may appear, and the loading indicator must still be showing.
        assertTrue(Host.backend.requests().toString().contains("authenticateVod"));
        assertFalse(Host.backend.requests().toString().contains("/vod/102/"));
        assertTrue(refused, h.current().findViewById(R.id.vodLoadingIndicator).getVisibility() == View.VISIBLE);
        VodTVActivityTest.leave(h, true);
        h.current().onBackPressed();
        h.pump(1500);
        // Tile 3 is The Old Lighthouse, id 103, with subcategory 12. Alice's login lists 12 as
        // free, so this title is free whatever its price, as in the third case of
        // priceAndFreeRules.
        tap(h, R.id.relMovieMain, 3);
        h.pump(1000);
        assertEquals("The Old Lighthouse", texts(h, R.id.txtVodTitle));
        assertEquals("Play\nFree", texts(h, R.id.vodInfoPlayText));
        h.click(R.id.layoutVodInfoPlay);
        h.waitFor(VodTVActivity.class, 3000);
        h.pump(3000);
        h.show("The Old Lighthouse plays");
        // A free title starts with no dialog, and the player then fetches 103's master playlist.
        assertTrue(Host.backend.requests().contains("/OTT/vod/103/master.m3u8"));
        VodTVActivityTest.leave(h, true);
        h.current().onBackPressed();
        h.pump(1500);
        // Row title 1 is Classics. Its first image opens the same title, which must also show
        // Free.
        tap(h, R.id.txtCategoryName, 1);
        h.pump(1500);
        tap(h, R.id.imgVodItem, 0);
        h.pump(1000);
        assertEquals("The Old Lighthouse Play\nFree", texts(h, R.id.txtVodTitle) + " " + texts(h, R.id.vodInfoPlayText));
    }

    /** Price shown and Play's choice: free by price 0, by the package's subcategory or by an all-free package, else priced. */
    @Test
    public void priceAndFreeRules() throws Exception {
        Host.startBackend();
        // No login runs here, so the account id is set directly.
        Globals.mAccount.mID = "1";
        // Columns: price, subcategory, free subcategories, all-free flag, expected label. Price
        // "0" is free. 3.99 in subcategory 11 with only 12 free is priced. 2.5 in subcategory 12
        // with 12 free is free. 1234.5 with the all-free flag is free.
        Object[][] cases = {{"0", "11", List.of(), false, "Free"}, {"3.99", "11", List.of("12"), false, "3.99"},
                {"2.5", "12", List.of("12"), false, "Free"}, {"1234.5", "41", List.of(), true, "Free"}};
        for (Object[] c : cases) {
            VodModel v = new VodModel();
            v.mID = "101"; v.mName = "Item"; v.mYear = "2020"; v.mDescription = ""; v.mImage = "/images/movie-101.png"; v.mIsMovie = "movie";
            v.mPrice = (String) c[0];
            v.mSubCategory = (String) c[1];
            Globals.g_currentVod = v;
            Globals.g_freeVods.clear();
            Globals.g_freeVods.addAll((List<String>) c[2]);
            Globals.g_allFreeVods = (Boolean) c[3];
            // A new activity and fragment for each case, so each is built against this case's
            // globals.
            FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VodInfoFragment()).commitNow();
            assertEquals("Play\n" + c[4], ((TextView) a.findViewById(R.id.vodInfoPlayText)).getText().toString());
            // Cleared so getLatestAlertDialog returns null unless this click opened a dialog.
            ShadowAlertDialog.reset();
            a.findViewById(R.id.layoutVodInfoPlay).performClick();
            Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("   price " + c[0] + " sub " + c[1] + " free " + c[2] + "/" + c[3] + " -> " + c[4]
                    + (ask != null ? ", asks: " + shadowOf(ask).getMessage() : ", plays"));
            // Free must mean an activity started and no dialog. Priced must mean the opposite,
            // with the dialog quoting the price.
            assertEquals(c[4].equals("Free"), play != null && ask == null);
            assertEquals(c[4].equals("Free") ? null : "Buy this title for " + c[4], ask == null ? null : shadowOf(ask).getMessage().toString());
        }
        // The free-VOD globals are static, so they are cleared for the tests that follow.
        Globals.g_freeVods.clear();
        Globals.g_allFreeVods = false;
    }
}
