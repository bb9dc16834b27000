/*
 * Shows a fullscreen subscription offer as a dialog fragment: a looping video, up to four info
 * rows, a buy or manage button, an optional cancel button, a restore link and a terms panel that
 * is inflated on first use. onCreateView returns a stub root at once and fills it later, when the
 * asynchronous inflation of the real layout finishes. Until then the view fields stay null, which
 * is why the update methods check them. onStateChanged calls the update methods again to switch
 * the texts and visibilities between the pro and non-pro cases. All user actions are passed to the
 * host activity, which onAttach requires to implement ProDialogCallback.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * infos, price, showCancel, detailsShowing and onboarding go into the Bundle in
 * onSaveInstanceState and come back in onCreate. This matters because a recreated fragment only
 * gets the no-argument constructor.
 */
public class ProDialogFragment extends BaseTattooFragment {
   protected static final String KEY_PRICE = "subscriptionPrice";
   protected static final String KEY_DETAILS_SHOWING = "proDialogDetailsShowing";
   protected static final String KEY_INFOS = "proDialogInfos";
   protected static final String KEY_CANCEL_SHOWING = "proDialogSCancelhowing";
   /**
    * Throttle interval, in milliseconds, given to ViewUtils for both actions of the buy button.
    */
   protected static final int CLICK_DELAY_MS = 1500;
   protected ViewGroup mainLayout;
   protected ViewStub tosStub;
   protected ViewGroup tosLayout;
   protected TextView restoreButton;
   protected VideoView videoView;
   protected TextFitTextView buyButton;
   protected TextFitButton cancelButton;
   protected TextFitTextView detailsText;
   protected View buySeparator;
   protected ProDialogCallback callback;
   protected boolean showCancel;
   protected boolean detailsShowing;
   protected TextFitHelper textFitter;
   protected String[] infos;
   protected String price;
   protected boolean trialMode;
   protected boolean onboarding;
   protected Dialog dialog;

   public ProDialogFragment() {
   }

   /**
    * Only used when the dialog is first created. A recreated instance gets these values back from
    * the saved Bundle instead.
    */
   public ProDialogFragment(ProDialogFragment.DialogInfo infos, boolean showCancel) {
      this.infos = infos.infos;
      this.showCancel = showCancel;
      this.price = infos.price;
   }

   /**
    * Puts the price into the non-pro details string. updateDetails passes an empty string when no
    * price is known.
    */
   protected String formatDetails(String price) {
      return this.getAppContext().getResources().getString(AppResources.StringRes.pro_window_details_new, new Object[]{price});
   }

   public int getLayoutId() {
      return AppResources.LayoutRes.menu_pro;
   }

   /**
    * Views hidden while the terms panel is shown and made visible again when it is hidden. A
    * subclass can return more views, and null entries are skipped.
    */
   protected View[] getToggleViews() {
      return new View[]{this.mainLayout};
   }

   protected int getBuyButtonTextId() {
      // A user who already used the free trial sees the pay label; everyone else sees the try-now
      // label.
      return UsageManager.isSubscriptionFreeTrialUsed(this.getAppContext())? AppResources.StringRes.pro_window_buy_pay:AppResources.StringRes.pro_window_try_now;
   }

   /**
    * Joins five terms paragraphs with a blank line between each. The trial day count goes into
    * paragraphs two and four, and the price into paragraph three. A null price becomes an empty
    * string so the format never prints "null".
    */
   protected String getTosText() {
      String trialDays = String.valueOf(this.getTattooApp().getTrialDays());
      String price = this.price;
      if(price == null) {
         price = "";
      }

      StringBuilder tosBuilder = new StringBuilder();
      tosBuilder.append(this.getAppContext().getString(AppResources.StringRes.pro_window_tos_info1));
      tosBuilder.append("\n\n");
      tosBuilder.append(this.getAppContext().getString(AppResources.StringRes.pro_window_tos_info2, new Object[]{trialDays}));
      tosBuilder.append("\n\n");
      tosBuilder.append(this.getAppContext().getString(AppResources.StringRes.pro_window_tos_info3, new Object[]{price}));
      tosBuilder.append("\n\n");
      tosBuilder.append(this.getAppContext().getString(AppResources.StringRes.pro_window_tos_info4, new Object[]{trialDays}));
      tosBuilder.append("\n\n");
      tosBuilder.append(this.getAppContext().getString(AppResources.StringRes.pro_window_tos_info5));
      return tosBuilder.toString();
   }

   protected String getVideoPath() {
      return "android.resource://" + this.getAppContext().getApplicationInfo().packageName + "/raw/menu_pro_video";
   }

