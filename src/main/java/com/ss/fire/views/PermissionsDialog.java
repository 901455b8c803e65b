/*
 * A dialog whose contents are set with chained setters before it is shown. onCreate runs on first
 * show and copies those values into the dialog_permissions layout, so setters called after that do
 * not change the views. Button clicks go to the optional OnClickBottomListener.
 */
package com.ss.fire.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatia.wdyy.commander.R;

/**
 * Asks the user to grant permissions: a title, an image, a message and one or two buttons.
 */
public class PermissionsDialog extends Dialog {
    private String title;
    private String message;
    /**
     * -1 means no image: onCreate then hides the image view instead of loading a resource.
     */
    private int imageResId = -1;
    private boolean isSingle = false;
    private OnClickBottomListener onClickBottomListener;

    public PermissionsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permissions);
        // Taps outside the dialog do not close it, but the back key still can, because
        // setCancelable is left at its default.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        ImageView image = findViewById(R.id.dialog_image);
        if (imageResId != -1) {
            image.setImageResource(imageResId);
        } else {
            image.setVisibility(View.GONE);
        }
        Button negative = findViewById(R.id.dialog_negative);
        // In single mode only the positive button remains visible; the negative button still gets
        // its listener below.
        negative.setVisibility(isSingle ? View.GONE : View.VISIBLE);
        // Neither button dismisses the dialog by itself; the listener has to call dismiss to close
        // it.
        negative.setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onNegtiveClick();
            }
        });
        findViewById(R.id.dialog_positive).setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onPositiveClick();
            }
        });
    }

    public PermissionsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionsDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public PermissionsDialog setImageResId(int imageResId) {
        this.imageResId = imageResId;
        return this;
    }

    /** One button (OK) instead of two. */
    public PermissionsDialog setSingle(boolean single) {
        isSingle = single;
        return this;
    }

    public PermissionsDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
