/*
 * Stand-in helper shared by the ad network stand-ins in stubs/: the "ad screen" that a stand-in
 * network shows, a full-screen dialog with the ad's label and a Close button. A video ad plays
 * for VIDEO_MILLIS: closing it earlier skips the rest.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdScreen {

    /** How long a video ad plays (device clock). */
    public static final long VIDEO_MILLIS = 5000;

    /** Receives whether the ad stayed on screen until its video ended. */
    public interface OnClosed {
        void onClosed(boolean watchedToEnd);
    }

    /** Shows the ad over the activity; a tap on the ad clicks it, Close or back closes it. */
    public static Dialog show(Activity activity, String label, final Runnable onClicked, final OnClosed onClosed) {
        final long shownAt = SystemClock.uptimeMillis();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(20, 40, 90));

        TextView ad = new TextView(activity);
        ad.setText(label);
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(28);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClicked != null) onClicked.run();
            }
        });
        layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);

        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            if (onClosed != null) onClosed.onClosed(SystemClock.uptimeMillis() - shownAt >= VIDEO_MILLIS);
        });
        dialog.show();
        return dialog;
    }
}
