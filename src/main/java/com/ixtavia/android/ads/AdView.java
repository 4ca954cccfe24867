package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class AdView extends RelativeLayout {

    /**
     * Listener notified about ad events.
     */
    AdListener listener;
    /**
     * Optional text color provided by the application.
     */
    int textColor;
    /**
     * Optional background color provided by the application.
     */
    int backgroundColor;
    /**
     * Refresh interval in seconds.
     */
    int refreshInterval;
    /**
     * Whether this AdView is currently attached to a window.
     */
    boolean attached;
    /**
     * Handler used to post refresh tasks.
     */
    Handler handler = new Handler();
    /**
     * The context we are operating in.
     */
    Context context;
    /**
     * Whether this AdView is ready for ad requests.
     */
    boolean ready;
    /**
     * Prevent thread races by keeping track of if there is a request in progress already.
     */
    boolean requesting;
    /**
     * Keeps track of the current ad.
     */
    AdPayload currentAd;
    /**
     * While set, manual refresh requests are ignored.
     */
    boolean requestPending;
    /**
     * Image refresh value received from the server configuration.
     */
    int imageRefreshInterval;
    /**
     * Text refresh value received from the server configuration.
     */
    int textRefreshInterval;
    /**
     * Set when the server configuration requests an override.
     */
    boolean overriddenBySystem;
    /**
     * Text color received from the server configuration.
     */
    int textColorOverride = Color.WHITE;
    /**
     * Background color received from the server configuration.
     */
    int backgroundColorOverride = Color.BLACK;
    /**
     * Refresh value received from the server configuration.
     */
    int refreshSeconds = 0;
    /**
     * Number of milliseconds to wait between refreshes after the view displays.
     */
    private int refreshIntervalMs;
    /**
     * The timestamp of the last refresh.
     */
    private long lastRequestTime;
    /**
     * The task used to schedule refreshes.
     */
    private RefreshTask refreshTask;
    /**
     * The length in milliseconds of the flip animation.
     */
    final int flipDurationMs = 700;
    /**
     * The depth of the flip animation.
     */
    final float flipDepth = -0.4f;

    public AdView(final Context context) {
        this(context, null, 0);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new ad view with text color, background color and refresh rate set to the values
     * provided in xml.
     *
     * @param ctx     The host application context.
     * @param attrs   The xml attributes to apply configuration for.
     * @param defaultStyle The default Android style.
     */
    public AdView(final Context ctx, final AttributeSet attrs, final int defaultStyle) {
        super(ctx, attrs, defaultStyle);

        context = ctx;

        requestPending = true;

        // Make the view focusable and clickable.
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // Read configuration from the xml attributes.
        textColor = Color.WHITE;
        backgroundColor = Color.BLACK;
        refreshInterval = 0;

        if (attrs != null) {
            try {
                final String pkgName = "http://schemas.android.com/apk/res/" + context.getPackageName();
                textColor = attrs.getAttributeUnsignedIntValue(pkgName, "textColor", Color.WHITE);
                backgroundColor = attrs.getAttributeUnsignedIntValue(pkgName, "backgroundColor", Color.BLACK);
                refreshInterval = attrs.getAttributeIntValue(pkgName, "refreshInterval", 0);
            } catch (final Exception e) {
            }
        }

        // Start a new ad request.
        new Thread(new AdRequestTask(this)).start();
    }

    private void cancelRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancelled = true;
            refreshTask = null;
        }
    }

    /**
     * Posts an ad refresh task. The task will execute after refreshIntervalMs milliseconds.
     */
    void scheduleRefresh(boolean visible) {
        synchronized (this) {
            if (visible && refreshIntervalMs > 0 && getVisibility() == VISIBLE) {
                cancelRefreshTask();
                refreshTask = new RefreshTask(this);
                handler.postDelayed(refreshTask, refreshIntervalMs);
            } else {
                // If the view is no longer visible or the refresh interval is 0 we cancel the task.
                if (!visible || refreshIntervalMs == 0) {
                    cancelRefreshTask();
                }
            }
        }
    }

    /**
     * Applies configuration overrides sent to the SDK.
     *
     * @param config The JSON configuration payload received from the server.
     */
    boolean applyConfig(final JSONObject config) {
        // Forcefully override if the config variables are found.
        if (config != null) {
            try {
                if (!config.isNull("textColor")) {
                    textColorOverride = Color.parseColor('#' + config.getString("textColor"));
                }
            } catch (final Exception e) {
            }
            try {
                if (!config.isNull("backgroundColor")) {
                    backgroundColorOverride = Color.parseColor('#' + config.getString("backgroundColor"));
                }
            } catch (final Exception e) {
            }
            try {
                if (!config.isNull("refresh")) {
                    refreshSeconds = config.getInt("refresh");
                }
            } catch (final Exception e) {
            }
            try {
                if (!config.isNull("textRefresh")) {
                    textRefreshInterval = config.getInt("textRefresh");
                }
            } catch (final Exception e) {
            }
            try {
                if (!config.isNull("imageRefresh")) {
                    imageRefreshInterval = config.getInt("imageRefresh");
                }
            } catch (final Exception e) {
            }
            try {
                if (!config.isNull("override") && config.getInt("override") == 1) {
                    overriddenBySystem = true;
                }
            } catch (final Exception e) {
            }

            // Applied.
            return true;
        } else {
            // Not applied.
            return false;
        }
    }

    /**
     * Sets the current ad and fades the view in when attached.
     */
    static void fadeInAd(AdView view, AdPayload ad) {
        view.currentAd = ad;
        if (view.attached) {
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(233L);
            animation.startNow();
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateInterpolator());
            view.startAnimation(animation);
        }
    }

    final void requestAd(final boolean shouldAnimate) {
        if (super.getVisibility() != VISIBLE) {
            Log.d("BannerAds", "Cannot requestFreshAd() when the AdView is not visible.");

            return;
        }

        if (requesting) {
            Log.d("BannerAds", "Ignoring requestFreshAd() because we are requesting an ad right now already.");

            return;
        }

        requesting = true;
        lastRequestTime = SystemClock.uptimeMillis();

        synchronized (this) {
            // We use a separate thread so to not block the UI.
            new Thread(new AdFetchTask(this, shouldAnimate)).start();
        }
    }

    /**
     * Hides the given ad and rotates the view out of sight.
     */
    static void flipOutAd(AdView view, AdPayload ad) {
        ad.setVisibility(GONE);
        float centerX = view.getWidth() / 2.0F;
        float centerY = view.getHeight() / 2.0F;
        float depth = view.flipDepth * view.getWidth();
        FlipAnimation rotation = new FlipAnimation(0.0F, -90.0F, centerX, centerY, depth, true);
        rotation.setDuration(view.flipDurationMs);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipListener(view, ad));
        view.startAnimation(rotation);
    }

    /**
     * Either returns a listener or null if one has not been set.
     *
     * @return A listener or null if no listeners are set for this view.
     */
    public AdListener getAdListener() {
        return listener;
    }

    /**
     * Retrieves the background color used by this ad view.
     *
     * @return The color int value. Use Color.red(), Color.blue(), etc to get individual RGB values.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Retrieves the refresh interval used by this ad view. 0 indicates that the ad view does not
     * refresh.
     *
     * @return The refresh interval in seconds.
     */
    public int getRequestInterval() {
        return refreshIntervalMs / 1000;
    }

    /**
     * Retrieves the text color used by this ad view.
     *
     * @return The color int value. Use Color.red(), Color.blue(), etc to get individual RGB values.
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * @return True if the AdView has a current ad and false otherwise.
     */
    public boolean hasAd() {
        return currentAd != null;
    }

    /**
     * Switches between live and test ads and requests a fresh ad.
     *
     * @param areLiveAds Sending true displays live ads. Sending false displays test ads.
     */
    public void load(final boolean areLiveAds) {
        AdManager.setTest(!areLiveAds);

        // Automatically request a fresh ad.
        requestFreshAd();

        Log.w("BannerAds", "Deprecated method load was called. See JavaDoc for instructions to remove.");
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        scheduleRefresh(true);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        scheduleRefresh(false);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(getMeasuredWidth(), 48);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        scheduleRefresh(hasWindowFocus);
    }

    /**
     * Performs a fresh ad download request if the 15 second window between fresh loads has expired.
     *
     * @see #requestAd(boolean)
     */
    public void requestFreshAd() {
        if (!ready) {
            Log.d("BannerAds", "Ignoring requestFreshAd. AdView is not ready for request.");
        } else if (requestPending) {
            Log.d("BannerAds", "Ignoring requestFreshAd. Request interval overridden by the system.");
        } else {
            final long timeSinceLast = (SystemClock.uptimeMillis() - lastRequestTime) / 1000;

            if (lastRequestTime > 0 && timeSinceLast < 15) {
                Log.d("BannerAds", "Ignoring requestFreshAd. Refreshes must be at least 15 apart.");

                // We ignore the refresh request here.
                return;
            }
            requestAd(false);
        }
    }

    /**
     * Sets or clears the AdListener object.
     *
     * @param listener An implemented listener or null to clear a previously set listener.
     */
    public void setAdListener(final AdListener listener) {
        // Lock to prevent races.
        synchronized (this) {
            this.listener = listener;
        }
    }

    /**
     * Sets the background color of the ad view.
     *
     * @param color The new background color.
     */
    @Override
    public void setBackgroundColor(final int color) {
        // Force the opacity to 100%.
        backgroundColor = 0xFF000000 | color;
        AdBarRenderer.render(new Rect(0, 0, 320, 48), getContext(),
                backgroundColor);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Sets the refresh interval of the ad view in seconds. Values below 15 are raised to 15 and
     * values above 600 are lowered to 600. Zero or less disables refreshing.
     *
     * @param seconds The interval rate.
     */
    public void setRequestInterval(final int seconds) {
        if (refreshIntervalMs != seconds * 1000) {
            int refreshRate = seconds;

            if (refreshRate <= 0) {
                refreshRate = 0;
            } else if (refreshRate < 15) {
                Log.d("BannerAds", "refreshInterval must be set more than 15s.");

                refreshRate = 15;
            } else if (refreshRate > 600) {
                Log.d("BannerAds", "refreshInterval must be set less than 600s.");

                refreshRate = 600;
            }

            refreshInterval = refreshRate;
            refreshIntervalMs = refreshRate * 1000;

            requestPending = true;

            // Stop the refresh task.
            if (refreshRate <= 0) {
                requestPending = false;

                cancelRefreshTask();
            }
        }
    }

    /**
     * Sets the text color for ad text. Note that any alpha present in the color integer will be
     * forced to 100% opacity.
     *
     * @param color The RGB color int value to set to the text color.
     */
    public void setTextColor(final int color) {
        // Force the opacity to 100%.
        textColor = 0xFF000000 | color;
        AdBarRenderer.textColor = textColor;
    }

    @Override
    public void setVisibility(final int visibility) {
        if (super.getVisibility() != visibility) {
            // Lock to prevent races.
            synchronized (this) {
                final int childrenCount = getChildCount();

                for (int i = 0; i < childrenCount; i++) {
                    getChildAt(i).setVisibility(visibility);
                }

                super.setVisibility(visibility);
                invalidate();
            }
        }

        scheduleRefresh(visibility == VISIBLE);
    }

}
