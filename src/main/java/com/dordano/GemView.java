/*
 * Lays out a row of single-line styled TextViews ("gems") in a LinearLayout. populate builds one
 * per JSON object in a gem array, and addTextView styles and appends each one; FlexibleListAdapter
 * uses addTextView directly for plain titles. Both only append, so callers clear the view with
 * removeAllViews before refilling it.
 */
package com.dordano;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GemView extends LinearLayout {

    static String TAG = "Dordano::GemView";

    public GemView(Context context) {
        super(context);
    }

    public GemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void populate(MyApplication application, MagicJsonArray gems) {

        // Each gem falls back to font 16 and black text; title, background and image may be
        // missing.
        for (int i = 0; i < gems.size(); i++) {
            MagicJsonObject gem = gems.getObject(i);

            String text  = gem.getString("title", null);

            float font   = gem.getFloat("font",  16);
            String color = gem.getString("color", "#000000");
            String background = gem.getString("background", null);
            String image = gem.getString("image", null);

            addTextView(application, text, image, font, color, background);
        }
    }

    public void addTextView(MyApplication application, String text, String image, float font, String color, String background) {
        TextView textView = new TextView(application);

        textView.setLines(1);
        textView.setText(text);

        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Sizes are in dips, so the same font value scales with screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
        textView.setTextColor(Color.parseColor(color));

        if (background != null) {
            textView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(background)));

            // The 2dp side padding is only added with a background, so the colour does not touch
            // the text edges; without one the padding is reset for recycled settings.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, application.getResources().getDisplayMetrics());
            textView.setPadding(padding, 0, padding, 0);
        }
        else {
            textView.setBackgroundDrawable(null);
            textView.setPadding(0,0,0,0);
        }

        addView(textView);

        // Layout params exist only after addView, so the 6dp right gap between gems is set
        // afterwards.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, application.getResources().getDisplayMetrics());
        mlp.setMargins(0, 0, margin, 0);

        if (image != null) {
            try {
                AssetManager assetManager = new AssetManager(application);
                BitmapDrawable bitmap     = assetManager.getBitmap(image);
                textView.setCompoundDrawablesWithIntrinsicBounds(bitmap, null, null, null);
                // The leading space separates the icon from the text; if the asset is missing, the
                // stack trace is printed and the text shows without an icon.
                textView.setText(" " + textView.getText());
            } catch (AssetNotFound assetNotFound) {
                assetNotFound.printStackTrace();
            }
        }
    }
}
