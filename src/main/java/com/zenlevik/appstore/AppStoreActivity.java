/*
 * Shows the app store as a swipeable pager of list pages: one fixed page for every app plus one
 * page per category, with radio-button tabs kept in step with the pager. onCreate registers
 * mHandler with AppStoreManager and AppStoreReceiver, then loadComponents builds the all page and
 * starts the first category rebuild. When more categories exist than tab slots, the extra ones go
 * into a popup menu behind a more button, and picking one swaps it into the last category tab.
 * Selecting a page points DownloadManager's UI controller at the visible list. mPages,
 * mTmpListNaviBtns and mCategories are shared by the listeners, the handler and the rebuild, all
 * on the UI thread.
 */
package com.zenlevik.appstore;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.CellLayout;
import com.zenlevik.launcher.Hotseat;
import com.zenlevik.launcher.LauncherActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AppStoreActivity extends Activity {
    public final static String CATEGORY_ALL = "all";
    public final static String INTENT_SELECTED_APP = "INTENT_SELECTED_APP";
    /**
     * Caps the tab row: when there are more than this many categories, only the first MAX_PAGE_NUM
     * - 1 get their own tab and the rest are reached through the popup menu.
     */
    private static final int MAX_PAGE_NUM = 4;
    
    private RadioGroup mRgTab;
    private CustomViewPager mViewPager;
    private AppStoreListView mAppStoreViewALL;
    /**
     * Stays 0 until loadComponents reads it from resources; it is reread on every configuration
     * change.
     */
    private int mColumnNum = 0;
    
    private boolean mSelectedApp = false;
    private String mSelectedAppPackage;
    
    private Hotseat mHotseat;

    /**
     * The 7 is replaced by the resource value in loadComponents before it is used.
     */
    private int mInitLoadRowNum = 7;
    private int mCountPerPage;
    /**
     * Backs the adapter; index 0 is always mAppStoreViewALL and index i + 1 holds the list for
     * visible category i, so tab and page indexes line up.
     */
    private List<AppStoreListView> mPages = new ArrayList<AppStoreListView>();
    /**
     * Index 0 is the all tab; index k matches page k in mPages, which the menu swap and the
     * page-change sync both rely on.
     */
    private ArrayList<RadioButton> mTmpListNaviBtns = new ArrayList<RadioButton>();
    
    private boolean mIsActive = false;
    private ArrayList<AppStoreListView> mTmpListCategoryPages = new ArrayList<AppStoreListView>();
    /**
     * Caches lists by category name, for the tabbed categories and for any category opened from
     * the popup menu; the all page is kept separately in mAppStoreViewALL.
     */
    private HashMap<String, AppStoreListView> mCategories = new HashMap<String, AppStoreListView>();
    
    // for category that beyond max_page_num
    private LinearLayout mTabContainer;
    private TextView mMoreButton;
    private PopupMenu mPopupMenu;
    /**
     * Last selected category; the handler uses it to choose which list to refresh, and the rebuild
     * uses it to keep that category in a visible tab.
     */
    private String mCurCategory;
    
    /**
     * The pages are the views themselves, so an item is added straight from mPages and matched by
     * identity.
     */
    protected PagerAdapter mPagesAdapter = new PagerAdapter() {
    
        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    
        @Override
        public int getCount() {
            return mPages.size();
        }
    
        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            container.removeView ((View) object);
        }
    
        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            container.addView (mPages.get (pos));
            return mPages.get (pos);
        }
    };
    
    private ViewPager.OnPageChangeListener mOnPageChanged = new ViewPager.OnPageChangeListener() {
    
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    
        }
    
        @Override
        public void onPageSelected(int position) {
            // Each selection makes this list the current category in AppStoreManager and the
            // target of download UI updates.
            final AppStoreListView storeList = mPages.get(position);
            AppStoreManager.getInstance().setCurCategory(storeList.getCategory());
            DownloadManager.getInstance().setUIController(storeList);
            
            String category = storeList.getCategory();
            // A list that needs reloading gets the current column count before its data is
            // refilled, since columns may have changed while it was off screen.
            if (storeList.needReload()) {
                storeList.setColumn(mColumnNum);
                storeList.updateData(AppStoreManager.getInstance().getCategory(category));
            } else {
                storeList.refresh();
            }

            // Syncs the tab row to a swipe; for a category other than all, the tab with the same
            // text is checked, which also finds a category swapped in from the menu.
            if (category != null && category.length() >= 1) {
                mCurCategory = category;
                if (category.equals(CATEGORY_ALL)) {
                    RadioButton rb = mTmpListNaviBtns.get(0);
                    rb.setChecked(true);
                } else {
                    for (RadioButton rb : mTmpListNaviBtns) {
                        if (category.equals(rb.getText().toString())) {
                            rb.setChecked(true);
                        }
                    }
                }
            }
        }
    
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    
    private PopupMenu.OnMenuItemClickListener mOnMenuClick = new PopupMenu.OnMenuItemClickListener() {
    
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The last category tab is the slot shared by the menu categories: with MAX_PAGE_NUM 4
            // it is tab 3, which maps to page 3.
            int lastIdx = MAX_PAGE_NUM - 1;
            
            String category = item.getTitle().toString();
            RadioButton rb = mTmpListNaviBtns.get(lastIdx);
            String previousCategory = rb.getText().toString();
            rb.setText(category);
            
            // The chosen item leaves the menu and the category it displaces takes its place under
            // the same item id, so the menu keeps the same entries minus the one now shown as a
            // tab.
            mPopupMenu.getMenu().removeItem(item.getItemId());
            addMenu(previousCategory, item.getItemId());
            
            AppStoreListView storeList = mCategories.get(category);
            // Menu categories have no cached list until first chosen; the new list is filled once
            // and reused on later picks.
            if (storeList == null) {
                storeList = new AppStoreListView(category, AppStoreActivity.this, getLayoutInflater(),
                        mViewPager, false, null);
                storeList.updateData(AppStoreManager.getInstance().getCategory(category));
                mCategories.put(category, storeList);
            }
            
            storeList.setColumn(mColumnNum);
            
            mPages.set(lastIdx, storeList);
            // Setting the adapter again makes the pager pick up the replaced page at lastIdx
            // before jumping to it.
            mViewPager.setAdapter(mPagesAdapter);
            mViewPager.setCurrentItemWithoutAnim(lastIdx);
            
            return false;
        }
    };
    
    private Handler mHandler = new Handler() {
    
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GlobalConstants.MSG_APPS_UPDATED: {
                    Log.i("HztLog", "AppStoreActivity MSG_APPS_UPDATED " + mCurCategory);
                    // Only the current category's list is refreshed; when mCurCategory has no
                    // cached list the all page is refreshed instead.
                    AppStoreListView storeList = mCategories.get(mCurCategory);
                    if (storeList != null) {
                        Log.i("HztLog", "refresh " + storeList);
                        storeList.refresh();
                    } else {
                        mAppStoreViewALL.refresh();
                    }
                    break;
                }
                case GlobalConstants.MSG_APPS_CATEGORIES:
                    // Category changes are applied only between onStart and onStop, so a stopped
                    // activity does not rebuild its tabs.
                    if (mIsActive) {
                        if (CATEGORY_ALL.equals(mCurCategory)) {
                            mAppStoreViewALL.updateData(AppStoreManager.getInstance());
                        }
                        asyncCreateCategoriesAndNaviBtns();
                    }
                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CellLayout.setExtraSize(0, 0);
        
        setContentView(R.layout.activity_app_store);

        // Registers for app and category updates; the matching removals are in onDestroy so the
        // managers stop delivering to a destroyed activity.
        AppStoreManager.getInstance().addHandler(mHandler);

        AppStoreReceiver.addHandler(mHandler);

        loadComponents();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Points download UI updates back at the visible page whenever the activity resumes.
        AppStoreListView appStoreView = mPages.get(mViewPager.getCurrentItem());
        DownloadManager.getInstance().setUIController(appStoreView);
    }
    
    @Override
    public void onDestroy() {
        for (AppStoreListView appStoreView : mPages) {
            appStoreView.onDestroy();
        }
        mCategories.clear();

        AppStoreManager.getInstance().removeHandler(mHandler);

        AppStoreReceiver.removeHandler(mHandler);

        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Resource values are reread because they can differ per configuration; every page gets
        // the new column count but only the visible one is redrawn now, as the others reload or
        // refresh when selected.
        mColumnNum = getResources().getInteger(R.integer.app_store_column_num);
        mInitLoadRowNum = getResources().getInteger(R.integer.init_load_row_num);
        
        for (AppStoreListView appStoreView : mPages) {
            appStoreView.setColumn(mColumnNum);
        }
        
        AppStoreListView appStoreView = mPages.get(mViewPager.getCurrentItem());
        appStoreView.refresh();
        
        mHotseat.refreshCellWidth();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        mIsActive = true;
    }
    
    @Override
    public void onStop() {
        // Stops rebuilds triggered by MSG_APPS_CATEGORIES while the activity is not visible.
        mIsActive = false;
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so this activity and its pages
        // stay in place behind it.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
    
    private void loadComponents() {
        ActionBar actionBar = getActionBar();
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_title);

        mHotseat = (Hotseat) findViewById(R.id.hotseat);
        mHotseat.setTabStrID("com.zenlevik.appstore.allapps");
        LauncherActivity.getHotSeatApps(this, mHotseat, "com.zenlevik.appstore.allapps");

        mTabContainer = (LinearLayout) findViewById(R.id.tabContainer);
        mRgTab = (RadioGroup) findViewById(R.id.rgTab);
        
        mViewPager = (CustomViewPager) findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(mOnPageChanged);
        // With the limit equal to the tab cap, every tabbed page can stay attached while the user
        // switches between them.
        mViewPager.setOffscreenPageLimit(MAX_PAGE_NUM);
        
        {
            mColumnNum = getResources().getInteger(R.integer.app_store_column_num);
            mInitLoadRowNum = getResources().getInteger(R.integer.init_load_row_num);
            // Number of items in the first load, e.g. 4 columns and 7 rows give 28.
            mCountPerPage = mColumnNum * mInitLoadRowNum;
            
            Intent intent = getIntent();
            if (intent != null) {
                mSelectedApp = intent.getBooleanExtra(INTENT_SELECTED_APP, false);
                
                // The package of the first app in the manager is taken whenever the store is not
                // empty, whether or not the selected-app flag was set.
                if (AppStoreManager.getInstance().getCount() > 0) {
                    AppInfo app = AppStoreManager.getInstance().get(0);
                    mSelectedAppPackage = app.getPackageName();
                }
            }
            
            // The all page is built eagerly and is the only page until the category rebuild runs.
            mCurCategory = CATEGORY_ALL;
            mAppStoreViewALL = new AppStoreListView(CATEGORY_ALL, this, getLayoutInflater(), mViewPager,
                    mSelectedApp, mSelectedAppPackage);
            mAppStoreViewALL.setColumn(mColumnNum);
            mAppStoreViewALL.updateData(AppStoreManager.getInstance());
            mPages.add(mAppStoreViewALL);
            
            DownloadManager.getInstance().setUIController(mAppStoreViewALL);
            mViewPager.setAdapter(mPagesAdapter);
            mAppStoreViewALL.refresh();
            // Called last because the rebuild reads mAppStoreViewALL and mViewPager, both set just
            // above.
            asyncCreateCategoriesAndNaviBtns();
        }
    }
    
    /**
     * get AppStore by Category
     */
    private AppStoreListView getStoreListByCategory(String category) {
        // Linear search over the current pages; returns null for a null category or one that is
        // not among them, which makes a tab click do nothing.
        if (category != null) {
            for (AppStoreListView storeList : mPages) {
                if (category.equals(storeList.getCategory())) {
                    return storeList;
                }
            }
        }
        return null;
    }
    
    private void asyncCreateCategoriesAndNaviBtns() {

        Set<String> categories = AppStoreManager.getInstance().getCategories();    	
        // With fewer than two categories no tabs are shown and nothing is rebuilt, so the pager
        // keeps whatever pages it had.
        if(categories.size() < 2){
            mTabContainer.setVisibility(View.GONE);
            return;
        } else {
            mTabContainer.setVisibility(View.VISIBLE);
        }

    	// The lists, map and menu the UI thread reads are rebuilt on the UI thread too, so it never
    	// sees them half built.
    	Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                
                // The worker thread only posts back, so the rebuild itself runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        createCategoriesAndNaviBtns();

                        mRgTab.removeAllViews();
                        for(int i = 0; i < mTmpListNaviBtns.size(); i++)
                        {
                            View btn = mTmpListNaviBtns.get(i);
                            mRgTab.addView(btn);
                        }
                        
                        // The more button is created once in createCategoriesAndNaviBtns and kept
                        // afterwards, then added after the category tabs.
                        if (mMoreButton != null) {
                            mRgTab.addView(mMoreButton);
                        }
                        
                        if (mTmpListNaviBtns.size() > 1) {
                            // set default
                            RadioButton rb = mTmpListNaviBtns.get(0);
                            rb.setChecked(true);
                        }
                        
                        // The page list is rebuilt to match the new tabs: the all page first, then
                        // each visible category in tab order.
                        mPages.clear();
                        mPages.add(mAppStoreViewALL);
                        for (AppStoreListView storeList : mTmpListCategoryPages) {
                            mPages.add(storeList);
                        }
                        
                        // restore the current page if it still exists
                        int curIdx = mViewPager.getCurrentItem();
                        mViewPager.setAdapter(mPagesAdapter);
                        if (curIdx < mPages.size())
                            mViewPager.setCurrentItem(curIdx);
                    }
                });
            }
        });
        t.start();
    }
    
    private void createCategoriesAndNaviBtns() {
        try {
            // The category lock is held while the categories are read and the tabs built, and the
            // finally releases it even if inflating or building fails.
            AppStoreManager.getInstance().lockCategory();

            final Set<String> categories = AppStoreManager.getInstance().getCategories();
            String[] arrCategories = categories.toArray(new String[] {});
            // When the current category exists but sits past the visible tabs, reorder moves it
            // into a visible slot so the user keeps a tab for it.
            if (mCurCategory != null && mCurCategory.length() > 0 && !CATEGORY_ALL.equals(mCurCategory)
                    && categories.contains(mCurCategory)) {
                reorder(arrCategories);
            }
            
            // All per-category state is cleared before rebuilding, so categories that vanished
            // lose their tabs, lists and menu entries.
            mTmpListNaviBtns.clear(); 
            mTmpListCategoryPages.clear();
            if (mPopupMenu != null) {
                mPopupMenu.getMenu().clear();
            }
            mCategories.clear();
            
            LayoutInflater inflater = getLayoutInflater();
            
            RadioButton btn = (RadioButton) inflater.inflate(R.layout.navi_btn, mRgTab, false);
            btn.setText(R.string.all);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItemWithoutAnim(0);
                }
            });
            mTmpListNaviBtns.add(btn);

            // i counts only the non-empty names, so it is both the visibility index and the menu
            // item id; null or empty names are skipped without using a slot.
            int i = 0;
            int total = arrCategories.length;
            for (final String category : arrCategories) {
                if (category == null || category.length() < 1) {
                    continue;
                }

                if (isVisible(i, total)) {
                    final AppStoreListView storeList = new AppStoreListView(category, this, inflater, mViewPager, false,
                            null);
                    storeList.setColumn(mColumnNum);

                    mCategories.put(category, storeList);
                    mTmpListCategoryPages.add(storeList);

                    final RadioButton categoryBtn = (RadioButton) inflater.inflate(R.layout.navi_btn,
                            mRgTab, false);
                    categoryBtn.setText(category);
                    // Page index for this tab, one past i because page 0 is the all page.
                    final int curIndex = i + 1;
                    categoryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks the list up by the button's current text, so the click still
                            // works after a menu swap renames this tab.
                            AppStoreListView storeList = getStoreListByCategory(categoryBtn.getText().toString());
                            if (storeList != null) {
                                mViewPager.setCurrentItemWithoutAnim(curIndex);
                            }
                        }
                    });

                    mTmpListNaviBtns.add(categoryBtn);
                } else {
                	
                	if (mMoreButton == null) {
                        mMoreButton = (TextView) inflater.inflate(R.layout.more_category, mRgTab, false);
                        mMoreButton.setText(R.string.more);
                        mMoreButton.setClickable(true);
                        mMoreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mPopupMenu != null) {
                                    mPopupMenu.show();
                                }
                            }
                        });
                    }
                    if (mPopupMenu == null) {
                        mPopupMenu = new PopupMenu(this, mMoreButton);
                        mPopupMenu.setOnMenuItemClickListener(mOnMenuClick);
                    }
                    
                    // The category's index i becomes its menu item id; the menu swap later reuses
                    // that id for the category it displaces.
                    addMenu(category, i);
                    
                }
                i++;
            }
        } finally {
            AppStoreManager.getInstance().unlockCategory();
        }
    }
    
    private void addMenu(String category, int id) {
        Menu menu = mPopupMenu.getMenu();
        menu.add(Menu.NONE, id, Menu.NONE, category);
    }
    
    /**
     * Only runs a swap when there are more than MAX_PAGE_NUM categories, so lastIdx is then
     * MAX_PAGE_NUM - 2, the last visible index; e.g. [A, B, C, D, E] with E current becomes [A, B,
     * E, D, C].
     */
    private void reorder(String[] arrCategories) {
        int lastIdx = arrCategories.length <= MAX_PAGE_NUM ? MAX_PAGE_NUM - 1 : MAX_PAGE_NUM - 2;
        if (arrCategories.length > MAX_PAGE_NUM) {
            for (int i = 0; i < arrCategories.length; i++) {
                if (mCurCategory.equals(arrCategories[i])) {
                    // A current category that is already visible is left where it is, and the
                    // search stops at the first match.
                    if (!isVisible(i, arrCategories.length)) {
                        String tmp = arrCategories[lastIdx];
                        arrCategories[lastIdx] = mCurCategory;
                        arrCategories[i] = tmp;
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * A category gets its own tab when its index is below MAX_PAGE_NUM - 1 or when all fit: with 6
     * categories indexes 0 to 2 are tabbed and 3 to 5 go to the menu, while with 4 all four are
     * tabbed.
     */
    private boolean isVisible(int index, int total) {
        return index < MAX_PAGE_NUM - 1 || total <= MAX_PAGE_NUM;
    }
}
