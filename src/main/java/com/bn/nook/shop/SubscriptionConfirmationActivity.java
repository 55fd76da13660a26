/*
 * Shows a dialog-style confirmation for starting a subscription trial of the product passed in the
 * intent. onCreate builds the explanation text from the monthly price plus an optional percent
 * ("P") or amount ("D") discount. A ViewFlipper switches between the main page (child 0) and the
 * terms page (child 1). The start button launches a purchase when online and then closes the
 * dialog; cancel and an outside tap close it too.
 */
package com.bn.nook.shop;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;

import java.text.NumberFormat;

public class SubscriptionConfirmationActivity extends Activity implements
View.OnClickListener
{

  private Product mProduct;
  /**
   * Purchasable EAN handed to the purchase launch.
   */
  private String mEan;
  private String mTitle;
  private float mPrice;
  private ViewFlipper mFlipper;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.subscription_confirm_dialog);
    // Lets the window hear of touches outside it; onTouchEvent decides whether to dismiss.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

    // Get the product
    mProduct = (ParcelableProduct) getIntent().getExtras().getParcelable("product_details_product");
    
    // The extras must hold the product under "product_details_product"; the values are copied out
    // once here.
    mEan = mProduct.getPurchaseableEan();
    mTitle = mProduct.getTitle();
    mPrice = mProduct.getSubscriptionPrice();
    
    mFlipper = (ViewFlipper) findViewById(R.id.flipper);
    // Always opens on the main page, not the terms page.
    mFlipper.setDisplayedChild(0);

    // Display the subscription explanation text
    String subAuthDiscType  = mProduct.getSubAuthDiscType();
    // "P" treats the value as a percentage off the price; "D" treats it as the discounted monthly
    // amount itself.
    float subAuthDiscountValue = mProduct.getSubAuthDiscount();
    
    StringBuilder builder = new StringBuilder();
    builder.append(getString(R.string.subscription_explanation, mTitle, getPriceString(mPrice)));

    // If there is a sub auth discount, display it as well:
    if (!TextUtils.isEmpty(subAuthDiscType)) {
      // A blank line separates the discount sentence from the base explanation.
      builder.append("\n\n");
      if (subAuthDiscType.equalsIgnoreCase("P")) {
        // Exact 100 means free; a "P" value of 0 or less, or above 100, adds nothing after the
        // blank line.
        if (subAuthDiscountValue == 100.0f) {
          // Free!
          builder.append(getString(R.string.subscription_explanation_free));
        }
        else if (subAuthDiscountValue > 0.0f & subAuthDiscountValue < 100.0f) {
          // Example: price 9.99 and 20 percent gives (80 * 9.99) / 100 = 7.992, shown as $7.99 per
          // month in a US locale.
          float discountedPrice = ((100.0f-subAuthDiscountValue)*mPrice)/100.0f;
          String discount = getString(R.string.subscription_explanation_discount,
            getPriceString(discountedPrice));
          builder.append(discount);
        }
      }
      else if (subAuthDiscType.equalsIgnoreCase("D")) {
        // For "D" the stored value is shown directly as the price; nothing is subtracted from
        // mPrice.
        String discount = getString(R.string.subscription_explanation_discount,
          getPriceString(subAuthDiscountValue));
        builder.append(discount);
      }
    }
    ((TextView)findViewById(R.id.subscription_explanation)).setText(builder);
    
    // Add click listeners to buttons
    findViewById(R.id.btn_start_my_free_trial).setOnClickListener(this);
    findViewById(R.id.btn_cancel).setOnClickListener(this);
    findViewById(R.id.free_trial_close).setOnClickListener(this);
    findViewById(R.id.free_trial_terms_link).setOnClickListener(this);
  }

  private String getPriceString(float price)
  {
    // Format as currency and append "per month"
    NumberFormat formatter = NumberFormat.getCurrencyInstance();
    
    // Uses the default locale's currency format; 4.99 in a US locale gives "$4.99 per month".
    String priceString = formatter.format(price) + " per month";
    return priceString;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId()) {
      // With no break, this case falls through to btn_cancel, so the dialog finishes whether or
      // not the purchase launched.
      case R.id.btn_start_my_free_trial: {
        // The purchase starts only when the connectivity check passes.
        if (SystemUtils.isConnectedHandleReconnect(this)) {
          LaunchUtils.launchPurchaseActivity(this, mEan);
        }
      }
      case R.id.btn_cancel: {
        finish();
        break;
      }
      case R.id.free_trial_terms_link: {
        // Shows the terms page; free_trial_close returns to the main page.
        mFlipper.setDisplayedChild(1);
        break;
      }
      case R.id.free_trial_close: {
        mFlipper.setDisplayedChild(0);
        break;
      }
      default: {
        // Do nothing
      }
    }
  }
  
  @Override 
  public boolean onTouchEvent(MotionEvent event) { 
      // Tapping outside of the dialog will dismiss it
      boolean handled = false;
      // Only ACTION_DOWN outside the content dismisses; returning false otherwise leaves the event
      // unhandled.
      if ((event.getAction() == MotionEvent.ACTION_DOWN) && isOutOfBounds(event)) {
          finish();
          handled = true;
      }
      
      return handled;
  } 
  
  private boolean isOutOfBounds(MotionEvent event)
  {
   boolean outside = false;

   // Without the content view, nothing counts as outside, so taps never dismiss.
   View content = findViewById(R.id.confirmation_top_screen);
   if (content != null) {
     int x = (int) event.getX();
     int y = (int) event.getY();
     Rect r = new Rect();
     content.getHitRect(r);
     // Edges count as inside; e.g. with a rect (10, 20)-(300, 400), a touch at (5, 100) has x <
     // left, so it is outside.
     outside = ((y < r.top) || (y > r.bottom) || (x < r.left) || (x > r.right));
   }

   return outside;
  }
}
