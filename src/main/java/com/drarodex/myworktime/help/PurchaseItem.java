/*
 * Detail and buy screen for the one product whose SKU arrives in the KEY_ITEM_ID extra. onCreate
 * stores that SKU in a static field, fills in the image and texts for it, builds a billing client
 * and connects. When setup reports OK, it queries that SKU's details, keeps them for buying and
 * writes the price onto the button, then checks purchase history to set the ownership flag if the
 * product was already bought. The buy button launches the Play billing flow, whose result arrives
 * in onPurchasesUpdated: new purchases are acknowledged first and only then recorded by
 * savePurchase in PreferenceManager, with a toast for each outcome.
 */
package com.drarodex.myworktime.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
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

public class PurchaseItem extends AbsActivity implements PurchaseHistoryResponseListener, PurchasesUpdatedListener {

  /**
   * Intent extra key under which PurchaseActivity passes one of its SKU constants.
   */
  public static final String KEY_ITEM_ID = "purchase_item_id";

  /**
   * Static, so every instance shares one value, read back as PurchaseItem.SKU in the history
   * callback; each onCreate overwrites it.
   */
  private static String SKU;



  private ProgressDialog progressDialog;

  /**
   * Stays null until the details query answers; onBuyNowBtnClicked refuses to buy while it is
   * null.
   */
  private SkuDetails skuDetails = null;

  private Activity mActivity;

  private BillingClient billingClient = null;

  /**
   * Holds only this screen's SKU, added in onCreate, and serves as the whole details query.
   */
  private ArrayList<String> productIdsList = new ArrayList<>(1);

