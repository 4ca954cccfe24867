/*
 * Text ad view: the text is centred, drawn in AdBarRenderer.textColor, over a bar drawable in the
 * given background colour. The view handles its own clicks by opening the ad URL.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The view of one text ad: its text on the rendered bar. A click opens the ad's URL.
 */
final class AdPayload extends TextView implements View.OnClickListener {

    private final String url;

    AdPayload(final Context context, final String text, final String url, final int backgroundColor) {
        super(context);
        this.url = url;
        setText(text);
        setTextColor(AdBarRenderer.textColor);
        setGravity(Gravity.CENTER);
        // The bar bitmap is always 320 by 48 pixels; as a background, the drawable is stretched to
        // whatever size the view is laid out at.
        setBackground(AdBarRenderer.render(new Rect(0, 0, 320, 48), context, backgroundColor));
        setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Uri.parse accepts any string; if no app can handle the URL, startActivity throws
        // ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK allows the view to start the activity even when its context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