   /**
    * Hides both the container and the separator when the text is null or empty; otherwise shows
    * them and sets the text. Each shown row's view is added to the shared TextFitHelper. Views
    * missing from the layout are skipped, so a layout may leave out any part of a row.
    */
   protected void bindInfoRow(View parent, int containerId, int separatorId, int textId, String text, TextFitHelper textFitter) {
      ViewGroup parentContainer = (ViewGroup)parent.findViewById(containerId);
      View separator = parent.findViewById(separatorId);
      if(TextUtils.isEmpty(text)) {
         if(parentContainer != null) {
            parentContainer.setVisibility(8);
         }

         if(separator != null) {
            separator.setVisibility(8);
         }
      } else {
         if(parentContainer != null) {
            parentContainer.setVisibility(0);
         }

         if(separator != null) {
            separator.setVisibility(0);
         }

         TextFitTextView textView = (TextFitTextView)parent.findViewById(textId);
         if(textView != null) {
            textView.setText(text);
            textFitter.addView(textView);
         }
      }

   }

   protected void bindAllInfos(View root) {
      this.bindInfoRows(root, this.infos);
   }

   /**
    * Maps array index i to info row i, binding rows 3 down to 0. Indexes past the end give null,
    * so those rows are hidden. Example: a two-element array hides rows 3 and 2 and fills rows 1
    * and 0.
    */
   protected void bindInfoRows(View root, String[] values) {
      String value3 = values.length > 3?values[3]:null;
      this.bindInfoRow(root, AppResources.IdRes.menu_pro_info3_container, AppResources.IdRes.menu_pro_info3_separator, AppResources.IdRes.menu_pro_info3, value3, this.textFitter);
      String value2 = values.length > 2?values[2]:null;
      this.bindInfoRow(root, AppResources.IdRes.menu_pro_info2_container, AppResources.IdRes.menu_pro_info2_separator, AppResources.IdRes.menu_pro_info2, value2, this.textFitter);
      String value1 = values.length > 1?values[1]:null;
      this.bindInfoRow(root, AppResources.IdRes.menu_pro_info1_container, AppResources.IdRes.menu_pro_info1_separator, AppResources.IdRes.menu_pro_info1, value1, this.textFitter);
      String value0 = values.length > 0?values[0]:null;
      this.bindInfoRow(root, AppResources.IdRes.menu_pro_info0_container, AppResources.IdRes.menu_pro_info0_separator, AppResources.IdRes.menu_pro_info0, value0, this.textFitter);
   }

