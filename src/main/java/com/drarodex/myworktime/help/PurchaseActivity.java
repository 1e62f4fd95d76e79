/*
 * Lists three in-app products with a check mark for each one that the PreferenceManager flags mark
 * as owned, and restores those flags from the Google Play purchase history. onCreate builds a
 * billing client and connects. Once setup reports OK, it queries details for the three SKUs, and
 * only if some come back does it request purchase history. The history callback sets the flag for
 * each matching SKU, then on the UI thread redraws the icons, hides the spinner and toasts what
 * was restored. The Restore button reruns the same chain behind a blocking spinner, and every
 * failing step ends in hideProgressInUIThread. Tapping an unowned product opens PurchaseItem with
 * its SKU.
 */
package com.drarodex.myworktime.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AbsActivity implements PurchaseHistoryResponseListener, PurchasesUpdatedListener {

  /**
   * Product ids sent to Play and matched against purchase history; PurchaseItem compares its own
   * SKU against these same constants, so changing one affects both screens.
   */
  public static final String SKU_P1_TIMESHEET = 
      "com.drarodex.myworktime.1";
  public static final String SKU_P2_EXPORT = 
      "com.drarodex.myworktime.2";
  public static final String SKU_P3_CLOUD=
      "com.drarodex.myworktime.3";


  private static final String TAG = "purchaseAct";

  private ProgressDialog progressDialog;
  private Activity mActivity;


  /**
   * Filled once in onCreate with the three SKUs and passed as the whole details query.
   */
  private ArrayList<String> productIdsList = new ArrayList<>(3);

  /**
   * Built in onCreate with this activity as purchase listener; every query goes through it, so it
   * must exist before makeInAppConnection or a restore runs.
   */
  private BillingClient billingClient = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.purchase);
    // Locks portrait when the portrait_only resource is true; otherwise it locks the orientation
    // current at creation, so landscape stays landscape and anything else becomes portrait.
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      if (isPortrait) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    mActivity = this;

    productIdsList.add(SKU_P1_TIMESHEET);
    productIdsList.add(SKU_P2_EXPORT);
    productIdsList.add(SKU_P3_CLOUD);

    // The connection starts at once, so the restore chain runs automatically each time this screen
    // is created, without a spinner.
    billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
    makeInAppConnection();

  }

  /**
   * Toasts through the application context from MyOvertimeApplication.get() rather than this
   * activity.
   */
  void alert(String message) {
    Toast.makeText(MyOvertimeApplication.get(), message, Toast.LENGTH_LONG).show();
  }




  /**
   * Shows the spinner first and then reuses the startup query chain; whichever callback ends the
   * chain dismisses it.
   */
  public void onRestoreBtnClicked(View view) {
    setWaitScreen(true);
    queryInventoryAsync();

  }

  private void setWaitScreen(boolean set) {
    if (set){
      showProgressDialog();
    } else {
      dismissProgressDialog();
    }
  }

  private void showProgressDialog() {
    // Not cancelable, so the spinner stays until a billing callback dismisses it.
    progressDialog = new ProgressDialog(mActivity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  private void dismissProgressDialog() {
    // The null check matters because the automatic chain from onCreate also ends by hiding the
    // spinner, though none was shown.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  private void startChildActivity(Intent intent, String item) {
    startActivity(intent);
  }

  public void onUnlimitedTimeItemClicked(View view) {
    // An owned product opens nothing; the check uses the stored flag, not a fresh Play query.
    if (PreferenceManager.getInstance(this).isPurchasedItem1_TIMESHEET()) {
      return;
    }
    Intent intent = new Intent(this, PurchaseItem.class);
    intent.putExtra(PurchaseItem.KEY_ITEM_ID, PurchaseActivity.SKU_P1_TIMESHEET);
    startChildActivity(intent, "PurchaseItem");
  }

  public void onEmailDataItemClicked(View view) {
    if (PreferenceManager.getInstance(this).isPurchasedItem2_EXPORT()) {
      return;
    }
    Intent intent = new Intent(this, PurchaseItem.class);
    intent.putExtra(PurchaseItem.KEY_ITEM_ID, PurchaseActivity.SKU_P2_EXPORT);
    startChildActivity(intent, "PurchaseItem");
  }

  public void onCloudItemClicked(View view) {
    if (PreferenceManager.getInstance(this).isPurchasedItem3_CLOUD()) {
      return;
    }
    Intent intent = new Intent(this, PurchaseItem.class);
    intent.putExtra(PurchaseItem.KEY_ITEM_ID, PurchaseActivity.SKU_P3_CLOUD);
    startChildActivity(intent, "PurchaseItem");
  }


  /**
   * Picks the checked or table_indicator drawable from each ownership flag on the inherited
   * manager; running from onResume makes flags saved on the PurchaseItem screen show up on return.
   */
  private void init() {
    ImageView timeTrackingIv = (ImageView) findViewById(R.id.inappTimeTrackingIv);
    ImageView exportIv = (ImageView) findViewById(R.id.inappExportIv);
    ImageView cloudIv = (ImageView) findViewById(R.id.inappCloudIv);

    if (manager.isPurchasedItem1_TIMESHEET()) {
      timeTrackingIv.setImageResource(R.drawable.checked);
    } else {
      timeTrackingIv.setImageResource(R.drawable.table_indicator);
    }


    if (manager.isPurchasedItem2_EXPORT()) {
      exportIv.setImageResource(R.drawable.checked);
    } else {
      exportIv.setImageResource(R.drawable.table_indicator);
    }

    if (manager.isPurchasedItem3_CLOUD()) {
      cloudIv.setImageResource(R.drawable.checked);
    } else {
      cloudIv.setImageResource(R.drawable.table_indicator);
    }
  }

  @Override protected void onResume() {
    // Assigned before super.onResume(), so it is already set when AbsActivity's onResume runs.
    view = findViewById(R.id.rootlinear);
    super.onResume();
    init();
  }

  public void onBackBtnClicked(View view) {
    onBackPressed();
  }


  // The following functions is when initialized
  //connect to Google play, and query inventory

  private void makeInAppConnection() {
    // Connection is asynchronous; querying starts only from the setup callback on an OK result, so
    // a failed setup leaves the screen without any query or message.
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          // The billing client is ready. You can query purchases here.
          queryInventoryAsync();

        }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  private void queryInventoryAsync() {

    // The returned details are not kept; a non-empty answer only serves as the go-ahead for the
    // history lookup, while an error or empty answer just hides the spinner.
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(params.build(),
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK){
              if (skuDetailsList!=null && skuDetailsList.size()>0){
                loadProducts();
              }else{
                hideProgressInUIThread();
              }

            }else{
              hideProgressInUIThread();
            }
          }
        });

  }

  private void loadProducts() {

    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,this);
  }



  @Override
  public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
    // Only records with a SKU and a non-empty token count; each matching SKU sets its flag and
    // appends a newline plus the product name. Example: records for SKU 1 and SKU 3 give
    // "\n"+PRODUCT_INAPP_1+"\n"+PRODUCT_INAPP_3 after restore_success, and a SKU in two records is
    // listed twice. Records with no match give " 0 " plus restore_success; an empty or failed
    // history shows no toast at all.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK){
      if (list != null && list.size() > 0) {
        String finalProducts = "";
        for (PurchaseHistoryRecord pur: list) {
          if (pur.getSkus().size() > 0 && !TextUtils.isEmpty(pur.getPurchaseToken())){

            for (String purchasedSku: pur.getSkus()) {
              if (purchasedSku.equals(SKU_P1_TIMESHEET)) {
                manager.setPurchaseItem1_TIMESHEET(true);
                finalProducts += "\n" + getString(R.string.PRODUCT_INAPP_1);

              } else if (purchasedSku.equals(SKU_P2_EXPORT)) {
                manager.setPurchaseItem2_EXPORT(true);
                finalProducts += "\n" + getString(R.string.PRODUCT_INAPP_2);

              } else if (purchasedSku.equals(SKU_P3_CLOUD)) {
                manager.setPurchaseItem3_CLOUD(true);
                finalProducts += "\n" + getString(R.string.PRODUCT_INAPP_3);

              }
            }


          }
        }
        // Copied into a final local for the Runnable; init, setWaitScreen and the toast all touch
        // views, hence runOnUiThread.
        String final_products = finalProducts;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            init();
            setWaitScreen(false);
            if (final_products.length() > 0) {
              alert(getString(R.string.restore_success) + final_products);
            } else {
              alert(" 0 " + getString(R.string.restore_success));
            }
          }
        });
      }else{
        hideProgressInUIThread();
      }

    }else{
      hideProgressInUIThread();
    }


  }

  /**
   * Shared exit for every failure branch, posted to the UI thread because it is called from
   * billing callbacks.
   */
  private void hideProgressInUIThread(){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setWaitScreen(false);
      }
    });
  }

  /**
   * This screen never launches a billing flow, so no purchase update is handled here.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
  }
}
