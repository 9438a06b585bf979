/*
 * Draws a custom popup that asks the user to opt in or out of push notifications for new games and
 * stores the choice in the app's shared preferences. onMeasure sizes the view from the screen
 * width at a fixed 434:145 aspect ratio. onSizeChanged records that size and shrinks each text
 * paint until its sample text fits its box. onDraw redraws from the stored preference on every
 * pass. Taps in the body toggle the preference through performClick, while a tap on the top-right
 * close area calls dismiss, which notifies the listener and then registers or unregisters with the
 * push service for the app's market.
 */
package com.sysafen.enhance.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

/**
 * Asks user for permission to receive push notifications.
 * @hide
 */
public class PushSignupView extends View {
    private static final String TAG = "enhance.sdk.pushnotifications.PushSignupView";
    /**
     * Static, so every instance shares it; setChannel writes it and it is used as the game type
     * whenever no label was found in metadata.
     */
    static String mChannel = "puzzle"; // "puzzle" is a safe default
    Activity mActivity;
    /**
     * Stays null unless the "fgl.enhance.pushview_label" metadata is present; when set it replaces
     * the channel in the question text.
     */
    String mLabel = null;
    /**
     * Once true, dismiss does nothing more and performClick no longer toggles the preference.
     */
    boolean mDismissed;
    /**
     * Set just before a close-button dismiss, so the listener can tell a user close from a
     * programmatic dismiss.
     */
    boolean mDismissedByUser;
    /**
     * Set by every toggle in performClick and cleared by dismiss, which re-registers with the push
     * service only when it is true.
     */
    boolean mSettingChanged;
    boolean mCloseButtonIsDown;
    Typeface mNormalFont;
    Typeface mLargeFont;
    TextPaint mNormalTextPaint;
    TextPaint mLargeTextPaint;
    TextPaint mToggleTextPaint;
    Bitmap mPopupBitmap;
    Bitmap mHappyDragonBitmap;
    Bitmap mSadDragonBitmap;
    Bitmap mCloseButtonBitmap;
    Paint mBackgroundPaint;
    Paint mImagePaint;
    /**
     * Zero until the first onSizeChanged, and getRectForView scales every reference coordinate by
     * it, so rectangles taken before layout are empty.
     */
    int mWidth;
    int mHeight;
    Listener mListener = null;
    
    /**
     * Receives the single notice that the view was dismissed; the view holds only one listener at
     * a time.
     */
    public interface Listener {
        /**
         * Called when the view is permanently dismissed.
         * When this callback is received, you should remove the dismissed
         * view from the view hierarchy and release any references to it.
         * @param byUser True if the user dismissed the view with the close
         *   button, false if it was dismissed programmatically.
         */
        public void onViewDismissed(boolean byUser);
    }

//- - - - Lifecycle - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    
    public PushSignupView(Activity activity)
    {
        // Bitmaps are looked up by drawable name in the host app's package at run time; onDraw and
        // onTouchEvent check each one for null or recycled before use.
        super(activity);
        mActivity = activity;
        mDismissed = false;
        mDismissedByUser = false;
        
        // Load bitmap resources
        String package_name = activity.getPackageName();
        mPopupBitmap = BitmapFactory.decodeResource(getResources(),
            activity.getResources().getIdentifier("push_popup",
            "drawable", package_name));
        mHappyDragonBitmap = BitmapFactory.decodeResource(getResources(),
            activity.getResources().getIdentifier("push_happy",
            "drawable", package_name));
        mSadDragonBitmap = BitmapFactory.decodeResource(getResources(),
            activity.getResources().getIdentifier("push_sad",
            "drawable", package_name));
        mCloseButtonBitmap = BitmapFactory.decodeResource(getResources(),
            activity.getResources().getIdentifier("fgl_webview_close",
            "drawable", package_name));
        
        // Configure painters
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mImagePaint = new Paint();
        mImagePaint.setColor(Color.WHITE);
        mImagePaint.setAntiAlias(true);
        mImagePaint.setFilterBitmap(true);
        // Both fonts are the default bold face; the three paints differ only in color and in the
        // sizes that onSizeChanged fits later.
        mNormalFont = Typeface.defaultFromStyle(Typeface.BOLD);
        mLargeFont = Typeface.defaultFromStyle(Typeface.BOLD);
        mNormalTextPaint = new TextPaint();
        mNormalTextPaint.setColor(Color.BLACK);
        mNormalTextPaint.setAntiAlias(true);
        mNormalTextPaint.setTypeface(mNormalFont);
        mLargeTextPaint = new TextPaint();
        mLargeTextPaint.setColor(Color.BLACK);
        mLargeTextPaint.setAntiAlias(true);
        mLargeTextPaint.setTypeface(mLargeFont);
        mToggleTextPaint = new TextPaint();
        mToggleTextPaint.setColor(Color.WHITE);
        mToggleTextPaint.setAntiAlias(true);
        mToggleTextPaint.setTypeface(mNormalFont);
        
        // Check if the game set a custom label
        String game_name = Enhance.getStringMetadata(
            "fgl.enhance.pushview_label");
        // Only a non-null metadata value overrides the label; otherwise mLabel keeps its null
        // default.
        if (game_name != null) {
            mLabel = game_name;
        }
    }
    
