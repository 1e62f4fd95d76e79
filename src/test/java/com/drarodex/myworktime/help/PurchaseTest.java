/*
 * Tests of the purchase screens opened from Help. No billing answer arrives, so the buy button
 * shows no price, a buy shows the product-query error and starts nothing, and a restore leaves
 * every item locked. Owned items are flags in PreferenceManager. The list shows them by its
 * indicator images, compared by the drawable resource they were loaded from. Rows are reached by
 * clicking the parent of their indicator.
 */
package com.drarodex.myworktime.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The purchase screens opened from Help. No billing service answers here, so the items stay
 * locked; a flag set by the test itself shows as unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Indicator ids in screen order. assertIndicators expects its drawables in this same order.
     */
    private static final int[] ROWS = {R.id.inappTimeTrackingIv, R.id.inappExportIv, R.id.inappCloudIv};

    @Test
    public void itemsStayLockedAndBuyOrRestoreUnlocksNothing() throws Exception {
        PurchaseActivity purchase = openPurchase(AppLauncher.start());
        assertIndicators(purchase, R.drawable.table_indicator, R.drawable.table_indicator, R.drawable.table_indicator);

        // Titles in ROWS order: the time-tracking row shows HEADER2 and the export row shows
        // HEADER.
        int[] titles = {R.string.PRODUCT_INAPP_HEADER2, R.string.PRODUCT_INAPP_HEADER, R.string.PRODUCT_INAPP_3};
        for (int i = 0; i < ROWS.length; i++) {
            PurchaseItem item = openItem(purchase, ROWS[i]);
            assertEquals(item.getString(titles[i]), text(item, R.id.itemTitle));
            Button buy = item.findViewById(R.id.purchaseItemBtn);
            // "Buy -" is the label without a price. A click then shows the query error toast and
            // starts no activity.
            assertEquals("Buy -", buy.getText().toString());
            buy.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(item.getString(R.string.error_product_query), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(item).getNextStartedActivity());
        }

        ArrayList<View> restore = new ArrayList<>();
        purchase.getWindow().getDecorView().findViewsWithText(restore,
                purchase.getString(R.string.lt_scr_restore), View.FIND_VIEWS_WITH_TEXT);
        // The dialog shown before is kept, so a new wait dialog can be told apart. After the
        // looper idles, that dialog must already be closed.
        Dialog before = ShadowDialog.getLatestDialog();
        restore.get(0).performClick();
        ShadowLooper.idleMainLooper();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotSame("a wait dialog showed", before, wait);
        assertFalse("the wait dialog closed", wait.isShowing());

        PreferenceManager manager = PreferenceManager.getInstance(purchase);
        // The restore set no purchase flag, and the indicators still show locked.
        assertFalse(manager.isPurchasedItem1_TIMESHEET() || manager.isPurchasedItem2_EXPORT()
                || manager.isPurchasedItem3_CLOUD());
        assertIndicators(purchase, R.drawable.table_indicator, R.drawable.table_indicator, R.drawable.table_indicator);
    }

    @Test
    public void ownedItemsShowAsUnlockedAndDoNotOpen() throws Exception {
        MainActivity main = AppLauncher.start();
        PreferenceManager manager = PreferenceManager.getInstance(main);
        // The flags are set before the purchase screen opens, because its indicators must reflect
        // them.
        manager.setPurchaseItem1_TIMESHEET(true);
        manager.setPurchaseItem3_CLOUD(true);
        PurchaseActivity purchase = openPurchase(main);
        assertIndicators(purchase, R.drawable.checked, R.drawable.table_indicator, R.drawable.checked);

        ((View) purchase.findViewById(R.id.inappTimeTrackingIv).getParent()).performClick();
        ((View) purchase.findViewById(R.id.inappCloudIv).getParent()).performClick();
        // Owned rows start nothing when clicked. The unowned export row opens its item screen with
        // the export SKU as the item id.
        assertNull(shadowOf(purchase).getNextStartedActivity());
        assertEquals(PurchaseActivity.SKU_P2_EXPORT,
                openItem(purchase, R.id.inappExportIv).getIntent().getStringExtra(PurchaseItem.KEY_ITEM_ID));
    }

    private static PurchaseActivity openPurchase(MainActivity main) {
        AppLauncher.drawer(main, R.id.action_help);
        main.findViewById(R.id.tv_purchase).performClick();
        return AppLauncher.follow(main, PurchaseActivity.class);
    }

    /** Taps the row holding the given indicator and shows the item screen it opens. */
    private static PurchaseItem openItem(PurchaseActivity purchase, int indicator) {
        ((View) purchase.findViewById(indicator).getParent()).performClick();
        // The row is the parent of the given indicator; the item screen it starts is returned.
        return AppLauncher.follow(purchase, PurchaseItem.class);
    }

    private static void assertIndicators(PurchaseActivity purchase, int... drawables) {
        for (int i = 0; i < ROWS.length; i++) {
            ImageView indicator = purchase.findViewById(ROWS[i]);
            // getCreatedFromResId gives the resource the drawable came from. The message names the
            // row index.
            assertEquals("row " + i, drawables[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
    }

    private static String text(PurchaseItem item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
