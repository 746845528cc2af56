/*
 * Shows a paged home screen of app shortcuts in a swipeable pager with page dots, plus a hotseat
 * row of tab buttons, a title taken from server custom info, and a VPN switch. On create it works
 * out how many grid cells fit the screen and registers one Handler with the store manager, the
 * receiver, Authentication and the VPN holder. It then starts init, which loads data on a worker
 * thread. Results come back as handler messages that update the title, the VPN switch, the update
 * prompt or the app pages. loadAppsOnUI rebuilds the pages on a background thread and hands each
 * page's views to the UI thread through mTmpViews and the mTmpFlagFinished flag, with reloads
 * serialized by mLoadingLock.
 */
package com.zenlevik.launcher;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevik.appstore.AddrSelectorActivity;
import com.zenlevik.appstore.AppInfo;
import com.zenlevik.appstore.AppStoreActivity;
import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.AppStoreManager.CustomInfo;
import com.zenlevik.appstore.AppStoreManager.VPNInfo;
import com.zenlevik.appstore.AppStoreReceiver;
import com.zenlevik.appstore.Authentication;
import com.zenlevik.appstore.GlobalConstants;
import com.zenlevik.appstore.InstalledApps;
import com.zenlevik.appstore.SplashActivity;
import com.zenlevik.appstore.UpdateActivity;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.CellLayout.LayoutParams;
import com.zenlevik.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LauncherActivity extends Activity
{

	/**
	 * Log tag, used for the browser-failure and custom-info messages.
	 */
	public static final String Tag = "LauncherActivity";

	/**
	 * Boolean intent extra; when true, onNewIntent runs init again on the existing activity.
	 */
	public static final String NEED_INIT = "NEED_INIT";
	
	/**
	 * Boolean intent extra read by init to choose between loading settings first and asking for
	 * custom info directly.
	 */
	public static final String LOAD_SETTING = "LOAD_SETTING";

	private BounceBackViewPager mViewPager;
	private LinearLayout mPageNavigator;
	private Drawable mSelectedNavigator;
	private Drawable mUnSelectedNavigator;
	private TextView mTitle;
	private LayoutInflater mInflater;
	/**
	 * Pages shown by the pager adapter, in order; filled only on the UI thread by addViewsToUI and
	 * cleared at the start of each reload.
	 */
	private List<CellLayout> mPages = new ArrayList<CellLayout>();

	private View mBgRefresh;
	private Switch mSwtVpn;
	private Hotseat mHotseat;

	/**
	 * Extra pixels added to each cell's width and height so the grid fills the space that is left
	 * over; set by loadConfig.
	 */
	private int mExtraWidth = 0;
	private int mExtraHeight = 0;
	private int mMaxCellCountX;
	private int mMaxCellCountY;
	/**
	 * Cells per page, mMaxCellCountX times mMaxCellCountY, used both for page count and to cap
	 * each page's fill.
	 */
	private int mMaxCellCount;

	/**
	 * Set when an apps-updated message arrives while the activity is stopped, so onResume reloads
	 * the pages later.
	 */
	private boolean mNeedUpdateApps = false;
	private boolean mIsActive = false;
	private View mLayoutNoApps;
	/**
	 * Held for a whole reload so two loadAppsOnUI threads never build pages at the same time.
	 */
	private final Object mLoadingLock = new Object();
	/**
	 * Handshake between the loader thread and the UI thread: cleared before a UI step is posted,
	 * set true when it has run, and polled by the loader.
	 */
	private Boolean mTmpFlagFinished = false;
	private Map<AppInfo, TextView> mAppShortcuts = new HashMap<AppInfo, TextView>();
	/**
	 * Shortcuts built off the UI thread for the current page, waiting for addViewsToUI; guarded by
	 * synchronizing on the list itself.
	 */
	private ArrayList<LauncherItem> mTmpViews = new ArrayList<LauncherItem>();
	private ArrayList<AppInfo> mAppsDisplay = new ArrayList<AppInfo>();

	/**
	 * Holds one prepared shortcut with its packed child id and cell position until it is attached
	 * to a page on the UI thread.
	 */
	class LauncherItem
	{
		public TextView mTextView;
		public int mChildID;
		public LayoutParams mLayoutParams;

		public LauncherItem(TextView textView, int childid, LayoutParams layoutParams)
		{
			this.mTextView = textView;
			this.mChildID = childid;
			this.mLayoutParams = layoutParams;
		}
	}

	/**
	 * Receives results from the store manager, receiver, Authentication and VPN code; every
	 * message first hides the refresh overlay that init shows.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mBgRefresh.setVisibility(View.GONE);
			switch (msg.what)
			{
				case GlobalConstants.MSG_SETTINGS_GOT:
				{
					Log.i("HztLog", "MSG_SETTINGS_GOT, get custominfo");

					// The settings arrived, so custom info is fetched next; its result comes back
					// as MSG_UPDATE_CUSTOM_INFO.
					AppStoreManager.getInstance().getCustomInfoFromServer(mHandler);
					break;
				}

				case GlobalConstants.MSG_UPDATE_CUSTOM_INFO:
				{
					updateCustomInfo();
					handleUpdate();
					break;
				}

				case GlobalConstants.MSG_FAILED_GET_SETTINGS:
				{
					startSplashActivity();
					break;
				}

				case GlobalConstants.MSG_VPN_INFO:
				{
					mSwtVpn.setVisibility(View.VISIBLE);
					break;
				}

				case GlobalConstants.MSG_VPN_CONNECT_FAILED:
				{
					// The listener is detached while the switch goes back to off, so this reset
					// does not send a stop command.
					mSwtVpn.setOnCheckedChangeListener(null);
					mSwtVpn.setChecked(false);
					mSwtVpn.setOnCheckedChangeListener(mOnCheckedChangeListener);
					break;
				}

				case GlobalConstants.MSG_APPS_UPDATED:
				{
					// While stopped, the reload is only remembered; onResume carries it out.
					if (mIsActive)
					{
						mNeedUpdateApps = false;

						mHotseat.refreshBtns();
						loadAppsOnUI();
					} else
					{
						mNeedUpdateApps = true;
					}
					break;
				}

				case GlobalConstants.MSG_FAILED_GET_CUSTOMINFO_NETWORK_ERR:
				{
					String selectedAddr = GlobalSettings.getInstance().getSelectedAddress();
					// The address picker opens only when no address has been chosen yet; a saved
					// address leaves the error without action.
					if (TextUtils.isEmpty(selectedAddr))
					{
						selectAddress();
					}
					break;
				}
				
				case GlobalConstants.MSG_MESSAGE_GOT:
				{
					mHotseat.refreshBtns();
					break;
				}

				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		// Large screens and eng builds request an unspecified orientation; otherwise the requested
		// orientation is left as it is.
		if (AppStoreApplication.isScreenLarge() || Build.TYPE.contentEquals("eng"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		Authentication.getInstance().setHandler(mHandler);
		// loadComponents must run before loadConfig and the pager setup, since those use the views
		// it finds.
		loadComponents();
		AppStoreApplication.setVpnHandler(mHandler);
		AppStoreManager.getInstance().addHandler(mHandler);
		AppStoreReceiver.addHandler(mHandler);
		// Grid sizes must be known before any page is built; updateNavigator then finds no dots
		// yet.
		loadConfig();
		updateNavigator();

		getHotSeatApps(this, mHotseat, "com.zenlevik.appstore.launcher");

		mViewPager.setAdapter(mPagesAdapter);

		Log.i("HztLog", "onCreate init");

		// init shows the refresh overlay and starts the background load; the handler hides the
		// overlay on the first message.
		init();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateVpnStatus();
		updateCustomInfo();
		
		// Picks up an apps update that arrived while the activity was stopped.
		if (mNeedUpdateApps)
		{
			mNeedUpdateApps = false;
			AppStoreManager.getInstance().resetFirst();
			loadAppsOnUI();
		}

		mHotseat.refreshBtns();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the intent matters because init reads LOAD_SETTING from getIntent.
		setIntent(intent);

		Authentication.getInstance().setHandler(mHandler);
		AppStoreApplication.setVpnHandler(mHandler);

		boolean needInit = intent.getBooleanExtra(NEED_INIT, false);
		if (needInit)
		{
			Log.i("HztLog", "onNewIntent init");
			init();
		}
	}

	@Override
	public void onDestroy()
	{
		// A newer launcher may have registered its own handler since; that one stays.
		if (AppStoreApplication.getVpnHandler() == mHandler)
		{
			AppStoreApplication.setVpnHandler(null);
		}

		// Unregistered so the manager and receiver stop posting to this destroyed activity.
		AppStoreManager.getInstance().removeHandler(mHandler);
		AppStoreReceiver.removeHandler(mHandler);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);


		// Cell counts depend on screen size, so the grid is measured again and every page rebuilt.
		loadConfig();
		loadAppsOnUI();
		mHotseat.refreshCellWidth();
		mHotseat.refreshBtns();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// mIsActive is true only between onStart and onStop and decides whether MSG_APPS_UPDATED
		// reloads at once.
		mIsActive = true;
	}

	@Override
	public void onStop()
	{
		mIsActive = false;

		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the user to the home screen instead of finishing this activity.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	/**
	 * Sets the cell counts and extra cell sizes. Large screens fit as many cells as the space
	 * allows; other screens take fixed counts from resources and spread the leftover width and
	 * height over them. Example: widthScreen 1080 px, 4 columns whose base width sums to 1000 px
	 * gives mExtraWidth (1080 - 1000) / 4 = 20.
	 */
	private void loadConfig()
	{
		Resources res = getResources();

		TypedArray actionbarSizeTypedArray = obtainStyledAttributes(new int[]
		{
			android.R.attr.actionBarSize
		});
		float actionBarHeight = actionbarSizeTypedArray.getDimension(0, 0);
		actionbarSizeTypedArray.recycle();

		float systemBarHeight = res.getDimension(R.dimen.status_bar_height);
		float widthScreen = res.getConfiguration().screenWidthDp;
		float heightScreen = res.getConfiguration().screenHeightDp;

		float buttonBarHeight = res.getDimension(R.dimen.button_bar_height_plus_padding);

		widthScreen = TextUtils.dip2px(this, widthScreen);

		// Usable height is the screen height in pixels minus the status bar, the button bar and
		// the action bar.
		float heightScreenDim = TextUtils.dip2px(this, heightScreen) - systemBarHeight - buttonBarHeight - actionBarHeight;

		if (AppStoreApplication.isScreenLarge())
		{
			calculateWidth(res, widthScreen);
			calculateHeight(res, heightScreenDim);
		} else
		{
			mMaxCellCountX = res.getInteger(R.integer.max_cell_count_x);
			mMaxCellCountY = res.getInteger(R.integer.max_cell_count_y);

			int widthSum = CellLayout.widthInPortrait(res, mMaxCellCountX);
			mExtraWidth = (int) ((widthScreen - widthSum) / mMaxCellCountX);

			int heightSum = CellLayout.heightInLandscape(res, mMaxCellCountY);

			mExtraHeight = (int) ((heightScreenDim - heightSum) / mMaxCellCountY);
		}

		mMaxCellCount = mMaxCellCountX * mMaxCellCountY;
	}

	/**
	 * Grows the column count while the width for one more column still fits, using mExtraWidth to
	 * hold the last fitting total. Example: totals of 400, 600, 800 and 1000 px for 2 to 5 columns
	 * on a 900 px screen accept 2, 3 and 4, stop at 5, and give (900 - 800) / 4 = 25 extra pixels
	 * per column.
	 */
	private void calculateWidth(Resources res, float widthScreenDim)
	{
		mMaxCellCountX = 1;
		int widthSum;
		while (true)
		{
			widthSum = CellLayout.widthInPortrait(res, (mMaxCellCountX + 1));
			if (widthSum <= widthScreenDim)
			{
				mMaxCellCountX++;
				mExtraWidth = widthSum;
			} else
			{
				break;
			}
		}

		mExtraWidth = (int) ((widthScreenDim - mExtraWidth) / mMaxCellCountX);
	}

	/**
	 * Same search as calculateWidth, for rows: mExtraHeight holds the last fitting total, then
	 * becomes the leftover height divided by the row count.
	 */
	private void calculateHeight(Resources res, float heightScreenDim)
	{
		mMaxCellCountY = 1;
		int heightSum;
		while (true)
		{
			heightSum = CellLayout.heightInLandscape(res, (mMaxCellCountY + 1));
			if (heightSum <= heightScreenDim)
			{
				mMaxCellCountY++;
				mExtraHeight = heightSum;
			} else
			{
				break;
			}
		}

		mExtraHeight = (int) ((heightScreenDim - mExtraHeight) / mMaxCellCountY);
	}


	private void loadComponents()
	{
		// The action bar shows only the custom title view, whose TextView receives the custom-info
		// title.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_title);
		mTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);

		mInflater = getLayoutInflater();
		mHotseat = (Hotseat) findViewById(R.id.hotseat);
		mHotseat.setTabStrID("com.zenlevik.appstore.launcher");
		mLayoutNoApps = findViewById(R.id.layoutNoApps);
		mSelectedNavigator = getResources().getDrawable(R.drawable.navigation_spot_big);
		mUnSelectedNavigator = getResources().getDrawable(R.drawable.navigation_spot_small);
		mPageNavigator = (LinearLayout) findViewById(R.id.page_navigation);
		mBgRefresh = findViewById(R.id.bgRefresh);
		mSwtVpn = (Switch) findViewById(R.id.swtVpn);
		mSwtVpn.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mViewPager = (BounceBackViewPager) findViewById(R.id.view_pager);
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		mViewPager.setOnPageChangeListener(mPageChanged);
	}

	/**
	 * Returns true only when custom info exists and has a non-empty title; otherwise the current
	 * title stays.
	 */
	private boolean updateCustomInfo()
	{
		boolean ret = false;
		CustomInfo customInfo = AppStoreManager.getInstance().getCustomInfo();
		if (null != customInfo && !TextUtils.isEmpty(customInfo.getTitle()))
		{
			mTitle.setText(customInfo.getTitle());
			ret = true;
		}
		return ret;
	}

	private void startSplashActivity()
	{
		Intent intent = new Intent(this, SplashActivity.class);
		// EDIT_MODE is passed as true when settings could not be loaded.
		intent.putExtra("EDIT_MODE", true);
		startActivity(intent);
	}

	private void downloadAppInfo()
	{
		// Runs on its own thread so the init thread does not wait for the download.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AppStoreManager.getInstance().downloadAllAppInfo();

			}
		});
		t.start();
	}

	/**
	 * The extra size is set on CellLayout just for this inflation and reset to zero afterwards, so
	 * it applies only while this page is inflated.
	 */
	private CellLayout createLauncherPage()
	{
		CellLayout.setExtraSize(mExtraWidth, mExtraHeight);
		CellLayout layout = (CellLayout) mInflater.inflate(R.layout.launcher_page, mViewPager, false);
		layout.setGridSize(mMaxCellCountX, mMaxCellCountY);
		CellLayout.setExtraSize(0, 0);
		return layout;
	}

	/**
	 * Runs on the loader thread. It builds the shortcut but does not attach it; the view, its
	 * child id and cell params go into mTmpViews for addViewsToUI. The cell is taken row by row:
	 * with 4 columns, item 6 lands at x 2, y 1.
	 */
	private void createAppShortCut(final AppInfo app, int pageIndex, CellLayout lastPage, int lastPageItemCount)
	{
		final String title = app.getTitle();

		TextView shortCut = (TextView) mInflater.inflate(R.layout.appshortcut, lastPage, false);

		shortCut.setText(title);
		int x = lastPageItemCount % mMaxCellCountX;
		int y = lastPageItemCount / mMaxCellCountX;
		int childId = getCellLayoutChildId(0L, pageIndex, x, y, 1, 1);
		LayoutParams lp = (LayoutParams) shortCut.getLayoutParams();

		if (null == lp)
		{
			lp = new LayoutParams(x, y, 1, 1);
		} else
		{
			lp.cellX = x;
			lp.cellY = y;
			lp.cellHSpan = 1;
			lp.cellVSpan = 1;
		}

		shortCut.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// type 4: external web link
				if (app.getType() == AppInfo.TYPE_WEB)
				{
					openWebBrowser(app.getExternalUri());
				} else
				{
					if (InstalledApps.getInstance().getPackageInfo(app.getPackageName()) == null)
					{
						// An app that is not installed is passed to the store activity with
						// INTENT_SELECTED_APP set.
						AppStoreManager.getInstance().copyToFirst(app);

						Intent intent = new Intent(LauncherActivity.this, AppStoreActivity.class);
						intent.putExtra("INTENT_SELECTED_APP", true);
						startActivity(intent);
					} else
					{
						Intent intent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
						// With a launch intent the app starts through startApp; without one it is
						// started through startAppByActivity.
						if (intent != null)
						{
							InstalledApps.getInstance().startApp(LauncherActivity.this, null, app.getPackageName(), null, null);
						} else
						{
							InstalledApps.getInstance().startAppByActivity(LauncherActivity.this, app);
						}
					}
				}

			}
		});

		// Kept so a reload can find each app's view; cleared at the start of every reload.
		mAppShortcuts.put(app, shortCut);
		shortCut.setTag(app);
		mTmpViews.add(new LauncherItem(shortCut, childId, lp));
	}
		

	

	/**
	 * Adds one tab button to the hotseat at column index, and does nothing once the hotseat
	 * already holds getCountX shortcuts. The button whose package equals tabIDStr is the current
	 * tab: it gets the selected colour, and clicking it does nothing.
	 */
	public static void createAppShortCutInHotseat(final Activity activity, Hotseat hotseat, final AppInfo app, int index, final String tabIDStr)
	{
		CellLayout content = hotseat.getLayout();
		int itemCount = content.getShortCutCount();
	
		if (itemCount == hotseat.getCountX())
		{
			return;
		}
		
		final TextView shortCut = (TextView) activity.getLayoutInflater().inflate(
				R.layout.appshortcut_hotseat, content,
				false);
		
		shortCut.setText(app.getTitle());
	
		final boolean selected = tabIDStr.equals(app.getPackageName());
		if (selected)
		{
			shortCut.setTextColor(activity.getResources().getColor(R.color.tab_item_selected));
		}
	
		
		DrawablesForLauncher.getInstance().loadImage(
				new LauncherImageLoadListener(app, shortCut, selected));		
		
		
		int x = index;
		int y = 0;
		// Container 1 sets hotseat ids apart from page shortcuts, which use container 0.
		int childId = getCellLayoutChildId(1L, 0, x, y, 1, 1);
		
		LayoutParams lp = (LayoutParams) shortCut.getLayoutParams();
		if (null == lp)
		{
			lp = new LayoutParams(x, y, 1, 1);
		} else
		{
			lp.cellX = x;
			lp.cellY = y;
			lp.cellHSpan = 1;
			lp.cellVSpan = 1;
		}
		shortCut.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each known tab id opens its activity, reordered to the front without animation;
				// other ids do nothing.
				if (!selected
						&& "com.zenlevik.appstore.launcher".equals(app.getPackageName()))
				{
					Intent intent = new Intent(activity,
							LauncherActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
				} else if (!selected
						&& "com.zenlevik.appstore.allapps".equals(app.getPackageName()))
				{
					Intent intent = new Intent(activity,
							AppStoreActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
				} else if (!selected
						&& "com.zenlevik.appstore.settings".equals(app.getPackageName()))
				{
					Intent intent = new Intent(activity,
							SettingsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
				}
			}
		});

		shortCut.setTag(app);
	
		content.addViewToCellLayout(shortCut, 0, childId, lp, true);
	}

	/**
	 * Adds num dots and marks the current page; loadAppsOnUI calls it only for more than one page.
	 */
	private void createNavigators(int num)
	{
		for (int i = 0; i < num; i++)
		{
			ImageView image = (ImageView) mInflater.inflate(R.layout.navigation_spot, mPageNavigator, false);
			mPageNavigator.addView(image);
		}
		updateNavigator();
	}

	/**
	 * Shows the big dot at the pager's current index and the small one everywhere else.
	 */
	private void updateNavigator()
	{
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < mPageNavigator.getChildCount(); i++)
		{
			ImageView image = (ImageView) mPageNavigator.getChildAt(i);
			if (null != image)
			{
				if (i == current)
				{
					image.setImageDrawable(mSelectedNavigator);
				} else
				{
					image.setImageDrawable(mUnSelectedNavigator);
				}

				image.invalidate();
			}
		}
	}

	// Packs container, screen, x and y into one id, one byte each
	public static int getCellLayoutChildId(long container, int screen, int localLayoutX, int localLayoutY,
			int spanX, int spanY)
	{
		// Each value is masked to its low byte, so x 257 gives the same id as x 1, and spanX and
		// spanY do not enter the id. Example: container 1, screen 0, x 2, y 0 gives 0x01000200.
		return ((int) container & 0xff) << 24 | (screen & 0xff) << 16 | (localLayoutX & 0xff) << 8
				| (localLayoutY & 0xff);
	}

	/**
	 * nextIndex counts only the apps that are marked as hotseat apps, so the buttons fill columns
	 * from 0 with no gaps.
	 */
	public static void getHotSeatApps(Activity activity, Hotseat hotseat, String tabIDStr) {
		AppInfo app;
		int nextIndex = 0;
		int count = AppStoreManager.getInstance().getHotSeatAppsCount();
		
		for (int i=0; i<count; i++) {
			app = AppStoreManager.getInstance().getHotSeatApp(i);
			
			if (app.isHotSeatApp()) {
				createAppShortCutInHotseat(activity, hotseat, app, nextIndex, tabIDStr);
				nextIndex++;
			}
		}
	}
	

	/**
	 * Copies the apps to show, while holding the store manager's lock, so the list cannot change
	 * during the copy. An app is kept if it is installed, has priority 0 or is a web link.
	 */
	private void copyList()
	{
		try
		{
			AppStoreManager.getInstance().lock();
			mAppsDisplay.clear();

			int len = AppStoreManager.getInstance().getCount();
			Log.i("HztLog", "copyList " + len);
			for (int i = 0; i < len; i++)
			{
				AppInfo app = AppStoreManager.getInstance().get(i);


				if (app.isInstalled() || app.getPriority() == 0 || app.getType() == AppInfo.TYPE_WEB)
				{
					mAppsDisplay.add(app);
				}
			}

		} finally
		{
			AppStoreManager.getInstance().unlock();
		}
	}

	/**
	 * Rebuilds all pages. The background thread copies the list, clears the pager on the UI
	 * thread, then builds each page off the UI thread and attaches it on the UI thread. After each
	 * UI step it polls mTmpFlagFinished every 30 ms.
	 */
	private void loadAppsOnUI()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (mLoadingLock)
				{
					copyList();
					final int count = mAppsDisplay.size();
					// Pages needed, rounded up: 21 apps with 8 cells per page give 2 + 1 = 3.
					final int pageNum = count / mMaxCellCount + ((count % mMaxCellCount) > 0 ? 1 : 0);

					mTmpFlagFinished = false;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mPages.clear();
							mViewPager.setAdapter(mPagesAdapter);
							mPageNavigator.removeAllViews();
							if (pageNum > 1)
							{
								createNavigators(pageNum);
							}

							mAppShortcuts.clear();
							mTmpFlagFinished = true;

							// With no apps, the pager is hidden and the empty-state layout is
							// shown.
							if (0 == count)
							{
								mViewPager.setVisibility(View.GONE);
								mLayoutNoApps.setVisibility(View.VISIBLE);
							} else
							{
								mViewPager.setVisibility(View.VISIBLE);
								mLayoutNoApps.setVisibility(View.GONE);
							}
						}
					});

					while (!mTmpFlagFinished)
					{
						try
						{
							Thread.sleep(30);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					int updateIndex = 0;
					for (int i = 0; i < pageNum; i++)
					{
						// The first pass finds mPages empty and makes a new page; later passes
						// look at the last page and start a new one if it is full.
						int pageIndex = mPages.size() - 1;
						CellLayout lastPage;
						if (pageIndex < 0)
						{
							lastPage = createLauncherPage();
						} else
						{
							lastPage = mPages.get(pageIndex);
						}

						int lastPageItemCount = lastPage.getShortCutCount();
						if (lastPageItemCount == mMaxCellCount)
						{
							lastPage = createLauncherPage();
						}

						final CellLayout fPage = lastPage;

						// updateIndex carries the position in mAppsDisplay from one page to the
						// next.
						updateIndex = loadAppsForOnePage(count, i, updateIndex, lastPage);

						mTmpFlagFinished = false;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								addViewsToUI(fPage);
								mTmpFlagFinished = true;
							}
						});

						// Every page, the last one too, must reach mPages before the thread goes on:
						// the next pass looks at it, and the next reload reuses mTmpFlagFinished.
						while (!mTmpFlagFinished)
						{
							try
							{
								Thread.sleep(30);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}

					}

				}
			}
		});

		t.start();
	}

	/**
	 * Fills mTmpViews with up to mMaxCellCount shortcuts, starting at start, and returns the index
	 * after the last app visited. The test matches the filter in copyList. If the list size no
	 * longer equals total, no shortcuts are made and 0 is returned.
	 */
	private int loadAppsForOnePage(int total, int pageIndex, int start, CellLayout lastPage)
	{
		synchronized (mTmpViews)
		{
			mTmpViews.clear();
			int index;
			int count = mAppsDisplay.size();

			if (total != count)
			{
				index = 0;
			} else
			{
				index = start;
				int shortcutCount = 0;
				while (index < count && shortcutCount < mMaxCellCount)
				{
					AppInfo app = mAppsDisplay.get(index);

					if (app.isInstalled() || app.getPriority() == 0 || app.getType() == AppInfo.TYPE_WEB)
					{
						createAppShortCut(app, pageIndex, lastPage, shortcutCount);
						shortcutCount++;
					}

					index++;
				}
			}
			return index;
		}
	}

	/**
	 * Runs on the UI thread. It registers the page, attaches the prepared views, and resets the
	 * adapter so the pager sees the new page count. It then starts icon loading and empties
	 * mTmpViews for the next page.
	 */
	private void addViewsToUI(CellLayout page)
	{
		if (!mPages.contains(page))
		{
			mPages.add(page);
		}

		int index;
		synchronized (mTmpViews)
		{
			for (index = 0; index < mTmpViews.size(); index++)
			{
				LauncherItem item = mTmpViews.get(index);
				page.addViewToCellLayout(item.mTextView, 0, item.mChildID, item.mLayoutParams, true);
			}
		}
		mViewPager.setAdapter(mPagesAdapter);

		for (index = 0; index < mTmpViews.size(); index++)
		{
			LauncherItem item = mTmpViews.get(index);
			AppInfo app = (AppInfo) item.mTextView.getTag();
			DrawablesForLauncher.getInstance().loadImage(new LauncherImageLoadListener(app, item.mTextView));
		}

		mTmpViews.clear();
	}


	private void updateVpnStatus()
	{
		// Without VPN info the switch is hidden; with it, the switch follows the status.
		VPNInfo vpn = AppStoreManager.getInstance().getVpnInfo();
		if (vpn != null)
		{
			mSwtVpn.setVisibility(View.VISIBLE);
			int status = AppStoreManager.getInstance().getVpnStatus();
			// The listener is off while the switch follows the status, so the sync sends no command.
			mSwtVpn.setOnCheckedChangeListener(null);
			// Statuses other than connected or failed leave the switch as it is.
			switch (status)
			{
				case GlobalConstants.MSG_VPN_CONNECTED:
				{
					mSwtVpn.setChecked(true);
					break;
				}

				case GlobalConstants.MSG_VPN_CONNECT_FAILED:
				{
					mSwtVpn.setChecked(false);
					break;
				}
			}
			mSwtVpn.setOnCheckedChangeListener(mOnCheckedChangeListener);
		} else
		{
			mSwtVpn.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the refresh overlay, then loads data on a worker thread. Messages, VPN info and the
	 * app download are requested after the settings or custom-info call.
	 */
	private void init()
	{
		mBgRefresh.setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AppStoreManager.getInstance().initData();
				// With LOAD_SETTING the settings come first; the handler gets the custom info on MSG_SETTINGS_GOT.
				if (getIntent().getBooleanExtra(LOAD_SETTING, false))
				{
					Authentication.getInstance().loadSettings();
				} else
				{
					AppStoreManager.getInstance().getCustomInfoFromServer(mHandler);
				}
				AppStoreManager.getInstance().getMessageFromServer(mHandler);
				AppStoreManager.getInstance().loadVPNInfo();
				downloadAppInfo();
			}
		});

		t.start();
	}

	protected OnPageChangeListener mPageChanged = new OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			updateNavigator();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}
	};

	/**
	 * Pages are owned by mPages, and the adapter adds and removes those same views, so a view is
	 * its own key.
	 */
	protected PagerAdapter mPagesAdapter = new PagerAdapter()
	{

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getCount()
		{
			return mPages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(mPages.get(position));
			return mPages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}
	};

	private void openWebBrowser(String url)
	{
		try
		{
			String lowerUrl = url.toLowerCase();

			if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://"))
			{
				url = "http://" + url;
			}

			Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
			intentBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentBrowser.setData(Uri.parse(url));
			startActivity(intentBrowser);
		} catch (Exception e)
		{
			Toast.makeText(this, R.string.failed_find_browser, Toast.LENGTH_SHORT).show();
			Log.i(Tag, e.getMessage() + "");
		}
	}

	private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// updateVpnStatus and the handler detach this listener while they set the state from
			// code, so only the user's own toggle starts or stops the VPN.
			VPNInfo vpn = AppStoreManager.getInstance().getVpnInfo();
			if (vpn != null)
			{
				if (isChecked)
				{
					Authentication.getInstance().startVpnByMotionPro();
				}
				else
				{
					Authentication.getInstance().stopVpnByMotionPro();
				}
			}
		}
	};

	/**
	 * The result comes back in onActivityResult under REQUEST_CODE_ADDR.
	 */
	private void selectAddress()
	{
		Intent intent = new Intent(this, AddrSelectorActivity.class);
		startActivityForResult(intent, GlobalConstants.REQUEST_CODE_ADDR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// REQUEST_CODE_ADDR: address selection, REQUEST_CODE_UPDATE: update
		if (requestCode == GlobalConstants.REQUEST_CODE_ADDR)
		{
			if (resultCode == RESULT_OK)
			{
				// A chosen address restarts loading; cancelling the picker closes the launcher.
				init();
			} else
			{
				finish();
			}
		} else if (requestCode == GlobalConstants.REQUEST_CODE_UPDATE)
		{
			CustomInfo customInfo = AppStoreManager.getInstance().getCustomInfo();
			// When the update is forced, cancelling UpdateActivity closes the launcher.
			if (customInfo != null && customInfo.isForceUpdate())
			{
				if (resultCode == RESULT_CANCELED)
				{
					finish();
				}
			}
		}
	}

	/**
	 * Opens UpdateActivity when a download or install is pending. It returns whether custom info
	 * marks the update as forced, whatever the status, and false when there is no custom info.
	 */
	private boolean handleUpdate()
	{
		boolean forceUpdate = false;
		CustomInfo customInfo = AppStoreManager.getInstance().getCustomInfo();
		if (customInfo != null)
		{
			int updateStatus = customInfo.getUpdateStatus();
			if (updateStatus == CustomInfo.NEED_DOWNLOAD || updateStatus == CustomInfo.NEED_INSTALL)
			{
				mHotseat.refreshBtns();

				Intent intent = new Intent(this, UpdateActivity.class);
				startActivityForResult(intent, GlobalConstants.REQUEST_CODE_UPDATE);
			}

			if (customInfo.isForceUpdate())
			{
				forceUpdate = true;
			}
		} else
		{
			Log.e(Tag, "Failed to get Custom Info");
		}

		return forceUpdate;
	}

	/**
	 * Pages to the right fade, shrink and are shifted back against the pager's slide, so they
	 * appear to sink in place. At position 0.5: alpha 0.5, translation minus half the width, scale
	 * 0.75 + 0.25 × 0.5 = 0.875.
	 */
	public class DepthPageTransformer implements PageTransformer
	{
		private static final float MIN_SCALE = 0.75f;

		@Override
		public void transformPage(View view, float position)
		{
			int pageWidth = view.getWidth();

			// Pages fully off to either side are made invisible.
			if (position < -1)
			{
				view.setAlpha(0);

			} else if (position <= 0)
			{
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1)
			{
				view.setAlpha(1 - position);

				view.setTranslationX(pageWidth * -position);

				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else
			{
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Rotates pages about the shared edge, like a cube face: left pages pivot on their right edge
	 * and right pages on their left. Position -0.5 gives -45 degrees; pages beyond position 1 are
	 * left unchanged.
	 */
	public class CubeTransformer implements PageTransformer
	{
		@Override
		public void transformPage(View view, float position)
		{
			if (position <= 0f)
			{
				view.setPivotX(view.getMeasuredWidth());
				view.setPivotY(view.getMeasuredHeight() * 0.5f);
				view.setRotationY(90f * position);

			} else if (position <= 1f)
			{
				view.setPivotX(0);
				view.setPivotY(view.getMeasuredHeight() * 0.5f);
				view.setRotationY(90f * position);
			}
		}
	}
}
