/*
 * Shows a store's apps as a scrolling list in which each list row holds mColumnNum app cells, and
 * keeps it in step with manager callbacks and user actions. refreshSuccess and updateData set a
 * source list; syncData then copies it into mAppList on the UI thread, skipping web entries,
 * recomputes mRowCount and notifies the adapter. The adapter inflates one wrapper per row, keeps
 * one ViewHolder per column in the wrapper's tag, and binds apps from position*mColumnNum onward.
 * setColumn must be given a nonzero count before data is synced, because row counts divide by
 * mColumnNum. Scroll state chooses how icons are loaded, and reaching the idle state rebinds the
 * visible rows.
 */
package com.zenlevik.appstore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.imageloader.ImageLoader;

import java.util.ArrayList;

/**
 * The overridden updateDownloadProgress and refreshSuccess come from AppStoreManager.UIController,
 * and onRefresh comes from AllFeatureListView.RefreshHandler.
 */
public class AppStoreListView extends FrameLayout implements AppStoreManager.UIController,
        AllFeatureListView.RefreshHandler {

    private Activity        mActivity;
    private LayoutInflater  mInflater;

    private AllFeatureListView mListAppStore;

    /**
     * Source list for the next syncData run, set by refreshSuccess or updateData just before the
     * copy is posted.
     */
    private AppList                 mTempAppList;
    /**
     * Filtered copy that the adapter reads; it is changed only inside the runnable posted by
     * syncData.
     */
    private AppList                 mAppList    = new AppStoreManager.AppListImpl();

    /**
     * Set by setColumn and cleared when syncData's runnable runs; callers read it through
     * needReload.
     */
    private boolean                 mNeedReload = false;
    /**
     * When set, refreshSuccess calls copyToFirst with mSelectedAppPackage, and onDestroy calls
     * resetFirst.
     */
    private boolean                 mSelectedApp;
    private String                  mSelectedAppPackage;
    private View                    mContentView;
    /**
     * Update-button layouts bound so far, so that expanding one row's details can collapse all the
     * others; emptied on every sync.
     */
    private ArrayList<View>         mUpdateDetailViews = new ArrayList<View>();
    private String                  mCategory;
    private ViewGroup               mRoot;

    /**
     * Written by the scroll listener; bindView passes an extra true flag to the image loader while
     * this is set.
     */
    private boolean mIsScrolling = false;

    /**
     * One listener is shared by every install button; the AppInfo comes from the button's tag, set
     * in bindView.
     */
    private View.OnClickListener    mBtnOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBtnInstallClick(v);
        }
    };
    
    private View.OnLongClickListener mOnLongClick = new View.OnLongClickListener() {
        
        @Override
        @SuppressWarnings("synthetic-access")
        public boolean onLongClick(View v) {
            // The tag is the AppInfo set in bindView; returning false leaves the long press
            // unconsumed.
            AppInfo appInfo = (AppInfo)v.getTag();
            InstalledApps.getInstance().unInstallApp(appInfo);
            return false;
        }
    };

    /**
     * Stays 0 until setColumn; getView builds this many holders per row, and syncData divides by
     * it.
     */
    private int     mColumnNum  = 0;
    /**
     * Number of list rows, the ceiling of app count over column count; getCount returns it.
     */
    private int     mRowCount;

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // On reaching idle, refresh rebinds the visible rows with mIsScrolling false, so icons
            // are requested through the non-scrolling loadImage call.
            if (scrollState == SCROLL_STATE_IDLE) {
                mIsScrolling = false;
                refresh();
            } else {
                mIsScrolling = true;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * 构造应用的展示视图
     * @param category 显示的类别
     * @param activity
     * @param inflater
     */
    public AppStoreListView(String category, Activity activity, LayoutInflater inflater,
            ViewGroup root, boolean selectedApp, String packageName) {
        super(activity);
        mActivity = activity;
        mInflater = inflater;
        mSelectedApp = selectedApp;
        mSelectedAppPackage = packageName;
        mRoot = root;
        mCategory = category;
        // The list is attached before any data exists, so the adapter starts with mRowCount 0 and
        // shows nothing.
        loadComponents();
    }
    
    /**
     * 视图销毁时应调用
     */
    public void onDestroy () {
        if (mSelectedApp) {
            // Pairs with the copyToFirst call that refreshSuccess makes when mSelectedApp is set.
            AppStoreManager.getInstance().resetFirst();
        }
    }

    /**
     * 设置展示的列数
     * @param columnNum
     */
    public void setColumn(int columnNum) {
        // columnNum must be nonzero: mAppList is never null here, so a zero reaches the division
        // and throws ArithmeticException.
        mColumnNum = columnNum;
        // Only marks the view for reload; it neither calls syncData nor notifies the adapter.
        mNeedReload = true;
        if (mAppList != null) {
            // Ceiling division: 7 apps over 3 columns gives 7/3 = 2, the remainder 1 adds a row,
            // so 3 rows.
            mRowCount = mAppList.getCount() / mColumnNum;
            if (mAppList.getCount() % mColumnNum > 0) {
                mRowCount++;
            }
        }
    }

    private void loadComponents() {
        // Inflating with mRoot but attachToRoot false gives the content the root's layout params;
        // addView then attaches it to this FrameLayout.
        mContentView = mInflater.inflate(R.layout.appstore_list, mRoot, false);
        addView(mContentView);

        mListAppStore       = (AllFeatureListView)mContentView.findViewById(R.id.listAppStore);
        mListAppStore.setRefreshHandler(this);
        mListAppStore.setOnScrollListener(mOnScrollListener);
        mListAppStore.setAdapter(mAdapter);
    }

    /**
     * The panel is shown only when isUpdate is true; expansion state lives in layoutUpdateBtns'
     * tag, null meaning collapsed and the AppInfo meaning expanded.
     */
    private void updateDetails (ViewHolder holder, final AppInfo appInfo) {
        final View updateDetails                = holder.updateDetails;
        if (!appInfo.isUpdate()) {
            updateDetails.setVisibility(GONE);
            return;
        } else {
            updateDetails.setVisibility(VISIBLE);
        }
        final LinearLayout layoutUpdateBtns     = holder.layoutUpdateBtns;
        // Registers the layout so that expanding any other row collapses this one.
        mUpdateDetailViews.add(layoutUpdateBtns);
        final TextView txtDetails               = holder.txtDetails;
        // The tag holds the app whose details are expanded: a row recycled from another app starts
        // collapsed, and the app's own row stays as the user left it.
        if (layoutUpdateBtns.getTag() != appInfo) {
            txtDetails.setSingleLine(true);
            layoutUpdateBtns.setVisibility(GONE);
            layoutUpdateBtns.setTag(null);
        }
        // Collapsed rows show only the first line of details, expanded rows the full text.
        txtDetails.setText(layoutUpdateBtns.getTag() == null ? appInfo.getFirstLineDetails() : appInfo.getDetails());
        TextView txtExpand              = holder.txtExpand;
        txtExpand.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (layoutUpdateBtns.getTag() == null) {
                    // Collapses and clears every registered layout first, so at most one row stays
                    // expanded.
                    for (int i = 0; i < mUpdateDetailViews.size(); i++) {
                        mUpdateDetailViews.get(i).setVisibility(GONE);
                        mUpdateDetailViews.get(i).setTag(null);
                    }
                    layoutUpdateBtns.setVisibility(VISIBLE);
                    layoutUpdateBtns.setTag(appInfo);
                    txtDetails.setSingleLine(false);
                    txtDetails.setText(appInfo.getDetails());
                } else {
                    layoutUpdateBtns.setVisibility(GONE);
                    txtDetails.setSingleLine(true);
                    txtDetails.setText(appInfo.getFirstLineDetails());
                    layoutUpdateBtns.setTag(null);
                }
            }
        });
        TextView txtBtnUninstall        = holder.txtBtnUninstall;
        txtBtnUninstall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InstalledApps.getInstance().unInstallApp(appInfo);
            }
        });
    }

    /**
     * Dispatches on install state: download or update starts a download, downloading pauses it, a
     * downloaded file is installed, and an installed app is launched.
     */
    private void onBtnInstallClick(View btnInstall) {
        AppInfo     app         = (AppInfo)btnInstall.getTag();
        switch (app.getInstallState()) {
        case NotDownload:
        case NeedUpdate: {
            // Re-reads the same tag as app; the instanceof check guards the cast before
            // downloadApp.
            Object obj = btnInstall.getTag();
            if (null != obj && obj instanceof AppInfo) {
                app = (AppInfo)obj;
                AppStoreManager.getInstance().downloadApp(app);
            }
        }
        break;
        case Downloading: {
            DownloadManager.getInstance().pause(app.getAPKUrl());
            // Refreshes the state after pausing so that the next rebind shows the new button
            // label.
            app.refreshInstallState();
        }
        break;
        case NotInstall: {
            Uri uri = DownloadManager.getInstance().getInstallFileUri(app.getAPKUrl());
            if (null != uri) {
                AppStoreManager.getInstance().installApp(uri);
            } else {
                // uri为null时，做一次刷新，修改按钮文字
                app.refreshInstallState();
                updateBtnText(app, btnInstall);
            }
        }
        break;
        case Installed: {
            InstalledApps.getInstance().start(mActivity, app);
        }
        break;
        default:
            break;
        }
    }

    /**
     * Buttons that are not TextViews are left unchanged.
     */
    private void updateBtnText(AppInfo appInfo, View btnInstall) {
        if (btnInstall instanceof TextView) {
            updateBtnText(appInfo, (TextView)btnInstall);
        }
    }

    /**
     * Maps each install state to a label; Downloading shows the percentage and keeps the old text
     * when no progress info exists.
     */
    private void updateBtnText(AppInfo appInfo, TextView txtBtnInstall) {
        switch (appInfo.getInstallState()) {
        case Downloading: {
            AppInfo.DownloadProgressInfo    downloadProgressInfo = appInfo.getDownloadInfo();
            if (downloadProgressInfo != null) {
                txtBtnInstall.setText(downloadProgressInfo.getPercentageStr());
            }
        }
        break;
        case NotDownload: {
            txtBtnInstall.setText(R.string.download);
        }
        break;
        case Installed:
        {
            txtBtnInstall.setText(R.string.open);
        }
        break;
        case NotInstall:
        {
            txtBtnInstall.setText(R.string.install);
        }
        break;
        case NeedUpdate: {
            txtBtnInstall.setText(R.string.update);
        }
        break;
        default:
            break;
        }
    }

    /**
     * Cached child views of one app cell; each row's tag holds a list of these, one per column, in
     * the order the cells were added.
     */
    class ViewHolder {
        public TextView txtTop;
        public TextView txtVersion;
        public TextView txtSize;
        public RatingBar ratingBar;
        public ImageView imgIcon;
        public TextView txtBtnInstall;

        public TextView txtExpand;
        public TextView txtDetails;
        public LinearLayout layoutUpdateBtns;
        public TextView txtBtnUninstall;
        public View item;
        public View updateDetails;
        public CustomLinearLayout layoutMiddle;
        public CustomLinearLayout layoutBottom;
    }

    /**
     * Adapter positions are rows, not apps; each row spans mColumnNum consecutive apps.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList    viewHolders;
            
            if (convertView != null) {
                viewHolders = (ArrayList)convertView.getTag();
                // A recycled row is reused only if its holder count matches the current column
                // count: a row built with 2 holders is discarded once columns become 3.
                if (viewHolders != null && viewHolders.size() != mColumnNum) {
                    Log.i("HztLog", "column changed set convertView null");
                    convertView = null;
                }
            }
            
            if (convertView == null) {
                // The wrapper is inflated against the list for its layout params but not attached;
                // the list adds the returned view.
                LinearLayout itemWrapper    = (LinearLayout)mInflater.inflate(R.layout.app_store_item_wrapper, mListAppStore, false);
                viewHolders = new ArrayList();
                for (int i = 0; i < mColumnNum; i ++) {
                    ViewHolder holder = createItem(itemWrapper);
                    viewHolders.add(holder);
                }
                convertView                 = itemWrapper;
                convertView.setTag        (viewHolders);
            } else {
                viewHolders = (ArrayList)convertView.getTag();
            }
            bindView(viewHolders, position);
            return convertView;
        }

        // Appends one cell to the wrapper, so cell order matches column order.
        private ViewHolder createItem(LinearLayout itemWrapper) {
            ViewHolder  holder   = new ViewHolder();
            View        item    = mInflater.inflate(R.layout.app_store_item, itemWrapper, false);
            holder.item = item;
            holder.txtTop           = (TextView         )item.findViewById(R.id.txtTop);
            holder.txtVersion       = (TextView         )item.findViewById(R.id.txtVersion);
            holder.txtSize          = (TextView         )item.findViewById(R.id.txtSize);
            holder.ratingBar        = (RatingBar        )item.findViewById(R.id.ratingBar);
            holder.txtBtnInstall    = (TextView         )item.findViewById(R.id.btnInstall);
            holder.imgIcon          = (ImageView        )item.findViewById(R.id.imgIcon);
            holder.layoutMiddle     = (CustomLinearLayout)item.findViewById(R.id.layoutMiddle);
            holder.layoutBottom     = (CustomLinearLayout)item.findViewById(R.id.layoutBottom);
            holder.updateDetails    = item.findViewById(R.id.layoutUpdateDetails);
            holder.layoutUpdateBtns = (LinearLayout)item.findViewById(R.id.layoutUpdateBtns);
            holder.txtDetails       = (TextView         )item.findViewById(R.id.txtDetails);
            holder.txtExpand        = (TextView         )item.findViewById(R.id.txtExpand);
            holder.txtBtnUninstall  = (TextView         )item.findViewById(R.id.txtBtnUninstall);
            itemWrapper.addView(item);
            return holder;
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return mAppList.get(position);
        }

        public int getCount() {
            return mRowCount;
        }

        // Example with 3 columns and 7 apps: position 2 starts at index 6, binds app 6, and hides
        // the cells for indexes 7 and 8.
        public void bindView (ArrayList<ViewHolder> viewHolders, int position) {
            int firstIndex = position * mColumnNum;
            for (int i = 0; i < viewHolders.size(); i ++) {
                ViewHolder holder = viewHolders.get(i);
                if (i + firstIndex < mAppList.getCount()) {
                    final AppInfo appInfo = mAppList.get(i + firstIndex);
                    // Visibility is restored because a recycled cell may have been hidden for a
                    // short last row.
                    if (holder.item.getVisibility() != VISIBLE) {
                        holder.item.setVisibility(VISIBLE);
                    }
                    holder.txtTop           .setText        (appInfo.getTitle());
                    holder.txtVersion       .setText        (appInfo.getVersionName());
                    holder.txtSize          .setText        (appInfo.getFileSizeStr());
                    holder.ratingBar        .setRating      (appInfo.getStarNum());
                    holder.layoutMiddle     .setOrientation (LinearLayout.HORIZONTAL);
                    holder.layoutBottom     .setOrientation (LinearLayout.HORIZONTAL);

                    // The extra true argument is passed only while the list is scrolling.
                    if (mIsScrolling) {
                        ImageLoader.getInstances().loadImage(appInfo.getIconUrl(),
                                new AppStoreImageLoadListener(holder.imgIcon), true,
                                appInfo.getUpdateTime());
                    } else {
                        ImageLoader.getInstances().loadImage(appInfo.getIconUrl(),
                                new AppStoreImageLoadListener(holder.imgIcon),
                                appInfo.getUpdateTime());
                    }
                    // Tags hand the AppInfo to the shared click and long-click listeners, so one
                    // listener serves every cell.
                    holder.txtBtnInstall    .setTag         (appInfo);
                    updateBtnText           (appInfo, holder.txtBtnInstall);
                    holder.txtBtnInstall    .setOnClickListener(mBtnOnClick);
                    holder.item                     .setTag(appInfo);
                    holder.item                     .setOnLongClickListener(mOnLongClick);
                    updateDetails           (holder, appInfo);
                } else {
                    // INVISIBLE rather than GONE keeps the empty cell's space, so cells in a short
                    // last row stay in their columns.
                    holder.item.setVisibility(INVISIBLE);
                }
                
                // Weight 1 splits the row width equally between cells; the cast holds because the
                // cell was inflated with the LinearLayout wrapper as its parent.
                if (mColumnNum > 1) {
                    LinearLayout.LayoutParams layoutParams  = (LinearLayout.LayoutParams)holder.item.getLayoutParams();
                    layoutParams.weight = 1.0f;
                    holder.item.setLayoutParams(layoutParams);
                }
            }
        }
    };

    /**
     * Rebinds visible rows from the current mAppList without copying new data.
     */
    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts a loaded icon into the ImageView that the loader receives as the image host.
     */
    class AppStoreImageLoadListener implements ImageLoader.OnImageLoadListener {

        private ImageView           mImageView = null;
        private AlphaAnimation      mAlphaIn;
        private AlphaAnimation      alphaOut;

        public AppStoreImageLoadListener(ImageView imageView) {
            mImageView = imageView;
        }

        public Object getImageHost() {
            return mImageView;
        }

        public void onProgressChanged(int currentSize, int totalSize) {

        }

        public void onImageLoaded(Drawable drawable) {

        }

        public boolean needDrawable() {
            return false;
        }

        public void onImageLoaded(Bitmap bitmap, boolean allowFadeImage) {

            mImageView.setImageBitmap(bitmap);
            // Fades in only when the loader allows it.
            if (allowFadeImage) {
                mImageView.startAnimation(getAlphaIn());
            }
        }

        public void onImageLoaded(int resourceId) {

            mImageView.setImageResource(resourceId);
        }

        /**
         * Lazily builds one 0-to-1 fade of 400 ms, reused for every load; fillAfter keeps the icon
         * opaque afterwards.
         */
        private AlphaAnimation getAlphaIn() {

            if (mAlphaIn == null) {
                mAlphaIn = new AlphaAnimation(0, 1);
                mAlphaIn .setFillAfter  (true);
                mAlphaIn.setDuration(400);
            }
            return mAlphaIn;
        }
    }


    @Override
    public void updateDownloadProgress() {

        // Posts the refresh to the UI thread, where adapter notifications must run.
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        AppStoreManager.getInstance().downloadAllAppInfo();
    }

    @Override
    public void refreshSuccess() {
        if (mSelectedApp) {
            AppStoreManager.getInstance().copyToFirst(mSelectedAppPackage);
        }

        // For "all" the manager itself is used as the list; any other value takes that category
        // from the manager.
        if ("all".equals(this.mCategory)) {
            mTempAppList = AppStoreManager.getInstance();
            syncData();
        } else {
            mTempAppList = AppStoreManager.getInstance().getCategory(this.mCategory);
            syncData();
        }
    }

    /**
     * 是否需要重新加载数据
     * @return true:需要重新加载
     */
    public boolean needReload () {
        return mNeedReload;
    }
    
    /**
     * 获得当前类别
     * @return
     */
    public String getCategory() {
        return mCategory;
    }

    private void syncData() {
        // Posting runs the copy on the UI thread, so mAppList, mRowCount and the adapter
        // notification change together between layouts.
        post(new Runnable() {

            public void run() {
                mAppList.clear();
                for (int i = 0; i < mTempAppList.getCount(); i++) {
                    AppInfo app = mTempAppList.get(i);
                    // web links (TYPE_WEB) are not shown in the store list
                    if (app.getType() != AppInfo.TYPE_WEB) {
                        mAppList.add(app);
                    }
                }
                // Same ceiling division as setColumn; mColumnNum must already be nonzero when this
                // runs.
                mRowCount = mAppList.getCount() / mColumnNum;
                if (mAppList.getCount() % mColumnNum > 0){
                    mRowCount++;
                }
                mNeedReload = false;
                // Rows are about to be rebound, so previously registered layouts are forgotten.
                mUpdateDetailViews.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 更新数据
     * @param apps 新的数据列表
     */
    public void updateData(AppList apps) {
        // A null list is ignored and the current data stays.
        if (apps != null) {
            mTempAppList = apps;
            syncData();
        }
    }
}
