/*
 * Shared helpers for the ad views: layout params, dp conversion, the matching in and out
 * animations used to switch banners, scaled image views and the close button image. setup must run
 * with a context before dpToPx; until then density is 1, and dp converts to pixels one to one.
 * Both layout params are single static instances shared by every caller.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * 常用的View、布局参数和动画
 */
final class AdViews {

	/** 按内容大小 */
	static final ViewGroup.LayoutParams fullSizeParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/** 充满父View */
	static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private static final int ANIMATION_MS = 500;

	private static float density = 1f;

	private AdViews() {
	}

	static void setup(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	static int dpToPx(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 7 dp at density
		// 1.5 gives 10.5+0.5 = 11.
		return (int) (dp * density + 0.5f);
	}

	/** 第index种进入动画：0 从右侧滑入，1 从上方滑入，2 渐变 */
	static Animation inAnimation(int index) {
		Animation animation;
		if (index == 0) {
			// X goes from one full parent width (1f) to 0, so the new banner slides in from off
			// the right edge.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		} else if (index == 1) {
			// Y goes from -1 parent height to 0, so the banner drops in from just above the top.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
					Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f);
		} else {
			// Any index other than 0 or 1 falls back to a fade.
			animation = new AlphaAnimation(0f, 1f);
		}
		animation.setDuration(ANIMATION_MS);
		return animation;
	}

	/** 第index种退出动画：0 向左侧滑出，1 向下方滑出，2 渐变 */
	static Animation outAnimation(int index) {
		Animation animation;
		if (index == 0) {
			// Mirrors in-animation 0: X goes from 0 to -1 parent width, so the old banner leaves
			// to the left while the new one comes in from the right.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		} else if (index == 1) {
			// Y goes from 0 to 1 parent height, so the old banner falls out of the bottom while
			// the new one drops in from above.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
		} else {
			animation = new AlphaAnimation(1f, 0f);
		}
		// Same 500 ms as the in animations, so the outgoing and incoming banners finish together.
		animation.setDuration(ANIMATION_MS);
		return animation;
	}

	/** 按给定大小显示图片的ImageView，图片无法解码时返回null */
	static ImageView createImageView(Context context, byte[] bytes, int width, int height) {
		// decodeByteArray returns null for bytes it cannot decode, which the next check turns into
		// a null view.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			return null;
		}
		ImageView imageView = new ImageView(context);
		// The bitmap is scaled to exactly width by height, with no regard to aspect ratio, and
		// FIT_CENTER then fits that bitmap into the view's bounds.
		imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imageView;
	}

	/** Window属性中是否已有全屏标志 */
	static boolean hasWindowFlag(int flags) {
		// Nonzero exactly when the FLAG_FULLSCREEN bit is set, whatever other bits flags carries.
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** 关闭全屏广告的按钮 */
	static ImageView createCloseButton(Context context) {
		// Loaded as a class-path resource next to this class, not as an Android resource. A
		// missing or undecodable image gives null, so callers must cope with having no close
		// button.
		InputStream in = AdViews.class.getResourceAsStream("close.png");
		Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
		if (bitmap == null) {
			return null;
		}
		ImageView button = new ImageView(context);
		button.setImageBitmap(bitmap);
		button.setClickable(true);
		return button;
	}
}
