/*
 * A progress dialog with no title that cannot be cancelled, showing a message, an optional button
 * and an animated icon taken from AppConfig.getProgressIcons. With two or more icons it flips
 * through them as frames; with one icon it rotates that icon in steps. Both animations start from
 * the show listener and run on AppConfig.mainHandler. Each tick reposts itself only while
 * isShowing() is true, so dismissing the dialog ends the loop at the next tick.
 */
package com.belberen.cashregister;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;

@SuppressWarnings("ALL")
public class LoadingDialog extends Dialog {

    private ImageView spinner;
    private Drawable[] frames;
    /**
     * Kept on the dialog rather than in the runnable, so showing the dialog again resumes from the
     * frame where it stopped.
     */
    private int frameIndex;
    private BrandedTextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        spinner = (ImageView) this.findViewById(R.id.imageView);
        messageView = (BrandedTextView) this.findViewById(R.id.brandedTextView);
        setCancelable(false);
        int[] icons = AppConfig.getProgressIcons(getContext());
        // Two or more icons select the frame animation; otherwise the single first icon is set
        // once and rotated.
        if(icons != null && icons.length > 1){
            frames = new Drawable[icons.length];
            for (int i = 0; i < icons.length; i++) {
                frames[i] = ContextCompat.getDrawable(getContext(), icons[i]);
            }
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AppConfig.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new FrameRunnable().run();
                        }
                    });
                }
            });
        } else{
            spinner.setImageDrawable(ContextCompat.getDrawable(getContext(), icons[0]));
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The first rotation step runs 250 ms after the dialog appears.
                    AppConfig.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new SpinnerRunnable().run();
                        }
                    }, 250);
                }
            });
        }
    }

    public void setMessage(String string) {
        messageView.setText(string);
    }

    /**
     * The button is looked up by id on each call and is made visible only here.
     */
    public void setButton(String buttonText, View.OnClickListener listener){
        ((TextView)this.findViewById(R.id.button)).setText(buttonText);
        this.findViewById(R.id.button).setOnClickListener(listener);
        this.findViewById(R.id.button).setVisibility(View.VISIBLE);
    }

    private class FrameRunnable implements Runnable {

        @Override
        public void run() {
            boolean show = isShowing();

            try {
                if (show) {
                    spinner.setImageDrawable(frames[frameIndex]);
                    // The delay grows with the index. After frame 0 the index becomes 1 and the
                    // next tick comes in (1+1)*40+100 = 180 ms; after frame 1 it comes in 220 ms.
                    // After the last frame the index wraps to 0 and the pause is 800 ms.
                    if (frameIndex == frames.length - 1) {
                        frameIndex = 0;
                        AppConfig.mainHandler.postDelayed(this, 800);
                    } else {
                        frameIndex++;
                        AppConfig.mainHandler.postDelayed(this, (frameIndex + 1) * 40 + 100);
                    }
                }

            } catch (Exception ignored) {
            }

        }
    }

    private class SpinnerRunnable implements Runnable {

        @Override
        public void run() {
            boolean show = isShowing();

            if (show) {
                try {
                    // Each tick turns the icon 72 degrees over 600 ms, and the next tick follows
                    // 1000 ms later, so five ticks make one full turn with a short rest between
                    // steps.
                    spinner.animate().rotationBy(72).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(600);
                    AppConfig.mainHandler.postDelayed(this, 1000);
                } catch (Exception ignored) {
                }
            }

        }
    }
}
