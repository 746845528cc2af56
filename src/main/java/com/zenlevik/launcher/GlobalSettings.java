/*
 * Stores app-wide settings and login data in the package's default SharedPreferences. initialize
 * must run before getInstance is used, otherwise getInstance returns null; later initialize calls
 * keep the first instance and its context. Server addresses and the checked message id are stored
 * as plain values, while account, password, cookie and certificate password pass through
 * ArrayCrypto on every write and read. Every save uses commit, which writes synchronously on the
 * calling thread.
 */
package com.zenlevik.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.zenlevik.utils.ArrayCrypto;

public class GlobalSettings {

    private Context mContext;
    private SharedPreferences mPrefs;

    private static GlobalSettings gInstance;

    /**
     * AppStore的服务器后台地址
     */
    private static final String PREF_SERVER_ADDRESS = "PREF_SERVER_ADDRESS";

    /**
     * 用户选择的服务器后台地址
     */
    private static final String PREF_SELECTED_ADDRESS = "PREF_SELECTED_ADDRESS";

    /**
     * 用户名，加密保存
     */
    private static final String PREF_USERNAME = "PREF_USERNAME";
    /**
     * 密码，加密保存
     */
    private static final String PREF_PASSWORD = "PREF_PASSWORD";
    /**
     * 登录服务器后的cookie，加密保存
     */
    private static final String PREF_COOKIE = "PREF_COOKIE";
    /**
     * 用户设备是否第一次安装
     */
    private static final String PREF_FIRST_INSTALL = "PREF_FIRST_INSTALL";

    private static final String PREF_MESSAGE_ID = "PREF_MESSAGE_ID";
    /**
     * Key password of the client certificate, kept encrypted
     */
    private static final String PREF_CERT_PASSWORD = "PREF_CERT_PASSWORD";


    private GlobalSettings(Context ctx) {
        mContext = ctx;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(
                            SharedPreferences sharedPreferences, String key) {
                    }
                });
    }


    public static void initialize(Context context) {
        if (gInstance == null) {
            gInstance = new GlobalSettings(context);

        }
    }

    public static GlobalSettings getInstance() {
        return gInstance;
    }


    /**
     * 保存AppStore服务器后台地址
     */
    public void saveAddress(String address) {
        Editor ed = mPrefs.edit();
        ed.putString(PREF_SERVER_ADDRESS, address);
        ed.commit();
    }

    /**
     * 获取AppStore服务器后台地址
     */
    public String getAddress() {
        // Returns an empty string when nothing has been saved, which initAddress in the
        // Application uses to detect a missing address.
        return mPrefs.getString(PREF_SERVER_ADDRESS, "");
    }

    /**
     * 保存选择的地址
     */
    public void saveSelectedAddress(String address) {
        Editor ed = mPrefs.edit();
        ed.putString(PREF_SELECTED_ADDRESS, address);
        ed.commit();
    }

    /**
     * 获取选择的地址
     */
    public String getSelectedAddress() {
        return mPrefs.getString(PREF_SELECTED_ADDRESS, "");
    }


    /**
     * 保存登录服务器后的cookie
     */
    public void saveCookie(String cookie) {
        // Encrypts before storing, so the preference file holds the ArrayCrypto output rather than
        // the plain cookie.
        String cookieEnc = ArrayCrypto.getEncrypted(cookie);
        Editor ed = mPrefs.edit();
        ed.putString(PREF_COOKIE, cookieEnc);
        ed.commit();
    }

    /**
     * 获取登录服务器后的cookie
     */
    public String getCookie() {

        String cookieEnc = mPrefs.getString(PREF_COOKIE, "");

        // Unlike getCertPassword, there is no empty check here: the stored value, or the default
        // empty string, goes to getDecrypted as is.
        return ArrayCrypto.getDecrypted(cookieEnc);
    }


    /**
     * 用户帐号保存
     */
    public void saveAccount(String account, String password) {
        String usernameEnc = ArrayCrypto.getEncrypted(account);
        String passwordEnc = ArrayCrypto.getEncrypted(password);
        // Both encrypted values go into one editor and one commit, so username and password are
        // written together.
        Editor ed = mPrefs.edit();
        ed.putString(PREF_USERNAME, usernameEnc);
        ed.putString(PREF_PASSWORD, passwordEnc);
        ed.commit();
    }

    /**
     * 获取用户名
     */
    public String getUsername() {
        String accountEnc = mPrefs.getString(PREF_USERNAME, "");
        return ArrayCrypto.getDecrypted(accountEnc);
    }

    /**
     * 获取密码
     */
    public String getPassword() {
        String passwordEnc = mPrefs.getString(PREF_PASSWORD, "");
        return ArrayCrypto.getDecrypted(passwordEnc);
    }

    public void saveCertPassword(String password) {
        Editor ed = mPrefs.edit();
        ed.putString(PREF_CERT_PASSWORD, ArrayCrypto.getEncrypted(password));
        ed.commit();
    }

    /**
     * The saved client certificate password, or defValue when none was saved
     */
    public String getCertPassword(String defValue) {
        String passwordEnc = mPrefs.getString(PREF_CERT_PASSWORD, "");
        // An empty stored value means none was saved, so defValue is returned without decrypting.
        // clearAllData does not touch this key, so the certificate password outlasts a clear of
        // the account data.
        return passwordEnc.isEmpty() ? defValue : ArrayCrypto.getDecrypted(passwordEnc);
    }

    public void saveMessageChecked(int msgId) {
        Editor ed = mPrefs.edit();
        ed.putInt(PREF_MESSAGE_ID, msgId);
        ed.commit();
    }

    public int getCheckedMsgId() {
        // Zero is the default and also the value clearAllData writes, so a cleared id and one
        // never saved read alike.
        return mPrefs.getInt(PREF_MESSAGE_ID, 0);
    }

    /**
     * 清除用户相关的信息
     */
    public void clearAllData() {
        // Overwrites the user fields with empty strings and zero instead of removing the keys; the
        // server addresses, certificate password and first-install key are left as they are.
        Editor ed = mPrefs.edit();
        ed.putString(PREF_USERNAME, "");
        ed.putString(PREF_PASSWORD, "");
        ed.putString(PREF_COOKIE, "");
        ed.putInt(PREF_MESSAGE_ID, 0);
        ed.commit();
    }

}
