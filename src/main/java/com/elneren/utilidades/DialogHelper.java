package com.elneren.utilidades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elneren.editor.SelectedImage;

import java.util.ArrayList;

/**
 * The app's dialogs: a message with one or two buttons, a popup of actions and a photo zoom.
 */
public class DialogHelper {

    /** Answers of a message dialog, with the tag given to the button pressed. */
    public interface DialogCallback {
        void onPositiveClick(Object tag);

        void onNegativeClick(Object tag);

        Context getContext();
    }

    /** Answers of a popup, with the tag of the item chosen. */
    public interface PopupCallback {
        void onItemClick(Object tag);

        void onCancel();

        Context getContext();
    }

    /** One action of a popup. */
    public static class PopupItem {
        final String tag;
        final int drawableRes;
        final int stringRes;

        public PopupItem(String tag, int drawableRes, int stringRes) {
            this.tag = tag;
            this.drawableRes = drawableRes;
            this.stringRes = stringRes;
        }
    }

    /**
     * Shows a message over the callback's screen; a resource of 0 leaves that part out.
     */
    public static AlertDialog showMessageDialog(int titleRes, int messageRes, int positiveRes, int negativeRes,
                                                final Object positiveTag, final Object negativeTag,
                                                final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(callback.getContext());
        if (titleRes != 0) builder.setTitle(titleRes);
        if (messageRes != 0) builder.setMessage(messageRes);
        if (positiveRes != 0) builder.setPositiveButton(positiveRes, (dialog, which) -> callback.onPositiveClick(positiveTag));
        if (negativeRes != 0) builder.setNegativeButton(negativeRes, (dialog, which) -> callback.onNegativeClick(negativeTag));
        return builder.show();
    }

    /**
     * Shows the actions under anchor, with a title and a picture when given; outside touches
     * cancel it when cancelable.
     */
    public static PopupWindow showPopup(View anchor, int gravity, int titleRes, Bitmap image,
                                        ArrayList<PopupItem> items, boolean cancelable,
                                        final PopupCallback callback) {
        Context context = anchor.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFFFFFFF);
        final PopupWindow popup = new PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        if (titleRes != 0) content.addView(text(context, context.getString(titleRes), 0));
        if (image != null) {
            ImageView picture = new ImageView(context);
            picture.setImageBitmap(image);
            content.addView(picture);
        }
        for (final PopupItem item : items) {
            TextView action = text(context, context.getString(item.stringRes), item.drawableRes);
            action.setTag(item.tag);
            action.setOnClickListener(v -> callback.onItemClick(item.tag));
            content.addView(action);
        }
        popup.setOutsideTouchable(cancelable);
        popup.showAtLocation(anchor, gravity == 0 ? Gravity.CENTER : gravity, 0, 0);
        return popup;
    }

    /** Shows the photo whole, with an OK button. */
    public static AlertDialog showImageZoom(int titleRes, SelectedImage image, int okRes, final Object tag,
                                            final Activity activity, ContentResolver resolver) {
        ImageView picture = new ImageView(activity);
        picture.setAdjustViewBounds(true);
        picture.setImageBitmap(BitmapUtils.loadBitmap(resolver, image, BitmapUtils.screenWidth,
                BitmapUtils.screenHeight, false, true));
        return new AlertDialog.Builder(activity).setTitle(titleRes).setView(picture)
                .setPositiveButton(okRes, null).show();
    }

    private static TextView text(Context context, String text, int drawableRes) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(0xFF212121);
        view.setPadding(24, 16, 24, 16);
        if (drawableRes != 0) view.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        view.setCompoundDrawablePadding(16);
        return view;
    }
}
