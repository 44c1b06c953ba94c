package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.lanmetro.common.library.R;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class QCL_ScreenUtil {

	private static final String TAG = "QCL_ScreenUtil";
	
	public static int getScreenWidth(Activity context) {
		if (context == null) return -1;

		int width = -1;
		
		Display display = context.getWindowManager().getDefaultDisplay();
		DisplayMetrics  dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		int height = dm.heightPixels;
				
		// Between ICS and JB MR1 the raw size is read through reflection; from JB MR1 on,
		// getRealSize is used. Both include the system bars, unlike DisplayMetrics. A reflection
		// failure is ignored and the DisplayMetrics width is kept. A null activity returns -1.
		if(QCL_AndroidVersion.isICSOrLater() && !QCL_AndroidVersion.isJellyBeanMR1OrLater()) {
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRawWidth");
                width = (Integer) method.invoke(display);
                method = c.getMethod("getRawHeight");
                height = (Integer) method.invoke(display);
            } catch(Exception ex) {
            }
        }else if(QCL_AndroidVersion.isJellyBeanMR1OrLater()) {
            try {
                Point outSize = new Point();
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealSize", Point.class);
                method.invoke(display, outSize);
                width = outSize.x;
                height = outSize.y;
            } catch(Exception ex) {
            }
        }
		return width;
	}
	
	public static int getScreenHeight(Activity context) {
		if (context == null) return -1;

		int height = -1;
		
		Display display = context.getWindowManager().getDefaultDisplay();
		DisplayMetrics  dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		height = dm.heightPixels;
				
		// Same lookup as getScreenWidth, returning the height. A reflection failure keeps the
		// DisplayMetrics height, and a null activity returns -1.
		if(QCL_AndroidVersion.isICSOrLater() && !QCL_AndroidVersion.isJellyBeanMR1OrLater()) {
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRawWidth");
                width = (Integer) method.invoke(display);
                method = c.getMethod("getRawHeight");
                height = (Integer) method.invoke(display);
            } catch(Exception ex) {
            }
        } else if(QCL_AndroidVersion.isJellyBeanMR1OrLater()) {
            try {
                Point outSize = new Point();
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealSize", Point.class);
                method.invoke(display, outSize);
                width = outSize.x;
                height = outSize.y;
            } catch(Exception ex) {
            }
        }
		return height;
	}
	
	public static int[] getScreenSize(WindowManager wm) {
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int[] size = new int[2];
		size[0] = dm.widthPixels;
		size[1] = dm.heightPixels;
		return size;
	}
	
	public static double getScreenInch(WindowManager wm) {
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// widthPixels/xdpi divides by a float, giving physical inches. For 1080x1920 at xdpi =
		// ydpi = 440 that is about 2.455 and 4.364, a diagonal of about 5.01.
		double diagonalPixelsX = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi, 2) + Math.pow(dm.heightPixels/dm.ydpi, 2));
		// densityDpi is an int, so this is integer division. For 1080x1920 at 480 dpi it gives 2
		// and 4, a diagonal of about 4.47. The larger of the two estimates is returned.
		double diagonalPixelsDpi = Math.sqrt(Math.pow(dm.widthPixels/dm.densityDpi, 2) + Math.pow(dm.heightPixels/dm.densityDpi, 2));
		if(diagonalPixelsX>diagonalPixelsDpi)
			return diagonalPixelsX;
		else
			return diagonalPixelsDpi;
	}
	
	/**
	 * @param context
	 * @param windowToken Window token for hide software keyboard
	 */
	public static void hideSoftInput(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides only while an input method is accepting text; otherwise this only logs.
        if (imm.isAcceptingText()) { 
        	DebugLog.log("Software Keyboard was shown");
            imm.hideSoftInputFromWindow(windowToken, 0);         
        } else {
        	DebugLog.log("Software Keyboard was not shown");
        }
	}
	
	/**
	 * Compares the current window metrics. A square size counts as portrait, and a null activity
	 * as not landscape.
	 */
	public static boolean isLandscapeMode(Activity activity) {
		if(activity==null)
			return false;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height=displaymetrics.heightPixels;
		int width=displaymetrics.widthPixels;
		if(width>height) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check current is in landscape mode or not
	 * @param context Context
	 * @return true if current is landcape mode.
	 */
	public static boolean isLandscapeMode(Context context) {
		// Reads the configuration, so it can differ from the Activity overload, which compares
		// display metrics.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * If android version is lower than 4.4, don't apply translucent to system bar
	 */
	public static boolean canSystemBarBeTranslucent() {
		return QCL_AndroidVersion.isKitKatOrLater();
	}
	
	public static boolean isStatusBarTranslucentEnabled(Activity activity) {
		if(activity == null)
			return false;
		if(QCL_AndroidVersion.isKitKatOrLater()) {
			int flags = activity.getWindow().getAttributes().flags;
			return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		}
		return false;
	}
	
	/**
	 * If android version is lower than Android 4.4, i.e. you can't use this method
	 * @param activity {@link Activity}
	 * @param enabled {@link true} - turn on translucent status bar, {@link false} - turn off translucent status bar
	 * @return {@link true} - success. {@link false} - fail, maybe it is not android version 4.4 api level 19 or later
	 */
	public static boolean enableStatusBarTranslucent(Activity activity, boolean enabled) {
		return enableStatusBarTranslucent(activity, enabled, false);
	}
	
	/**
	 * {@code isForcelayout} Editext would obe screen size and when the mobie version is above than 
	 * android 5.0, the EditText cant be show completely.
	 */
	public static boolean enableStatusBarTranslucent(Activity activity, boolean enabled, boolean isForcelayout) {
		if(activity == null || !QCL_AndroidVersion.isKitKatOrLater())
			return false;
		return hideStatusBar(activity.getWindow(), enabled, isForcelayout);
	}
	
	public static boolean hideStatusBar(Window window, boolean enabled, boolean isForcelayout) {
		if(window == null || !QCL_AndroidVersion.isKitKatOrLater())
			return false;
		if(enabled) {
			/*
             * Just to decide if show status/navigation bar behind content.
             *     With KITKAT status bar will be transparent.
             */
			if (!isForcelayout)
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				}
				// From Lollipop on, the translucent flag set just above is cleared again.
				// setStatusBarColor only takes effect with FLAG_TRANSLUCENT_STATUS off and
				// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on. LAYOUT_FULLSCREEN keeps content drawn
				// under the now transparent status bar.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(Color.TRANSPARENT);
				}
			}
		} else {
			// Disabling only clears the translucent flag. The system UI flags, the bar-background
			// flag and the transparent color set on the force-layout path stay in place.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		return true;
	}
	
	public static boolean isNavigationBarTranslucentEnabled(Activity activity) {
		if(activity == null)
			return false;
		if(QCL_AndroidVersion.isKitKatOrLater()) {
			int flags = activity.getWindow().getAttributes().flags;
			return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
		}
		return false;
	}
	
	/**
	 * If android version is lower than Android 4.4, i.e. you can't use this method
	 * @param activity {@link Activity}
	 * @param enabled {@link true} - turn on translucent navigation bar, {@link false} - turn off translucent navigation bar
	 * @return {@link true} - success. {@link false} - fail, maybe it is not android version 4.4 api level 19 or later
	 */
	public static boolean enableNavigationBarTranslucent(Activity activity, boolean enabled) {
		if(activity == null || !QCL_AndroidVersion.isKitKatOrLater())
			return false;
		if(enabled) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		return true;
	}
	
	/**
	 * Get status bar height, not including action bar/tool bar height
	 * 0 will be returned if it throws exception or no such resource.
	 * 
	 * @param context {@link Context}, you should ensure it is almost alive when call to this pethod.
	 * @return {@code int}, status bar height. Notice that we just use 0 as default value
	 */
	@SuppressWarnings("JavadocBlankLines")
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// getIdentifier returns 0 when the framework has no such dimen, so the result stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			try {
				result = context.getResources().getDimensionPixelSize(resourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	    return result;
	}

	/**
	 * Get action bar height from the current theme
	 * @param context {@link Context}
	 * @return {@code int}, action bar height. Notice that we just use 0 as default value
	 */
	public static int getActionBarHeight(Context context) {
		int height = 0;
		TypedArray typedArray;
		try {
			// The library's actionBarSize attribute is tried first. If obtaining it throws, the
			// framework attribute is used instead.
			typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
		} catch (Exception e) {
			DebugLog.log(e);
			// Fall back to the framework attribute
			typedArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		}
		if(typedArray == null)
			return 0;
		try {
			// Returns 0 if the theme does not define the attribute; a fractional pixel value is
			// truncated.
			height = (int) typedArray.getDimension(0, 0);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Recycled on every path after the null check, since TypedArrays are pooled.
		typedArray.recycle();
		return height;
	}
	
	/**
	 * Get navigation bar height from the system dimension resource.
	 * 
	 * @param context
	 * @param portrait
	 * @return {@code int}, navigation bar height. Notice that we just use 0 as default value
	 */
	@SuppressWarnings("JavadocBlankLines")
	public static int getNavigationBarHeight(Context context, boolean portrait) {
		int result = 0;
		int resourceId;
		// The portrait flag only selects which framework dimen is read. A missing resource gives
		// 0.
		String res_name = portrait ? "navigation_bar_height" : "navigation_bar_height_landscape";
		resourceId = context.getResources().getIdentifier(res_name,"dimen", "android");
		if (resourceId > 0) {
			try {
				result = context.getResources().getDimensionPixelSize(resourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Get navigation bar width from the system dimension resource.
	 * @param context
	 * @return {@code int}, navigation bar width. Notice that we just use 0 as default value
	 */
	public static int getNavigationBarWidth(Context context) {
		int result = 0;

		int resourceId;
		String res_name = "navigation_bar_width";
		resourceId = context.getResources().getIdentifier(res_name,"dimen", "android");
		if (resourceId > 0) {
			try {
				result = context.getResources().getDimensionPixelSize(resourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Android 5.0 api level 21 or later
	 * @param view {@link View}
	 * @param radius {@code int}
	 */
	public static void setClipViewCornerRadius(View view, final int radius) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        	return;
        
		if(view == null)
			return;
		
		if (radius <= 0)
			return;
		
		view.setOutlineProvider(new ViewOutlineProvider() {

			@Override
			public void getOutline(View view, Outline outline) {
				 // Uses the view's size at each outline request, so the rounded clip follows later
				 // resizes. A radius of 0 or less leaves any existing outline provider unchanged.
				 outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
			}
		});
		view.setClipToOutline(true);
	}
	
	/**
	 * There are three mode of UI screen for device has bottom navigation bar. Including portrait,landscape left, landscape right.
	 * We have two design of navigation bar on right, one for tabltet and other is mobile.
	 * @param activity {@link Activity}
	 * @return true: navigation bar is on right side of screen. false: the other situation.
	 */
	public static boolean isNavigationBarOnRightSide(Activity activity) {
		// Checks run in order: no navigation bar, then portrait, then tablet. Only a landscape
		// phone with a navigation bar returns true.
		if (!QCL_AndroidDevice.hasNavigationBar(activity)) {
            return false;
        }
		
		/**
		 * navigation bar on right side appears only landscape mode.
		 */
		if (!isLandscapeMode(activity)) {
            return false;
        }
		
		/**
		 * Navigation bar on right side only for mobile
		 */
		if (!QCL_AndroidDevice.isTable(activity)) {
            return true;
        } else {
            return false;
        }
	}
	
	/**
	 * Phone unnotch landscape and notch portrait do not have to add status bar height
	 * @param context {@link Context}
	 * @param viewGroup {@link ViewGroup}
	 * @param addStatusBarHeight {@code boolean} Add status bar height or not
	 * @return {@link boolean} {@code true} - success, {@code false} - fail
	 */
	public static boolean addPaddingForStatusBarHeight(Context context, ViewGroup viewGroup, boolean addStatusBarHeight) {
        return addPaddingForStatusBarHeight(context, viewGroup, addStatusBarHeight, -1);
    }

    /**
     * Phone unnotch landscape and notch portrait do not have to add status bar height
     * @param context {@link Context}
     * @param viewGroup {@link ViewGroup}
     * @param addStatusBarHeight {@code boolean} Add status bar height or not
     * @param height {@code int} A fixed height
     * @return {@link boolean} {@code true} - success, {@code false} - fail
     */
    public static boolean addPaddingForStatusBarHeight(Context context, ViewGroup viewGroup, boolean addStatusBarHeight, int height) {
        if(context == null || viewGroup == null)
            return false;
        int statusBarHeight = QCL_ScreenUtil.getStatusBarHeight(context);

		/*
		 * A fixed height is applied through layout params, including status bar height if it is added.
		 */
		ViewGroup.LayoutParams viewGroupLayoutParams = viewGroup.getLayoutParams();
        // Only a positive height changes the layout params. For example, 56 px plus a 24 px status
        // bar gives 80 px. The -1 overload never touches the layout height.
        if(height > 0) {
            viewGroupLayoutParams.height = height + (addStatusBarHeight ? statusBarHeight : 0);
            viewGroup.setLayoutParams(viewGroupLayoutParams);
        }
        // The top padding is replaced, not added to: it becomes the status bar height, or 0 when
        // addStatusBarHeight is false. The other three paddings are kept.
        viewGroup.setPadding(viewGroup.getPaddingLeft(), (addStatusBarHeight ? statusBarHeight : 0), viewGroup.getPaddingRight(), viewGroup.getPaddingBottom());
        return true;
    }

	/**
	 * There are three mode of UI screen for device has bottom navigation bar. Including portrait,landscape left, landscape right.
	 * We have two design of navigation bar on right, one for tabltet and other is mobile.
	 * @param activity {@link Activity}
	 * @param viewGroup {@link ViewGroup} 
	 * @return true: margin is changed. false: the other situation.
	 */
	public static boolean setMarginForNavigationBarOnRightSide(Activity activity, ViewGroup viewGroup, boolean addNavigationBarWidth) {
		return setMarginForNavigationBarOnRightSide(activity, viewGroup, addNavigationBarWidth, 0);
	}

	/**
	 * There are three mode of UI screen for device has bottom navigation bar. Including portrait,landscape left, landscape right.
	 * We have two design of navigation bar on right, one for tabltet and other is mobile.
	 * @param activity {@link Activity}
	 * @param viewGroup {@link ViewGroup}
	 * @return true: margin is changed. false: the other situation.
	 */
	public static boolean setMarginForNavigationBarOnRightSide(Activity activity, ViewGroup viewGroup, boolean addNavigationBarWidth, int rightMargin) {
		if(activity == null || viewGroup == null)
			return false;

		if (!QCL_ScreenUtil.canOverlaySystemBar() ||  // 1. not overlaySystemBar, so it doesn't have navigation bar
				!QCL_AndroidDevice.hasNavigationBar(activity) || // 2. no navigation bar
				QCL_AndroidDevice.isTable(activity)) { // 3. table view design for right side is different
			return false;
		}

		// The cast requires the view's layout params to be MarginLayoutParams; otherwise a
		// ClassCastException is thrown.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)viewGroup.getLayoutParams();
		// The navigation bar width is used only when requested and in landscape. Otherwise the
		// margin end becomes rightMargin, which is 0 in the short overload.
		MarginLayoutParamsCompat.setMarginEnd(marginLayoutParams, addNavigationBarWidth && QCL_ScreenUtil.isLandscapeMode(activity) ? QCL_ScreenUtil.getNavigationBarWidth(activity) : rightMargin);

		viewGroup.setLayoutParams(marginLayoutParams);
		return true;
	}

	public static boolean setMarginForNavigationBarOnLeftRight(Activity activity, ViewGroup viewGroup, boolean needToSet, int leftMargin, int rightMargin) {
		if(activity == null || viewGroup == null)
			return false;

		if (!QCL_ScreenUtil.canOverlaySystemBar() ||  // 1. not overlaySystemBar, so it doesn't have navigation bar
				!QCL_AndroidDevice.hasNavigationBar(activity) || // 2. no navigation bar
				QCL_AndroidDevice.isTable(activity)) { // 3. table view design for right side is different
			return false;
		}

		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)viewGroup.getLayoutParams();

		// When needToSet is false, both margins are reset to 0 and the given values are ignored.
		MarginLayoutParamsCompat.setMarginStart(marginLayoutParams, !needToSet ? 0 : leftMargin);
		MarginLayoutParamsCompat.setMarginEnd(marginLayoutParams, !needToSet ? 0 : rightMargin);

		viewGroup.setLayoutParams(marginLayoutParams);
		return true;
	}

	/**
	 * There are three mode of UI screen for device has bottom navigation bar. Including portrait,landscape left, landscape right.
     * For example, you have controlBar at the bottom of screen and it would be cover by navigation bar if you didn't change it margin.
	 * @param activity {@link Activity}
	 * @param viewGroup {@link ViewGroup} 
	 * @return result {@code boolean} success:true, fail:false
	 */
	public static boolean changeMarginRightBottomForNavigationBar(Activity activity, ViewGroup viewGroup) {
		return changeMarginRightBottomForNavigationBar(activity, viewGroup, 0, 0);
	}

	/**
	 * There are three mode of UI screen for device has bottom navigation bar. Including portrait,landscape left, landscape right.
	 * For example, you have controlBar at the bottom of screen and it would be cover by navigation bar if you didn't changing margin.
	 * @param activity {@link Activity}
	 * @param viewGroup {@link ViewGroup}
	 * @param marginRight layout param marginRight from xml
	 * @param marginBottom layout param marginBottom from xml
	 * @return result {@code boolean} success:true, fail:false
	 */
	public static boolean changeMarginRightBottomForNavigationBar(Activity activity, ViewGroup viewGroup, int marginRight, int marginBottom) {
		if(activity == null || viewGroup == null)
			return false;
		
		if (!QCL_ScreenUtil.canOverlaySystemBar() ||  // 1. not overlaySystemBar, so it doesn't hava navigation 
				!QCL_AndroidDevice.hasNavigationBar(activity)) { // 2. no navigation bar
			return false;
		}
		
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)viewGroup.getLayoutParams();
		final boolean isLandscape = QCL_ScreenUtil.isLandscapeMode(activity);
		// Tablets and portrait keep the bar at the bottom, so the bottom margin takes the bar
		// height. In landscape a tablet reads the landscape height resource. A landscape phone has
		// the bar on the right, so its width goes to the right margin.
		if(QCL_AndroidDevice.isTable(activity) || !isLandscape) { // 1. table, 2. prtrait
			marginLayoutParams.rightMargin = marginRight;
			marginLayoutParams.bottomMargin = QCL_ScreenUtil.getNavigationBarHeight(activity, !isLandscape);
		} else { // 3. mobile landscape view
			marginLayoutParams.rightMargin = QCL_ScreenUtil.getNavigationBarWidth(activity);
			marginLayoutParams.bottomMargin = marginBottom;
		}
		viewGroup.setLayoutParams(marginLayoutParams);
		return true;
	}
	
	/**
	 * To check that activity is full screen
	 * @param activity {@link Activity} 
	 * @return {@link boolean} {@code true} is full screen, {@code false} is not full screen
	 */
	public static boolean isFullScreen(Activity activity) {
		// Before KitKat this returns false even if FLAG_FULLSCREEN is set.
		if(activity == null || !QCL_AndroidVersion.isKitKatOrLater())
			return false;
		
		int flags = activity.getWindow().getAttributes().flags;
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
	
	/**
	 * To enable or disable full screen
	 * @param activity {@link Activity} 
	 * @param isEnable {@link boolean} {@code true} is full screen, {@code false} is not full screen
	 * @return {@link boolean} {@code true} fullscreen success, {@code false} fullscreen fail
	 */
	public static boolean enableFullScreen(Activity activity, boolean isEnable) {
		if(activity == null)
			return false;
		if(isEnable) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return true;
	}
	
	public static boolean canOverlaySystemBar() {
		return QCL_AndroidVersion.isJellyBeanOrLater();
	}
	
	/**
	 * On Android Jelly Bean or later, even there is not dedicated system bar, make system bar transparent is ok.
	 * @param activity {@link Activity} 
	 * @param isDimmedMode {@link boolean} {@code true} layout behind system bars, {@code false} system ui visible.
	 * @return {@link boolean} {@code true} success, {@code false} fail
	 */
	public static boolean enableSystemBarDimmedMode(Activity activity, boolean isDimmedMode) {
		if(activity == null || !canOverlaySystemBar()) {
			return false;
		}
		
		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		
		if(isDimmedMode) {
			// Lay out content behind navigation bar and status bar
			newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		// Apply system ui flags
		activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		return true;
	}


	/**
	 * This is for dimmed mode keeping navigation bar.
	 * Content is laid out behind status bar only.
	 *
	 * @param activity {@link Activity}
	 * @param isHideNaviBar {@link boolean} {@code true} layout behind status bar, {@code false} system ui visible.
	 * @return {@link boolean} {@code true} success, {@code false} fail
	 */
	public static boolean enableSystemBarDimmedModeHasNaviBar(Activity activity, boolean isHideNaviBar) {
		if(activity == null || !canOverlaySystemBar()) {
			return false;
		}

		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

		if(isHideNaviBar) {
			newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		// Apply system ui flags
		activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		return true;
	}

	/**
	 * From Android Jelly Bean, we can keep the whole view behind status bar,
	 * and if we don't want to make Layout resize we use SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.
	 * Navigation bar is not laid over by content.
	 * @param activity {@link Activity} 
	 * @param isFullScreen {@link boolean} {@code true} full system ui, but would be dimmmed, {@code false} system ui visible.
	 * @return {@link boolean} {@code true} fullscreen success, {@code false} fullscreen fail
	 */
	public static boolean fullscreenOnSystemBarDimmedModeHasNaviBar(Activity activity, boolean isFullScreen) {
		if(activity == null || !canOverlaySystemBar()) {
			return false;
		}
		
		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		
		if(isFullScreen) {
			// Hide navigation bar and status bar, and just tap screen one time to show them soon after that hide again.
			if(QCL_AndroidVersion.isKitKatOrLater()) {
				// IMMERSIVE exists only from KitKat on. Before that, HIDE_NAVIGATION is cleared by
				// the first touch anywhere.
				newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE;
			}
			newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// Apply system ui flags
		activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		return true;
	}
	
	/**
	 * Hide whole system bar for a dimmed view. Content is always laid out behind status bar and navigation bar.
	 * For Jelly Bean or later, we hide two bar(status bar and navigation bar) 
	 * and for KITKAT or later, the immersive flag is added.
	 * @param activity {@link Activity} 
	 * @param isFullScreen {@link boolean} {@code true} full system ui, but would be dimmmed, {@code false} system ui visible.
	 * @return {@link boolean} {@code true} fullscreen success, {@code false} fullscreen fail
	 */
	public static boolean fullscreenOnSystemBarDimmedMode(Activity activity, boolean isFullScreen) {
		if(activity == null || !canOverlaySystemBar()) {
			return false;
		}
		
		// Unlike the HasNaviBar variant, content is laid out under the navigation bar too, even
		// when the bars are shown.
		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		
		if(isFullScreen) {

			// Hide navigation bar and status bar, and just tap screen one time to show them soon after that hide again.
			if(QCL_AndroidVersion.isKitKatOrLater()) {
				newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE;
			}
			newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// Apply system ui flags
		activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		return true;
	}

	/**
	 *Returns the overall size.
	 *@param context {@link Context}
	 *@return layout size of screen
	 *{@link android.content.res.Configuration#SCREENLAYOUT_SIZE_SMALL SCREENLAYOUT_SIZE_SMALL},
	 *{@link android.content.res.Configuration#SCREENLAYOUT_SIZE_NORMAL SCREENLAYOUT_SIZE_NORMAL},
	 *{@link android.content.res.Configuration#SCREENLAYOUT_SIZE_LARGE SCREENLAYOUT_SIZE_LARGE},
	 *{@link android.content.res.Configuration#SCREENLAYOUT_SIZE_XLARGE SCREENLAYOUT_SIZE_XLARGE}
	 */
	public static int getScreenLayoutSize(Context context){

		// Only the size bits of screenLayout are kept. The switch just logs, and an undefined size
		// is returned as is.
		int screenSize = context.getResources().getConfiguration().screenLayout & 	Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				DebugLog.log("QCL_ScreenUtil - Screen layout size is small");
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				DebugLog.log("QCL_ScreenUtil - Screen layout size is normal");
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				DebugLog.log("QCL_ScreenUtil - Screen layout size is large");
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				DebugLog.log("QCL_ScreenUtil - Screen layout size is xlarge");
				break;
			default:
				DebugLog.log("QCL_ScreenUtil - Screen layout size is undefined");
				break;
		}
		
		return screenSize;
	}
	
	/**
	 * @param toolbar {@link Toolbar}
	 * @return {@code View} {@code toolbar} 's navigationIconView which is one of {@code childView}of {@code toolbar}
	 */
	public static View getToolbarNavigationIcon(Toolbar toolbar) {
		View navigationIconView = null;
		// If no content description exists, a temporary tag is set so the navigation button can be
		// found by text. That tag is removed again before returning.
		boolean hadContentDescription = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
		String navigationIconViewTag = (hadContentDescription ? toolbar.getNavigationContentDescription().toString() : "navigationIcon");
		toolbar.setNavigationContentDescription(navigationIconViewTag);
		
		//The name of the buttons is not standard so it is not possible to know the index of the Navigation Button
		ArrayList<View> possibleViews = new ArrayList<View>();
		toolbar.findViewsWithText(possibleViews, navigationIconViewTag, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if(possibleViews.size()>0) {
			navigationIconView = possibleViews.get(0);
		}
		
		// An existing description could also match other views, so the child ImageButton whose
		// drawable is the navigation icon is taken instead. If none matches, null is returned.
		if(hadContentDescription) {
			//A existing content description, look for the button showing the navigation icon
			for (int i = 0, count = toolbar.getChildCount(); i < count; i++) {
				View child = toolbar.getChildAt(i);
				if (child instanceof ImageButton) {
					ImageButton imageButton = (ImageButton) child;
					if (imageButton.getDrawable() == toolbar.getNavigationIcon()) {
						return imageButton;
					}
				}
			}
			return null;
		} else {
			toolbar.setNavigationContentDescription(null);
		}
		
		return navigationIconView;
	}

	/**
	 * Get layout height, it support three way to get height value
	 * L1. -1 meaning match_parent, -2 meaning wrap_content = can get the value
	 * L2. ?attr type, try to convert to pixel unit = can get the value
	 * L3. dp/dip type, try to convert to pixel unit = can get the value
	 * L4. Not match above types = can't get the value, return 0
	 * @param context xml parsing is depend on activity type
	 * @param baseInflater must use context passed in to inflate baseInflater
	 * @param layout layout
	 * @return layout height. Notice that we just use 0 to as default value
     */
	@SuppressWarnings("JavadocBlankLines")
	public static int getLayoutHeight(Context context, LayoutInflater baseInflater, int layout) {
		// Reads only the root element's layout_height, because every branch breaks out of the loop
		// after the first start tag. Compiled layout XML reports match_parent and wrap_content as
		// "-1" and "-2", a theme attribute as "?" followed by its decimal resource id, and a
		// dimension as text such as "56.0dip". Any exception inside the try, including a missing
		// layout_height, yields 0.
		int layoutHeight = 0;
		int eventType;
		XmlResourceParser res = null;

		// Inflated view is measured for match_parent and wrap_content
		View groupInCamera = baseInflater.inflate(layout, null);

		try {
	        //1. read xml
			res = context.getResources().getLayout(layout);
			eventType = res.getEventType();

			//2. parsing xml
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				String tagName = res.getName();
				if (eventType == XmlResourceParser.START_TAG) {
					Log.e("TagName", tagName);
					String heightStr = res.getAttributeValue("http://schemas.android.com/apk/res/android","layout_height");
					if (heightStr.equals("-1") || heightStr.equals("-2")) { // -1 meaning match_parent, -2 meaning wrap_content
						// measure(0, 0) passes UNSPECIFIED for both axes, so the result is the
						// view's natural height, not the height a real parent would give it.
						groupInCamera.measure(0, 0);
						layoutHeight = groupInCamera.getMeasuredHeight();
						DebugLog.log("getLayoutHeight@1, layoutHeight:" + layoutHeight);
						break;
					} else if (heightStr.startsWith("?")) { //2. ?attr type
						TypedValue typedValue = new TypedValue();
						int actionBarSizeTypedArrayIndex;
						try {
							// The "?" is followed by an attribute id, not an index. For example,
							// "?2130968580" becomes 2130968580, which is then resolved through the
							// theme.
							actionBarSizeTypedArrayIndex = Integer.valueOf(heightStr.replace("?", ""));
						} catch (Exception e) {
							e.printStackTrace();
							DebugLog.log("Convert to Integer error, original value:" + heightStr);
							break;
						}
						context.getTheme().resolveAttribute(actionBarSizeTypedArrayIndex, typedValue, true);
						layoutHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
						DebugLog.log("getLayoutHeight@2, layoutHeight:" + layoutHeight);
						break;
					} else { //3. dp/dip type
						/**
						 * 1. Check is according to dp or dip to convert to pixel unit
						 * 2. Just get number out from original string value
						 */
						boolean isConvertToPx = heightStr.contains("dp") || heightStr.contains("dip");
						// Keeps digits, '.', '?' and '!', and drops unit letters. For example,
						// "56.0dip" becomes "56.0"; at density 3.0 that converts to 168 px.
						String replaceString = "[^0-9?!\\.]";
						String height = heightStr.replaceAll(replaceString,"");
						DebugLog.log("getLayoutHeight@3, height:" + height + ", isConvertToPx:" + isConvertToPx);
						if(isConvertToPx) {
							layoutHeight = convertDipToPixels(context, Float.valueOf(height));
						} else {
							// Without a dp unit the kept text must be a plain integer. A value
							// such as "20.0" from "20.0px" makes Integer.valueOf throw, and the
							// outer catch returns 0.
							layoutHeight = Integer.valueOf(height);
						}
						DebugLog.log("getLayoutHeight@3, layoutHeight:" + layoutHeight);
						break;
					}
				}
				eventType = res.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
			}
		}
		return layoutHeight;
	}

	public static int convertDipToPixels(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel for positive values. For example, 10 dp at
		// density 2.625 gives 26.25 + 0.5, which truncates to 26.
		return (int) (dipValue * scale + 0.5f);
	}

	public static Bitmap getBitmapWithSVGDrawable(Context context, int resourceId) {
		Bitmap bitmap = null;
		// Above Lollipop the vector is drawn at its intrinsic size. A size of 0 returns null, and
		// the older path decodes the resource as a bitmap.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Drawable drawable = context.getDrawable(resourceId); //returns VectorDrawable
			if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		return bitmap;
	}

	public static Bitmap getBitmapFromImageView(ImageView imageView) {
		if(imageView == null) {
			return null;
		}

		Bitmap bitmap = null;

		Drawable viewDrawable = imageView.getDrawable();

		// Get bitmap
		if (viewDrawable instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap, not a copy. Drawables other than bitmap and
			// vector give null.
			bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		} else if (viewDrawable instanceof VectorDrawable) {
			if(viewDrawable.getIntrinsicWidth() > 0 && viewDrawable.getIntrinsicHeight() > 0) {
				bitmap = Bitmap.createBitmap(viewDrawable.getIntrinsicWidth(), viewDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				viewDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				viewDrawable.draw(canvas);
			}
		}
		return bitmap;
	}

	/**
	 * Check is android day/night mode by checking configuration UIMODE_MASK
	 * @param context
	 * @return true if night mode is on
     */
	public static boolean isDarkMode(final Context context) {
		// A null context counts as not dark.
		if(context != null) {
			int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
				return true;
			}
		}
		return false;
	}

	/**
	 * WebView can support Android 10 day/night mode, by calling WebSettingsCompat.setForceDark(WebSettings, FORCE_DARK_ON/FORCE_DARK_OFF) in Android app.
	 * @param context
	 * @param webView
     */
	public static void setWebViewSupportDayNightMode(final Context context, final WebView webView) {
		if(webView == null || context == null) {
			return;
		}
		if(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)){
			// UNDEFINED is treated like NIGHT_NO. Nothing is set when the WebView cannot force
			// dark.
			switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
				case Configuration.UI_MODE_NIGHT_YES:
					WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
					break;
				case Configuration.UI_MODE_NIGHT_NO:
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
					WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
					break;
			}
		}
	}
}
