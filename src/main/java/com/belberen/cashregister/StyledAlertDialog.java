/*
 * An AlertDialog builder whose show() creates and shows the dialog and then restyles it. Each
 * button that is present gets 22sp text, 16dp padding and the bold app font, and the title gets
 * the bold font. The message gets the primary font, and both fonts are loaded from assets named by
 * AppConfig.
 */
package com.belberen.cashregister;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.belberen.utils.AppConfig;
import com.belberen.utils.PosUtils;

public class StyledAlertDialog extends AlertDialog {

    protected StyledAlertDialog(){
        super(null);
    }

    public static class StyledAlertDialogBuilder extends AlertDialog.Builder {

        public StyledAlertDialogBuilder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog show() {

            // The buttons and the framework's title and message views are looked up only after
            // dialog.show(), because AlertDialog builds them when it is first shown.
            final AlertDialog dialog = create();
            final int buttonPadding = PosUtils.dpToPx(getContext(), 16.0F);

            dialog.show();

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            Typeface tf = null;
            // If the font fails to load, tf stays null and each view keeps its default typeface.
            try {
                tf = Typeface.createFromAsset(getContext().getAssets(), AppConfig.getBoldFontName(getContext()));
            } catch (Exception ignored){

            }

            // getButton returns null for a button never set on the builder, and that button is
            // skipped.
            if (positiveButton != null) {

                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                positiveButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                if (tf != null){
                    positiveButton.setTypeface(tf);
                }

            }

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(negativeButton != null) {

                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                negativeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                if (tf != null){
                    negativeButton.setTypeface(tf);
                }

            }

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if(neutralButton != null) {

                neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                neutralButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                if (tf != null){
                    neutralButton.setTypeface(tf);
                }

            }

            // The framework's title and message views are found by resource name in the android
            // package; getIdentifier returns 0 when no such id exists, and the lookup is then
            // skipped.
            int identifier = getContext().getResources().getIdentifier("alertTitle", "id", "android");
            if (identifier > 0) {
                TextView titleView = (TextView)dialog.findViewById(identifier);
                if(titleView != null){
                    if (tf != null){
                        titleView.setTypeface(tf);
                    }
                }
            }

            // tf is reset so that, if the primary font fails to load, the message does not get the
            // bold font.
            tf = null;
            try {
                tf = Typeface.createFromAsset(getContext().getAssets(), AppConfig.getPrimaryFontName(getContext()));
            } catch (Exception ignored){

            }

            identifier = getContext().getResources().getIdentifier("message", "id", "android");
            if (identifier > 0) {
                TextView messageView = (TextView)dialog.findViewById(identifier);
                if(messageView != null){
                    if (tf != null){
                        messageView.setTypeface(tf);
                    }
                }
            }


            // The dialog returned is already showing, as with the base Builder.show().
            return dialog;
        }

    }
}
