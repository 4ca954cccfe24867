/*
 * Shows a banner that rotates ad items inside a ViewAnimator and can also show a one-time
 * full-screen image ad over the window. Construction reads XML attributes and global config,
 * builds the animator and creates an AdController, which drives refreshes and calls back into
 * setAds, showNextAd, clearAds and the notify methods. Window visibility starts or stops the
 * controller and may trigger the full-screen overlay, which a Timer closes later through
 * CloseTask. The static context and fullScreenShowing flag are shared by every instance in the
 * process.
 */
package com.brarelix.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 广告核心类
 */
public class ADView extends RelativeLayout {

	/**
	 * Tag passed to AdLog.warn for this class's warnings.
	 */
	private static final String TAG = ADView.class.getSimpleName();

	/** 广告主控制器 */
	private AdController controller;

	/** 当前View对应的应用Context */
	static Context context;

	/** 当次广告服务是否已处理全屏广告 */
	private static boolean fullScreenShowing = false;

	/** 最大广告数 */
	private static int maxAds = 10;

	/** 显示广告的ImageView */
	private ImageView adImageView;

	/** 广告视图动画器 */
	ViewAnimator viewAnimator;

	/** 是否需要渐变显示广告图片 */
	private boolean fadeImage = true;

	/** 是否需要显示关闭全屏广告的按钮 */
	private boolean showCloseButton = false;

	Handler handler = new AdHandler(this);
	
	/** 当次广告服务全屏广告View */
	View fullScreenView;

	/** 当次广告服务全屏广告显示时间 */
	Timer timer;

	/** 全屏广告显示时间到后执行的任务 */
	private TimerTask closeTask = new CloseTask(this);

	/** 当次广告服务全屏广告显示时Window属性 */
	int windowFlags;

	/** 广告状态侦听器 */
	private AdStatusListener statusListener;

	/** 全屏广告关闭后，立刻执行的动作 */
	private FullScreenAdCloseListener fullScreenAdCloseListener;