  private void showProgressDialog() {
    progressDialog = new ProgressDialog(mActivity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    progressDialog.show();
  }

  private void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.purchase_item);
    // Same locking as PurchaseActivity: portrait when portrait_only is true, else the orientation
    // current at creation.
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      boolean isPortrait =
          getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      if (isPortrait) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    // SKU must be read before the list is filled and before init, since both use it.
    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      SKU = bundle.getString(PurchaseItem.KEY_ITEM_ID);
    }else{
      finish();
    }
    mActivity = this;

    productIdsList.add(SKU);

    // This activity is the purchase listener, so every billing flow result lands in
    // onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

    init();

    //connect to Google play, and query inventory

    makeInAppConnection();

  }

  private void setWaitScreen(boolean set) {
    if (set){
      showProgressDialog();
    } else {
      dismissProgressDialog();
    }
  }

  void alert(String message) {
    Toast.makeText(MyOvertimeApplication.get(), message, Toast.LENGTH_LONG).show();
  }

  /**
   * Starts buying only once both the client and this product's details exist, otherwise shows
   * error_product_query. The auto-query flag is set right after launching the flow, whatever its
   * outcome.
   */
  public void onBuyNowBtnClicked(View view) {
    if (billingClient != null && skuDetails != null) {

      onPurchaseClicked(skuDetails);
      manager.setShouldAutoQuery(true);

    } else {
      showToast(getString(R.string.error_product_query));
    }
  }

  /**
   * Picks image, title and narrative by comparing SKU with PurchaseActivity's constants; an
   * unknown SKU leaves the layout's defaults. The button reads the buy title plus "-" until
   * updateListCoin puts the price in place of the dash.
   */
  private void init() {

    ImageView imageView = (ImageView) findViewById(R.id.purchaseItemImage);
    TextView tv1 = (TextView) findViewById(R.id.itemTitle);
    TextView tv2 = (TextView) findViewById(R.id.itemDetails);

    if (SKU.equals(PurchaseActivity.SKU_P1_TIMESHEET)) {
      imageView.setImageResource(R.drawable.ic_calendar);
      tv1.setText(R.string.PRODUCT_INAPP_HEADER2);
      tv2.setText(R.string.PRODUCT_INAPP_NARRATIVE_DETAILS_1);
    } else if (SKU.equals(PurchaseActivity.SKU_P2_EXPORT)) {
      imageView.setImageResource(R.drawable.ic_pdf);
      tv1.setText(R.string.PRODUCT_INAPP_HEADER);
      tv2.setText(R.string.PRODUCT_INAPP_NARRATIVE_DETAILS_2);
    } else if (SKU.equals(PurchaseActivity.SKU_P3_CLOUD)){
      imageView.setImageResource(R.drawable.inapp_item_3);
      tv1.setText(R.string.PRODUCT_INAPP_3);
      tv2.setText(R.string.PRODUCT_INAPP_NARRATIVE_DETAILS_3);
    }
    Button btn = (Button) findViewById(R.id.purchaseItemBtn);
    btn.setText(getString(R.string.PRODUCT_INAPP_BUY_BUTTON_TITLE) + "-");

  }

  @Override protected void onResume() {
    view = findViewById(R.id.rootlinear);
    super.onResume();
  }

  public void onBackBtnClicked(View view) {
    onBackPressed();
  }


  /**
   * The launch result is not checked here; the outcome comes back through onPurchasesUpdated.
   */
  private void onPurchaseClicked(SkuDetails skuDetails){
    BillingFlowParams flowParams =  BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
    billingClient.launchBillingFlow((Activity) this,flowParams) ;
  }



  private void makeInAppConnection() {
    // Querying starts only from this callback on an OK setup, so without a connection the button
    // keeps its placeholder and buying shows error_product_query.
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

    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(params.build(),
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            // Each returned detail goes to updateListCoin on the UI thread because it edits the
            // button; with one SKU queried that is normally one entry, and if several came back
            // the last one posted wins. A non-empty answer then triggers the history check; errors
            // and empty answers end without a message.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      updateListCoin(skuDetails);
                    }
                  });
                }
                // Show Purchases
                if (skuDetailsList.size()>0){
                  loadProducts();
                }


              }

            }

          }
        });

  }

  /**
   * Remembers the details for onPurchaseClicked and shows the formatted price from getPrice after
   * the buy title.
   */
  private void updateListCoin(SkuDetails skuDetails) {
    this.skuDetails = skuDetails;
    String price = skuDetails.getPrice();

    Button btn = (Button) findViewById(R.id.purchaseItemBtn);
    btn.setText(getString(R.string.PRODUCT_INAPP_BUY_BUTTON_TITLE) + price);
  }

  private void loadProducts() {
    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,this);
  }



  @Override
  public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
    // Only records with a SKU and a non-empty token count, and within them only this screen's SKU;
    // its flag is set and restore_success prepared, while a screen SKU that matches none of the
    // three constants yields error_purchase_failed. With no match msg stays empty, so the spinner
    // is hidden without a toast; a failed query or null list skips even that.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      if (list != null) {
        String msg="";
        for (PurchaseHistoryRecord pur: list) {
          if (pur.getSkus().size() > 0 && !TextUtils.isEmpty(pur.getPurchaseToken())){

            for (String purchasedSku: pur.getSkus()) {

              if (purchasedSku.equals(PurchaseItem.SKU)) {
                switch (purchasedSku) {
                  case PurchaseActivity.SKU_P1_TIMESHEET:
                    PreferenceManager.getInstance(this).setPurchaseItem1_TIMESHEET(true);
                    msg = getString(R.string.restore_success);
                    break;
                  case PurchaseActivity.SKU_P2_EXPORT:
                    PreferenceManager.getInstance(this).setPurchaseItem2_EXPORT(true);
                    msg = getString(R.string.restore_success);
                    break;
                  case PurchaseActivity.SKU_P3_CLOUD:
                    PreferenceManager.getInstance(this).setPurchaseItem3_CLOUD(true);
                    msg = getString(R.string.restore_success);
                    break;
                  default:
                    msg = getString(R.string.error_purchase_failed);
                    break;
                }
              }
            }


          }
        }

        final String finalMessage = msg;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setWaitScreen(false);
            if (!finalMessage.isEmpty()) {
              alert(finalMessage);
            }
          }
        });




      }
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    // OK with a list handles each purchase. ITEM_ALREADY_OWNED records this screen's SKU as owned
    // straight away, without acknowledging. Cancel and every other code, including OK with a null
    // list, only toast.
    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null){

      for (Purchase purchase : list) {
        handlePurchase(purchase);
      }

    }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){

      ArrayList<String> skus = new ArrayList<String>(1);
      skus.add(SKU);
      savePurchase(skus);

    }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
      showToast("You've cancelled the Google play billing process...");
    }else{
      showToast("Item not found or Google play billing error...");
    }

  }

  private void handlePurchase(Purchase purchase){
    // Purchases in any state but PURCHASED, such as pending ones allowed by
    // enablePendingPurchases, are skipped and nothing is recorded for them here.
    if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
      // Play Billing refunds purchases not acknowledged within three days, so an unacknowledged
      // purchase is only saved once acknowledgement succeeds.
      if(!purchase.isAcknowledged()){
        acknowledgePurchase(purchase.getPurchaseToken(),purchase.getSkus());
      }else{
        savePurchase(purchase.getSkus());
      }

    }
  }

  private void acknowledgePurchase(String purchaseToken, ArrayList<String> skus){

    AcknowledgePurchaseParams params=AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
    // On failure the toast carries the library's debug message and no flag is set.
    billingClient.acknowledgePurchase(params, billingResult -> {
      if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){

        savePurchase(skus);
      }else{
        String debugMessage=billingResult.getDebugMessage();

        runOnUiThread(() -> {
          alert("Payment could not complete! "+debugMessage );
        });

      }


    });
  }



  /**
   * Sets the flag for each known SKU, but the message reflects only the last SKU: for [SKU 1,
   * unknown] flag 1 is set, yet error_purchase_failed is shown. An empty list shows nothing. The
   * toast is posted to the UI thread because this also runs from the acknowledgement callback.
   */
  private void savePurchase(ArrayList<String> skus){
    String msg ="";
    for (String purchasedSku :skus){

      if (purchasedSku.equals(PurchaseActivity.SKU_P1_TIMESHEET)) {
        PreferenceManager.getInstance(this).setPurchaseItem1_TIMESHEET(true);
        msg = getString(R.string.purchase_success);

      } else if (purchasedSku.equals(PurchaseActivity.SKU_P2_EXPORT)) {
        PreferenceManager.getInstance(this).setPurchaseItem2_EXPORT(true);
        msg = getString(R.string.purchase_success);

      } else if (purchasedSku.equals(PurchaseActivity.SKU_P3_CLOUD)) {
        PreferenceManager.getInstance(this).setPurchaseItem3_CLOUD(true);
        msg = getString(R.string.purchase_success);

      } else {
        msg = getString(R.string.error_purchase_failed);

      }
    }
    final String finalMessage = msg;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (!finalMessage.isEmpty()) {
          alert(finalMessage);
        }
      }
    });
  }

  /**
   * Unlike alert, uses this activity as the toast context.
   */
  private void showToast(String message){
    Toast.makeText(this,message,Toast.LENGTH_LONG).show();
  }


}