   /**
    * Called once, from showTos, when tosLayout is still null. A ViewStub can only be inflated one
    * time.
    */
   protected void inflateTos() {
      this.tosLayout = (ViewGroup)this.tosStub.inflate();
      this.tosLayout.findViewById(AppResources.IdRes.menu_pro_tos_back).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            ProDialogFragment.this.hideTos();
         }
      });
      TextView tos = (TextView)this.tosLayout.findViewById(AppResources.IdRes.menu_pro_tos_text);
      // The text size scales with screen height: at 1920 px tall it is 1920 × 0.022 = 42.24 px. In
      // landscape the height is smaller, so the size is multiplied by 1.6; at 1080 px tall that
      // gives 23.76 × 1.6 = 38.016 px.
      float tosMaxTextSizePx = (float)this.getAppContext().getResources().getDisplayMetrics().heightPixels * 0.022F;
      if(!this.isPortrait()) {
         tosMaxTextSizePx *= 1.6F;
      }

      // Unit 0 means pixels, because the size above is already in pixels.
      tos.setTextSize(0, tosMaxTextSizePx);
      tos.setText(this.getTosText());
      TextView manage = (TextView)this.tosLayout.findViewById(AppResources.IdRes.menu_pro_tos_manage);
      // The manage link copies the terms text size so both read at the same size.
      manage.setTextSize(0, tos.getTextSize());
      SpannableString ss = new SpannableString(manage.getText());
      ClickableSpan clickSpan = new ClickableSpan() {
         public void onClick(View widget) {
            if(ProDialogFragment.this.callback != null) {
               ProDialogFragment.this.callback.onManageClicked(ProDialogFragment.this);
            }

         }
      };
      // The span covers the whole link text, so a tap anywhere on it reaches the callback.
      // LinkMovementMethod, set below, is needed for a ClickableSpan to get the tap.
      ss.setSpan(clickSpan, 0, manage.getText().length(), 33);
      manage.setText(ss);
      manage.setMovementMethod(LinkMovementMethod.getInstance());
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         // Fails fast if the host activity does not implement the callback interface, so the later
         // null checks on callback only cover the time before attach.
         this.callback = (ProDialogFragment.ProDialogCallback)activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement ProDialogCallback");
      }
   }

   /**
    * Sets the video source each time it is called, so resumeVideo can use it after the video was
    * suspended. Returns false, after logging, if setup throws.
    */
   protected boolean startVideo() {
      try {
         this.videoView.setVideoPath(this.getVideoPath());
         this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog; the video area just stays without playback.
            public boolean onError(MediaPlayer mp, int what, int extra) {
               return true;
            }
         });
         this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
               // Restarts from the start on completion, so the video loops.
               ProDialogFragment.this.videoView.seekTo(0);
               ProDialogFragment.this.videoView.start();
            }
         });
         this.videoView.start();
         return true;
      } catch (Exception e) {
         Logger.debug("ProDialog", "Playing video has failed", e);
         return false;
      }
   }

   public boolean isShowCancel() {
      return this.showCancel;
   }

   public boolean isTosVisible() {
      // False until the terms panel has been inflated; after that it follows the panel's
      // visibility.
      return this.tosLayout != null && this.tosLayout.getVisibility() == 0;
   }

   public boolean isTrialMode() {
      return this.trialMode;
   }

   public boolean isOnboarding() {
      return this.onboarding;
   }

   public void setOnboarding(boolean onboarding) {
      this.onboarding = onboarding;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Style 0 is the normal DialogFragment style, with a fullscreen theme without a title bar.
      this.setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      if(savedInstanceState != null) {
         List arrayInfos = savedInstanceState.getStringArrayList("proDialogInfos");
         if(arrayInfos != null && !arrayInfos.isEmpty()) {
            // Saved infos only replace the field when the list is non-empty.
            this.infos = (String[])arrayInfos.toArray(new String[0]);
         }

         this.showCancel = savedInstanceState.getBoolean("proDialogSCancelhowing");
         this.price = savedInstanceState.getString("subscriptionPrice");
         this.detailsShowing = savedInstanceState.getBoolean("proDialogDetailsShowing");
         this.onboarding = savedInstanceState.getBoolean("proDialogOnboarding");
      }

   }

   protected boolean isPortrait() {
      // Orientation value 1 is portrait.
      return this.getAppContext().getResources().getConfiguration().orientation == 1;
   }

   protected boolean isDialogShowing() {
      // Uses the dialog built in onCreateDialog, so it must not be called before that.
      return this.dialog.isShowing() && !this.isRemoving();
   }

   /**
    * Back first closes an open terms panel; only a second back dismisses the dialog and tells the
    * callback.
    */
   protected void handleBack() {
      if(this.isTosVisible()) {
         this.hideTos();
      } else {
         this.dismiss();
         this.notifyDismissed();
      }

   }

   protected void notifyDismissed() {
      if(this.callback != null) {
         this.callback.onCloseRequested(this);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      // This root is returned at once and stays empty until the async inflation below adds the
      // content.
      final ViewGroup root = (ViewGroup)inflater.inflate(AppResources.LayoutRes.menu_pro_stub, container, false);
      // The content layout is inflated separately and attached to the stub root once ready
      (new AsyncLayoutInflater(inflater.getContext())).inflate(this.getLayoutId(), container, new AsyncLayoutInflater.OnInflateFinishedListener() {
         public Object onInflated(View contentView) {
            root.addView(contentView);
            (ProDialogFragment.this).mainLayout = (ViewGroup)contentView.findViewById(AppResources.IdRes.menu_pro_layout_main);
            (ProDialogFragment.this).tosStub = (ViewStub)contentView.findViewById(AppResources.IdRes.menu_pro_layout_tos_stub);
            contentView.findViewById(AppResources.IdRes.menu_pro_back).setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  ProDialogFragment.this.dismiss();
                  ProDialogFragment.this.notifyDismissed();
               }
            });
            (ProDialogFragment.this).restoreButton = (TextView)contentView.findViewById(AppResources.IdRes.menu_pro_restore);
            (ProDialogFragment.this).restoreButton.setMaxLines(1);
            // The restore label is upper-cased using the default locale's rules.
            TextView restore = (ProDialogFragment.this).restoreButton;
            restore.setText(restore.getText().toString().toUpperCase(Locale.getDefault()));
            (ProDialogFragment.this).restoreButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  if(ProDialogFragment.this.callback != null) {
                     ProDialogFragment.this.callback.onRestoreClicked(ProDialogFragment.this);
                  }

               }
            });
            // Each update method here is called right after its view field is set, so the first
            // render already matches the current pro state.
            ProDialogFragment.this.updateRestoreButton();
            (ProDialogFragment.this).videoView = (VideoView)contentView.findViewById(AppResources.IdRes.menu_pro_video);
            (ProDialogFragment.this).textFitter = new TextFitHelper();
            ProDialogFragment.this.bindAllInfos(contentView);
            (ProDialogFragment.this).buySeparator = contentView.findViewById(AppResources.IdRes.menu_pro_buy_separator);
            (ProDialogFragment.this).buyButton = (TextFitTextView)contentView.findViewById(AppResources.IdRes.menu_pro_buy);
            (ProDialogFragment.this).buyButton.setMaxLines(2);
            Drawable buyDrawable = (ProDialogFragment.this).buyButton.getBackground();
            // Only a bitmap background can be wrapped with 10 dp rounded corners; any other
            // drawable is left as it is.
            if(buyDrawable instanceof BitmapDrawable) {
               Bitmap buyBitmap = ((BitmapDrawable)buyDrawable).getBitmap();
               RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(ProDialogFragment.this.getAppContext().getResources(), buyBitmap);
               roundedDrawable.setCornerRadius(ViewUtils.dpToPx(ProDialogFragment.this.getAppContext(), 10.0F));
               (ProDialogFragment.this).buyButton.setBackground(roundedDrawable);
            }

            ProDialogFragment.this.updateBuyButton();
            (ProDialogFragment.this).cancelButton = (TextFitButton)contentView.findViewById(AppResources.IdRes.menu_pro_cancel);
            (ProDialogFragment.this).cancelButton.setMaxLines(2);
            (ProDialogFragment.this).cancelButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  ProDialogFragment.this.dismiss();
                  ProDialogFragment.this.notifyDismissed();
               }
            });
            ProDialogFragment.this.updateCancelButton();
            (ProDialogFragment.this).detailsText = (TextFitTextView)contentView.findViewById(AppResources.IdRes.menu_pro_details);
            (ProDialogFragment.this).detailsText.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  ProDialogFragment.this.showTos();
               }
            });
            ProDialogFragment.this.updateDetails();
            // Hook for subclasses. It runs after the standard views are bound but before the terms
            // state is applied and the video starts.
            ProDialogFragment.this.onContentInflated(contentView, root, savedInstanceState);
            // A terms panel that was open when state was saved is opened again here. The flag is
            // then cleared, because onSaveInstanceState saves isTosVisible, not this field.
            if((ProDialogFragment.this).detailsShowing) {
               ProDialogFragment.this.showTos();
               (ProDialogFragment.this).detailsShowing = false;
            } else {
               ProDialogFragment.this.hideTos();
            }

            ProDialogFragment.this.setupBaseViews(contentView, savedInstanceState);
            ProDialogFragment.this.resumeVideo();
            // onInflated returns null; onInflateFinished below calls it and ignores that value.
            return null;
         }

         @Override
         public void onInflateFinished(View view, int resid, ViewGroup parent) {
            this.onInflated(view);
         }
      });
      return root;
   }

   public void onContentInflated(View contentView, ViewGroup parent, Bundle savedInstanceState) {
   }

   protected void resumeVideo() {
      // Does nothing until the async inflation has set videoView. Once the content is ready, the
      // video is started from there.
      if(this.videoView != null && !this.videoView.isPlaying()) {
         this.startVideo();
      }

   }

   public void setTrialMode(boolean trialMode) {
      this.trialMode = trialMode;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The dialog sends back presses to handleBack, so a back press closes the terms panel before
      // it closes the dialog.
      this.dialog = new Dialog(this.getContext(), this.getTheme()) {
         public void onBackPressed() {
            ProDialogFragment.this.handleBack();
         }
      };
      // Feature 1 removes the window title.
      this.dialog.requestWindowFeature(1);
      return this.dialog;
   }

   protected void showTos() {
      if(this.tosLayout == null) {
         this.inflateTos();
      }

      this.tosLayout.setVisibility(0);
      View[] toggleViews = this.getToggleViews();

      for(View view:toggleViews) {
         if(view != null) {
            // Toggle views become INVISIBLE rather than GONE, so the layout keeps their space
            // while the terms panel covers them.
            view.setVisibility(4);
         }
      }
   }

   protected void hideTos() {
      if(this.tosLayout != null) {
         // Safe to call before the terms panel was ever inflated; in that case it only shows the
         // toggle views.
         this.tosLayout.setVisibility(4);
      }

      View[] toggleViews = this.getToggleViews();

      for(View view:toggleViews) {
         if(view != null) {
            view.setVisibility(0);
         }
      }
   }

   protected void updateBuyButton() {
      if(this.buyButton != null) {
         // A pro user gets the manage-subscription action; anyone else gets the buy action with
         // the label chosen by getBuyButtonTextId.
         if(AppConsts.isProVersion(this.getAppContext())) {
            this.bindManageAction();
         } else {
            this.bindBuyAction(this.getString(this.getBuyButtonTextId()));
         }
      }

   }

   /**
    * Setting the listener again on each update replaces the earlier one, so after a state change
    * only the current action fires.
    */
   protected void bindBuyAction(String text) {
      this.buyButton.setText(text);
      ViewUtils.setThrottledOnClickListener(this.buyButton, new View.OnClickListener() {
         public void onClick(View v) {
            if(ProDialogFragment.this.callback != null) {
               ProDialogFragment.this.callback.onBuyClicked(ProDialogFragment.this);
            }

         }
      }, CLICK_DELAY_MS);
   }

   protected void bindManageAction() {
      this.buyButton.setText(AppResources.StringRes.pro_window_manage_sub);
      ViewUtils.setThrottledOnClickListener(this.buyButton, new View.OnClickListener() {
         public void onClick(View v) {
            if(ProDialogFragment.this.callback != null) {
               ProDialogFragment.this.callback.onManageClicked(ProDialogFragment.this);
            }

         }
      }, CLICK_DELAY_MS);
   }

   protected void updateCancelButton() {
      if(this.cancelButton != null && this.buySeparator != null) {
         // The cancel button and its separator are shown together, and only when cancel was
         // requested and the user is not pro; otherwise both are GONE. Both views must exist.
         int visibility = this.showCancel && !AppConsts.isProVersion(this.getAppContext())?0:8;
         this.buySeparator.setVisibility(visibility);
         this.cancelButton.setVisibility(visibility);
      }

   }

   protected void updateDetails() {
      if(this.detailsText != null) {
         // Both texts are parsed as HTML, so the string resources may contain markup.
         if(AppConsts.isProVersion(this.getAppContext())) {
            this.detailsText.setText(Html.fromHtml(this.getAppContext().getResources().getString(AppResources.StringRes.pro_window_sub_active)));
         } else {
            String priceValue = !TextUtils.isEmpty(this.price)?this.price:"";
            this.detailsText.setText(Html.fromHtml(this.formatDetails(priceValue)));
         }
      }

   }

   protected void updateRestoreButton() {
      if(this.restoreButton != null) {
         // INVISIBLE rather than GONE keeps the restore button's space, so the layout does not
         // shift when pro state changes.
         this.restoreButton.setVisibility(AppConsts.isProVersion(this.getAppContext())? View.INVISIBLE:View.VISIBLE);
      }

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.infos != null) {
         outState.putStringArrayList("proDialogInfos", new ArrayList<>(Arrays.asList(this.infos)));
      }

      // Saves whether the terms panel is visible right now; onCreate reads it back into
      // detailsShowing.
      outState.putBoolean("proDialogDetailsShowing", this.isTosVisible());
      outState.putBoolean("proDialogSCancelhowing", this.isShowCancel());
      outState.putString("subscriptionPrice", this.price);
      outState.putBoolean("proDialogOnboarding", this.onboarding);
   }

   @Override
   public void onResume() {
      super.onResume();
      this.resumeVideo();
   }

   @Override
   public void onPause() {
      if(this.videoView != null && this.videoView.isPlaying()) {
         // Suspends only a video that is playing; onResume starts it again through startVideo.
         this.videoView.suspend();
      }

      super.onPause();
   }

   @Override
   public void onStateChanged(boolean state, boolean oldState) {
      // Runs the four update methods so the views follow a change in pro state while the dialog is
      // open. Views that are not inflated yet are skipped.
      super.onStateChanged(state, oldState);
      this.updateRestoreButton();
      this.updateDetails();
      this.updateBuyButton();
      this.updateCancelButton();
   }

   /**
    * Holds the info row texts and the price passed to the constructor that takes arguments.
    */
   public static class DialogInfo {
      public final String[] infos;
      public final String price;

      public DialogInfo(String[] infos, String price) {
         this.infos = infos;
         this.price = price;
      }
   }

   /**
    * Must be implemented by the host activity. Every method gets this fragment, so one host can
    * tell dialog instances apart.
    */
   public interface ProDialogCallback {
      void onRestoreClicked(ProDialogFragment fragment);

      void onBuyClicked(ProDialogFragment fragment);

      void onManageClicked(ProDialogFragment fragment);

      void onCloseRequested(ProDialogFragment fragment);
   }
}