    /**
     * A null channel is ignored, and "hiddenobject" in any letter case is stored with a space, so
     * the text reads "hidden object".
     */
    static void setChannel(String channel) {
        if (null != channel) {
            mChannel = channel;
            if (mChannel.equalsIgnoreCase("hiddenobject")) {
                mChannel = "hidden object";
            }
        }
    }
    
    /**
     * Replaces any earlier listener; passing null turns off the dismiss callback.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * Recycles each bitmap that is still live and drops the paint references, which makes onDraw
     * return early if it runs afterward.
     */
    @Override
    public void finalize() {
        if (mCloseButtonBitmap != null && !mCloseButtonBitmap.isRecycled()) {
            mCloseButtonBitmap.recycle();
        }
        if (mSadDragonBitmap != null && !mSadDragonBitmap.isRecycled()) {
            mSadDragonBitmap.recycle();
        }
        if (mHappyDragonBitmap != null && !mHappyDragonBitmap.isRecycled()) {
            mHappyDragonBitmap.recycle();
        }
        if (mPopupBitmap != null && !mPopupBitmap.isRecycled()) {
            mPopupBitmap.recycle();
        }
        mCloseButtonBitmap = null;
        mSadDragonBitmap = null;
        mHappyDragonBitmap = null;
        mPopupBitmap = null;
        mBackgroundPaint = null;
        mImagePaint = null;
    }

//- - - - View - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Make sure we don't encounter any unexpected exceptions
        try {
            // Get width factor (where popup is shown relative to screen width)
            DisplayMetrics disp_metrics = new DisplayMetrics();
            // The app's "fgl.adsorb.pushview_scale" metadata multiplies the base scale; if the
            // lookup fails or the key is missing, the factor stays 1.0.
            float user_scale_factor = 1.0f;
            try {
                ApplicationInfo appInfo = mActivity.getPackageManager().
                    getApplicationInfo(mActivity.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                if (appInfo.metaData != null) {
                    user_scale_factor = appInfo.metaData.getFloat(
                        "fgl.adsorb.pushview_scale", 1.0f);
                }
            }
            catch (Exception e) {
            }
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(
                disp_metrics);
            final float kScaleFactorPortrait = 0.8f;
            final float kScaleFactorLandscape = 0.5f;
            float scale_factor;
            // A wider-than-tall display counts as landscape and uses half the screen width; any
            // other display, square included, uses 0.8 of it.
            if (disp_metrics.widthPixels > disp_metrics.heightPixels) {
                scale_factor = kScaleFactorLandscape;
            }
            else {
                scale_factor = kScaleFactorPortrait;
            }
            scale_factor *= user_scale_factor;
            
            // Compute frame size
            final int kPopupWidth = 434;
            final int kPopupHeight = 145;
            // Height follows the 434:145 reference aspect ratio. For example, a 1080x1920 portrait
            // screen gives w = 864 and h = 864*145/434 = 288, and a 1920x1080 landscape screen
            // gives w = 960 and h = 320.
            int w = (int)((float)disp_metrics.widthPixels * scale_factor);
            int h = (w * kPopupHeight) / kPopupWidth;
            Log.d(TAG, "onMeasure: measure as w=" + w + ", h=" + h);
            // UNSPECIFIED mode is zero, so each encoded spec equals the plain pixel size.
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Stores the new size for getRectForView and builds a translucent vertical gradient over the
     * full height. It then fixes the text size of each paint here, once per size change, so onDraw
     * can reuse those sizes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mWidth = w;
        mHeight = h;
        Log.d(TAG, "onSizeChanged: w=" + mWidth + ", h=" + mHeight);
        
        // Background
        mBackgroundPaint.setShader(new LinearGradient(
            0, 0, 0, mHeight, 0xcc222222, 0xcc444444, Shader.TileMode.MIRROR));
        
        // Normal text
        float text_size = 61;
        // The box is in the 434-wide reference coordinates; the question is sized with the raw
        // label or channel as it is stored.
        RectF r = getRectForView(15, 31, 284, 72);
        String txt_normal = "Receive notifications when we release new " +
            (null != mLabel ? mLabel : mChannel) + " games?";
        StaticLayout layout;
        // The size is decremented before each layout, so the first try is 60. It keeps dropping by
        // one until the wrapped text is no taller than its box, and the paint keeps the last size
        // tried.
        do {
            text_size--;
            mNormalTextPaint.setTextSize(text_size);
            layout = new StaticLayout(txt_normal, mNormalTextPaint,
                (int)r.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f,
                0.0f, false);
        } while (layout.getHeight() > r.height());
        
        // Large text
        text_size = 61;
        // The size is fitted to "MAYBE!", and onDraw then draws "YES!" or "NO!" in this same paint
        // at that size.
        RectF r2 = getRectForView(15, 76, 284, 108);
        String txt_large = "MAYBE!";
        do {
            text_size--;
            mLargeTextPaint.setTextSize(text_size);
            layout = new StaticLayout(txt_large, mLargeTextPaint,
                (int)r2.width(), Layout.Alignment.ALIGN_CENTER, 1.0f,
                0.0f, false);
        } while (layout.getHeight() > r2.height());
        
        // Toggle text
        text_size = 61;
        // The hint sits in the bottom strip of the popup and is right-aligned within its box.
        RectF r3 = getRectForView(71, 120, 418, 141);
        String txt_toggle = "Tap to toggle";
        do {
            text_size--;
            mToggleTextPaint.setTextSize(text_size);
            layout = new StaticLayout(txt_toggle, mToggleTextPaint,
                (int)r3.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f,
                0.0f, false);
        } while (layout.getHeight() > r3.height());
    }
    
    /**
     * Consumes every event, so the view keeps getting the rest of each gesture. What happens is
     * decided by where the finger is on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Check if the close button was hit
        boolean close_button_hit = false;
        // Without a usable close bitmap, the hit area's left edge is the view's right border and
        // its bottom is 0, so no point inside the view counts as a hit.
        int close_button_left = mWidth;
        int close_button_bottom = 0;
        if (mCloseButtonBitmap != null && !mCloseButtonBitmap.isRecycled()) {
            // Hit area spans from the close button's left edge to the
            // right border of the view
            final float kCloseButtonScale = 1.0f;
            // The hit area starts 10 reference units left of, and runs 10 below, the drawn button
            // at (393,0)-(434,42). For example, with mWidth 868 this rectangle has left 766 and
            // bottom 105, so x >= 766 and y < 105 hit.
            RectF r = getRectForView(383, 0, 434, 52);
            int w = (int)((mWidth - r.left) * kCloseButtonScale);
            int h = (int)(r.bottom * kCloseButtonScale);
            close_button_left = mWidth - w;
            close_button_bottom = h;
        }
        if (event.getX() >= close_button_left) {
            if (event.getY() < close_button_bottom) {
                // Hit close button
                close_button_hit = true;
            }
        }
        
        // Track down event over close button
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Pressing over the button only marks it as down; the view is dismissed only when the
            // finger lifts.
            if (close_button_hit) {
                setCloseButtonState(true);
            }
        }
        
        // Up button / click
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The pressed state is cleared on every lift, whether or not it lands on the button.
            setCloseButtonState(false);
            if (close_button_hit) {
                // The flag must be set before dismiss, because dismiss passes it to the listener.
                mDismissedByUser = true;
                dismiss();
            }
            else {
                // A lift anywhere outside the close area counts as a tap that toggles the opt-in.
                performClick();
            }
        }
        return true;
    }
    
    /**
     * Redraws only when the state actually changes, so repeated calls with the same value are
     * free.
     */
    private void setCloseButtonState(boolean state) {
        if (mCloseButtonIsDown != state) {
            mCloseButtonIsDown = state;
            invalidate();
        }
    }
    
    /**
     * Runs only once per view. It notifies the listener first, then commits the setting,
     * re-reading the stored opt-in rather than tracking it in memory.
     */
    public void dismiss() {
        if (!mDismissed) {
            Log.d(TAG, "dismiss");
            mDismissed = true;
            if (null != mListener) {
                mListener.onViewDismissed(mDismissedByUser);
            }
            if (mSettingChanged) {
                // New opt-in status
                Log.d(TAG, "setting changed, commit new opt-in status");
                mSettingChanged = false;
                boolean opted_in;
                try {
                    SharedPreferences settings = mActivity
                        .getSharedPreferences(Enhance.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
                    opted_in = settings.getBoolean("adsorb_optin_pushnotif",
                        false);
                }
                catch (Exception e) {
                    opted_in = false;
                }

                // Update the registration with the push service for the
                // app's market
                String market = Enhance.getAppMarket();
                // A null market and "googleplay" both take the GCM branch. "amazon" takes the ADM
                // branch, and any other market leaves the push registration unchanged.
                if (null != market &&
                    !market.equalsIgnoreCase("googleplay")) {
                    if (null != market &&
                        market.equalsIgnoreCase("amazon")) {
                        if (opted_in) {
                            // Opt user into ADM notifications
                            Log.d(TAG, "commit setting -- opt user in of " +
                                "ADM notifications");
                            FGLADMMessageHandler.register(mActivity);
                        }
                        else {
                            // Opt user out of ADM notifications
                            Log.d(TAG, "commit setting -- opt user out of " +
                                "ADM notifications");
                            FGLADMMessageHandler.unregister(mActivity);
                        }
                    }
                    else {
                        Log.d(TAG, "ignoring setting change due to market: " +
                            market);
                    }
                }
                else if (opted_in) {
                    // Opt user into GCM notifications
                    Log.d(TAG, "commit setting -- opt user in of " +
                        "GCM notifications");
                    // Registration depends on the stored value at dismissal, not on the number of
                    // toggles. Toggling twice before closing still re-registers with the unchanged
                    // value.
                    FGLPushClientRegister.register(mActivity, 
                        "YOUR_GCM_SENDER_ID");
                }
                else {
                    // Opt user out of GCM notifications
                    Log.d(TAG, "commit setting -- opt user out of " +
                        "GCM notifications");
                    FGLPushClientRegister.unregister(mActivity,
                        "YOUR_GCM_SENDER_ID");
                }
            }
        }
    }
    
    @Override
    public boolean performClick() {
        // After dismissal, taps no longer change the preference, but the superclass click handling
        // below still runs.
        if (!mDismissed) {
            Log.d(TAG, "toggle opt-in");
            try {
                SharedPreferences settings = mActivity
                    .getSharedPreferences(Enhance.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
                boolean prev_setting_checked = false;
                try {
                    prev_setting_checked = settings.getBoolean(
                        "adsorb_optin_pushnotif", false);
                }
                catch (Exception e) {
                }
                // Marked as changed on every toggle, even if a later toggle restores the original
                // value.
                mSettingChanged = true;
                boolean opted_in = !prev_setting_checked;
                // Each write is committed synchronously before the next step. If the read failed,
                // the previous value counts as false, so the first toggle opts in.
                settings.edit().putBoolean("adsorb_optin_pushnotif",
                    opted_in).commit();
                // Records that the user has touched the setting at least once; this view only ever
                // writes true here.
                settings.edit().putBoolean("adsorb_optin_checked",
                    true).commit();
                // Redraws, so onDraw re-reads the preference and switches between YES!/NO! and the
                // two dragon images.
                invalidate();
            }
            catch (Exception e) {
                Log.d(TAG, "exception storing opt-in state: " + e.toString());
                e.printStackTrace();
            }
        }
        return super.performClick();
    }

    //- - - - Drawing - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private RectF getRectForView(float in_left, float in_top, float in_right,
        float in_bottom) {
        // Maps a box from the 434-unit-wide reference layout to pixels, scaling both axes by
        // mWidth/434; height scales by width because onMeasure keeps the 434:145 ratio.
        final float kReferenceWidth = 434.0f;
        // Left and top are treated as pixel starts, so a value of 15 with mWidth 868 becomes 30.
        float left0 = in_left * mWidth / kReferenceWidth;
        float top0 = in_top * mWidth / kReferenceWidth;
        // Right and bottom are treated as inclusive pixel ends, so a value of 284 with mWidth 868
        // becomes 285*2-1 = 569 rather than 568. All four edges are floored to whole pixels.
        float right0 = (in_right + 1) * mWidth / kReferenceWidth - 1;
        float bottom0 = (in_bottom + 1) * mWidth / kReferenceWidth - 1;
        float left1 = (float)Math.floor(left0);
        float top1 = (float)Math.floor(top0);
        float right1 = (float)Math.floor(right0);
        float bottom1 = (float)Math.floor(bottom0);
        return new RectF(left1, top1, right1, bottom1);
    }
    
    /**
     * Draws back to front (background, popup image, three text blocks, dragon, close button),
     * taking the text sizes fitted earlier in onSizeChanged.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Check for unexpected invalid state like missing bitmaps
        if (null == mActivity ||
            null == mPopupBitmap || mPopupBitmap.isRecycled() ||
            null == mHappyDragonBitmap || mHappyDragonBitmap.isRecycled() ||
            null == mSadDragonBitmap || mSadDragonBitmap.isRecycled() ||
            null == mCloseButtonBitmap || mCloseButtonBitmap.isRecycled() ||
            null == mBackgroundPaint || null == mImagePaint) {
            // Draws nothing at all if any bitmap or paint is missing or recycled, as it is after
            // finalize.
            return;
        }
        
        // Get channel for this puzzler
        String channel = mChannel;
        
        // Get opted in value
        boolean opted_in;
        // Read on every draw, so the picture always matches the stored value; any failure shows
        // the opted-out state.
        try {
            SharedPreferences settings = mActivity
                .getSharedPreferences(Enhance.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
            opted_in = settings.getBoolean("adsorb_optin_pushnotif", false);
        }
        catch (Exception e) {
            opted_in = false;
        }
        
        // Draw background
        canvas.drawPaint(mBackgroundPaint);
        
        // Draw popup image
        canvas.drawBitmap(mPopupBitmap, null,
            getRectForView(0, 9, 308, 145), mImagePaint);
        
        // Draw normal text
        String export_channel;
        {
            // Lowercases the channel and then capitalizes its first letter, so "PUZZLE" becomes
            // "Puzzle" and "hidden object" becomes "Hidden object".
            String tmp_channel = channel.toLowerCase();
            export_channel = Character.toUpperCase(tmp_channel.charAt(0)) +
                tmp_channel.substring(1);
        }
        String label = export_channel;
        // A metadata label is used exactly as given, without this case change.
        if (null != mLabel) {
            label = mLabel;
        }
        RectF r = getRectForView(15, 31, 284, 72);
        String txt_normal = "Receive notifications when we release new " +
            label + " games?";
        StaticLayout layout = new StaticLayout(txt_normal, mNormalTextPaint,
            (int)r.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f,
            0.0f, false);
        canvas.save();
        canvas.translate(r.left, r.top);
        layout.draw(canvas);
        canvas.restore();
        
        // Draw large text
        RectF r2 = getRectForView(15, 76, 284, 108);
        // The stored opt-in picks both this word and the dragon image below.
        String txt_large = opted_in ? "YES!" : "NO!";
        StaticLayout layout2 = new StaticLayout(txt_large, mLargeTextPaint,
            (int)r2.width(), Layout.Alignment.ALIGN_CENTER, 1.0f,
            0.0f, false);
        canvas.save();
        canvas.translate(r2.left, r2.top);
        layout2.draw(canvas);
        canvas.restore();
        
        // Draw toggle text
        RectF r3 = getRectForView(71, 120, 418, 141);
        String txt_toggle = "Tap to toggle";
        StaticLayout layout3 = new StaticLayout(txt_toggle, mToggleTextPaint,
            (int)r3.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f,
            0.0f, false);
        canvas.save();
        canvas.translate(r3.left, r3.top);
        layout3.draw(canvas);
        canvas.restore();
        
        // Draw dragon
        if (opted_in) {
            // Both dragon images share one box, so swapping them never changes the layout.
            canvas.drawBitmap(mHappyDragonBitmap, null,
                getRectForView(320, 4, 405, 121), mImagePaint);
        }
        else {
            canvas.drawBitmap(mSadDragonBitmap, null,
                getRectForView(320, 4, 405, 121), mImagePaint);
        }
            
        // Draw close button
        canvas.drawBitmap(mCloseButtonBitmap, null,
            getRectForView(393, 0, 434, 42), mImagePaint);
    }
}