	/** 返回当前View对应的应用Context */
	static final Context getAppContext() {
		// Returns the context from the most recent init call of any instance, or null if no ADView
		// has been constructed yet.
		return context;
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public ADView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param attrs
	 */
	public ADView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ADView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * 初始化变量，配置广告
	 * 
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		AdLog.enter();
		
		// The field is static, so each new ADView replaces the context that getAppContext and the
		// full-screen code use.
		ADView.context = context;

		AdConfig.init(context);
		
		viewAnimator = new ViewAnimator(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdViews.fullSizeParams);
		params.gravity = Gravity.CENTER;
		addView(viewAnimator, params);

		// 广告主控制器
		controller = new AdController(this);

		// 获取广告配置属性
		if (attrs != null) {
			try {
				// Attributes are looked up with the bare package name as namespace; the
				// concatenation turns a null package name into the text "null" instead of passing
				// null.
				String pkgName = "" + context.getPackageName();
				
				// 获取背景色
				int color = attrs.getAttributeUnsignedIntValue(pkgName,
						"backgroundColor", 0);
				setBackgroundColor(color);

				fadeImage = attrs.getAttributeBooleanValue(pkgName,
						"fadeImage", true);
				
				// The refresh interval defaults to 15 seconds when the attribute is absent.
				int seconds = attrs.getAttributeIntValue(pkgName,
						"freshInterval", 15);
				controller.setInterval(seconds);
				
				showCloseButton = attrs.getAttributeBooleanValue(pkgName,
						"showCloseButton", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		AdLog.enter();
		setLayoutParams(AdViews.fullSizeParams);
		// 准备常用的View和样式
		AdViews.setup(getContext());
	}

	/**
	 * 设置 publish ID
	 * 
	 * @param publishId
	 */
	public static void setPublishId(String publishId) {
		if (publishId != null) {
			AdConfig.publishId = publishId;
		}
	}

	/** 将广告整幅图片设置到广告条展示View */
	final void setAdImageView(ImageView view) {
		AdLog.enter();
		try {
			// On the first call adImageView is still null, and any exception from the removal is
			// ignored.
			removeView(this.adImageView);
		} catch (Exception e) {
		}
		this.adImageView = view;
		if (view != null)
			view.setVisibility(VISIBLE);

		if (this.adImageView != null && viewAnimator != null) {
			// 添加广告图片
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The animator is given id 100 so that the image's ALIGN_RIGHT rule can refer to it.
			int id = 100;
			viewAnimator.setId(id);
			params.addRule(RelativeLayout.ALIGN_RIGHT, id);
			view.setBackgroundColor(Color.TRANSPARENT);
			addView(view, params);
		} else {
			addView(view);
		}
	}

	/** 将广告图片组设置到广告条展示View */
	final void setAds(AdItem[] adItems) {
		AdLog.enter();
		if (viewAnimator == null || adItems == null) {
			AdLog.warn(TAG,
					viewAnimator == null ? "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01"
							: "\u8981\u6dfb\u52a0\u7684view\u4e0d\u662f\u5e7f\u544a");
			return;
		}

		// Keeps only the ad now on screen and drops older children, so the next showNext moves
		// from the visible ad to the new items.
		View currentView = viewAnimator.getCurrentView();
		if (currentView != null) {
			viewAnimator.removeAllViews();
			viewAnimator.addView(currentView);
		}
		
		// maxAds is at least 2, for example 5 items give 5 and 1 item gives 2. showNextAd uses it
		// to trim the pool.
		maxAds = Math.max(adItems.length, 2);
		for (int i = 0; i < adItems.length; i++) {
			AdItem adItem = adItems[i];
			if (adItem != null) {
				adItem.setAdView(this);
				viewAnimator.addView(adItem);
			}
		}
	}

	/** 刷新广告 */
	final void refreshAds() {
		if (controller != null) {
			controller.refresh();
		}
	}

	/** 展示下一条广告 */
	final void showNextAd() {
		AdLog.enter();
		if (viewAnimator != null) {
			// 清除多余的广告，防止内存占用过多
			if (viewAnimator.getChildCount() > maxAds) {
				int currentIndex = viewAnimator.getDisplayedChild();
				viewAnimator.removeViews(0, currentIndex);
				viewAnimator.setDisplayedChild(0);
			}

			AdLog.debug();

			// Picks one of three in/out animation pairs when fading is enabled, or one of two
			// otherwise.
			int index = Math.abs(new Random().nextInt() + 1)
					% (fadeImage ? 3 : 2);
			viewAnimator.setInAnimation(AdViews.inAnimation(index));
			viewAnimator.setOutAnimation(AdViews.outAnimation(index));

			// ViewAnimator.showNext wraps back to the first child after the last one.
			viewAnimator.showNext();

			// 回调广告侦听器的回调方法，通知客户端广告条已经刷新
			if (statusListener != null) {
				statusListener.onRefreshAd();
			}
		} else {
			AdLog.warn(TAG, "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01");
		}
	}

	/**
	 * 删除广告池视图中所有广告
	 */
	final void clearAds() {
		AdLog.enter();
		if (viewAnimator != null) {
			viewAnimator.removeAllViews();
		} else {
			AdLog.warn(TAG, "\u5e7f\u544a\u6c60view \u4e3a\u7a7a\uff01\uff01\uff01");
		}
	}

	/** 通知失败 */
	final void notifyFail() {
		if (statusListener != null) {
			statusListener.onFail();
		}
	}

	/** 通知点击 */
	final void notifyClick() {
		if (statusListener != null) {
			statusListener.onClick();
		}
	}

	/** 获取广告条的高度 */
	public int getAdBarHeight() {
		return AdConfig.adBarHeight;
	}

	/** 获取广告条的宽度 */
	public int getAdBarWidth() {
		return AdConfig.adBarWidth;
	}

	/** 获取刷新广告的错误信息 */
	public String getError() {
		// Returns null when there is no controller.
		if (controller == null)
			return null;
		return controller.getError();
	}

	/** 获取是否渐变显示广告条图片 */
	public boolean getFadeImage() {
		return fadeImage;
	}

	/** 获取广告的刷新时间间隔（秒） */
	public int getFreshInterval() {
		// Returns -1 when there is no controller.
		if (controller == null)
			return -1;
		return controller.getInterval();
	}

	/** 获取是否显示关闭全屏广告的按钮 */
	public boolean getShowCloseButton() {
		return showCloseButton;
	}

	/** 接收到广告条后，通知客户端 */
	final void notifyReceiveAd() {
		if (statusListener != null) {
			statusListener.onReceiveAd();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		AdLog.enter();
		// The controller runs only while the window is visible and is stopped when the window
		// becomes INVISIBLE or GONE.
		if (visibility == View.VISIBLE) {
			if (controller != null) {
				controller.start();
			}
		} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
			if (controller != null) {
				controller.stop();
			}
		}
		
		// fullScreenShowing is static and is set before any loading, so only the first qualifying
		// visibility change in the process tries the full-screen ad, whether or not it succeeds.
		if (AdConfig.fullScreenRequested && !fullScreenShowing) {
			fullScreenShowing = true;
			if (context instanceof Activity) {
				// The window flags are saved before FLAG_FULLSCREEN may be added, so the state
				// from before the overlay can be checked later.
				windowFlags = ((Activity) context).getWindow().getAttributes().flags;
			}
			
			// 展示全屏广告图片
			JSONObject object = AdConfig.getFullScreenConfig();
			if (object != null) {
				String imageUrl = null;
				String reportUrl = null;
				int showTimeSeconds = 0;
				try {
					imageUrl = (String) object.get("url");
					reportUrl = object.getString("reporturl");
					showTimeSeconds = Integer.parseInt(object.getString("showtime"));
				} catch (Exception e) {
					e.printStackTrace();
					showTimeSeconds = 0;
				}
				// Clamps the display time to 5–8 seconds. A missing or unparsable showtime becomes
				// 0 and then 5, and 12 becomes 8.
				if (showTimeSeconds < 5) {
					showTimeSeconds = 5;
				} else if (showTimeSeconds > 8) {
					showTimeSeconds = 8;
				}
				
				if (imageUrl != null) {
					byte[] bytes = null;
					try {
						bytes = AdImageLoader.load(context, imageUrl);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bytes != null) {
						// 向上查找直到根View的直接子View
						ViewParent p = viewAnimator;
						// Climbs from the animator until the next parent is the root view. At the
						// end p is the root's direct child, so p.getParent() is the root itself.
						while (true) {
							ViewParent next = p.getParent();
							if (next == this.getRootView()) {
								break;
							}
							p = next;
						}
						View parent = (View) p.getParent();
						// The overlay is added only when the root is a FrameLayout. Otherwise
						// control falls through to the close listener with false.
						if (parent instanceof FrameLayout) {
							// Cancels a timer left from an earlier overlay before a new one is
							// created.
							if (timer != null) {
								timer.cancel();
								timer.purge();
								timer = null;
							}
							// 替换新的配置
							AdConfig.applyConfig(object);
							
							ImageView imageView = AdViews.createImageView(getContext(), bytes, AdConfig.adWidth, AdConfig.adHeight);
							if (imageView != null) {
								FrameLayout wrapper = new FrameLayout(getContext());
								imageView.setOnTouchListener(new AdTouchListener());
							    // 隐藏状态栏
								if (!AdViews.hasWindowFlag(windowFlags)) {
									if (context instanceof Activity) {
										((Activity) context).getWindow().addFlags(
												WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								}
								
								wrapper.addView(imageView, AdViews.fillParams);
								ImageView closeButton = showCloseButton ? AdViews.createCloseButton(getContext()) : null;
								if (closeButton != null) {
									closeButton.setOnClickListener(new AdClickListener(this));
									FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdViews.fullSizeParams);
									params.gravity = Gravity.TOP | Gravity.LEFT;
									int margin = AdViews.dpToPx(4);
									params.setMargins(margin, margin, margin, margin);
									wrapper.addView(closeButton, params);
								}

								((FrameLayout) parent).addView(wrapper, AdViews.fillParams);

								// 记录显示全屏广告的View
								this.fullScreenView = wrapper;
								
								// The delay is in milliseconds: for example, 6 seconds becomes
								// 6000 ms before closeTask runs.
								timer = new Timer();
								// 通过timer进行时间控制，时间到后销毁全屏显示的Overlay
								timer.schedule(closeTask, showTimeSeconds * 1000);
								
								if (fullScreenAdCloseListener != null) {
									// true tells the listener that the overlay was actually added.
									fullScreenAdCloseListener.fullScreenAdClose(true);
								}

								if (reportUrl != null && reportUrl.length() > 0) {
									AdReporter.report("", reportUrl);
								}
								// Returning here skips the false notification below.
								return;
							}
						}
					}
				}
			}
			
			if (fullScreenAdCloseListener != null) {
				// Reached when the config, image, root layout or image view was unavailable.
				fullScreenAdCloseListener.fullScreenAdClose(false);
			}
		}
	}

	/** 设置广告侦听器 */
	public void setAdStatusListener(AdStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	/** 设置是否渐变显示广告条图片 */
	public void setFadeImage(boolean fadeImage) {
		this.fadeImage = fadeImage;
	}

	/** 设置广告刷新时间间隔 */
	public void setFreshInterval(int seconds) {
		if (controller != null) {
			controller.setInterval(seconds);
		}
	}

	/** 设置全屏广告关闭后，接收所有动作的侦听器 */
	public void setFullScreenAdCloseListener(FullScreenAdCloseListener listener) {
		fullScreenAdCloseListener = listener;
	}

	/** 设置是否显示关闭全屏广告的按钮 */
	public void setShowCloseButton(boolean showCloseButton) {
		this.showCloseButton = showCloseButton;
	}

	/** 设置AdController的状态Handler */
	public void setStateHander(Handler handler) {
		if (controller != null) {
			controller.setHandler(handler);
		}
	}

	/** 显示全屏广告 */
	public void showFullScreenAd() {
		// The flag is read by the next onWindowVisibilityChanged, which shows the overlay only if
		// no full-screen attempt has been made yet.
		AdConfig.fullScreenRequested = true;
		if (controller != null) {
			controller.show();
		}
	}
}
