/*
 * Contract for an indexed AppInfo collection with explicit lock and unlock.
 */
package com.zenlevik.appstore;

public interface AppList {
	void add(AppInfo appInfo);
	void clear();
	
	AppInfo get(int index);
	int getCount();
	
	void lock();
	void unlock();
}
