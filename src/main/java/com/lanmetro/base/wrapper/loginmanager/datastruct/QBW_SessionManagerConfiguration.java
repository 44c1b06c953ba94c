/*
 * An immutable setup object made by its nested Builder. The builder gathers values through chained
 * setters, and build() copies them once into final fields, so later builder calls never change a
 * configuration already built.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;

/**
 * Setup of the session manager: the context, the API that performs the logins, and whether a
 * redirect answered by the NAS is followed.
 */
public class QBW_SessionManagerConfiguration {

    private final Context mContext;
    private final QBW_AuthenticationAPI mAuthenticationAPI;
    private final boolean mSupportRedirect;

    /**
     * Copies the builder's current values; an authentication API that was never set stays null
     * here.
     */
    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.mContext;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mSupportRedirect = builder.mSupportRedirect;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_AuthenticationAPI getAuthenticationAPI() {
        return mAuthenticationAPI;
    }

    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthenticationAPI;
        /**
         * Redirects stay off unless setSupportRedirect(true) is called before build().
         */
        private boolean mSupportRedirect = false;

        public Builder(Context context) {
            // Keeps the application context rather than the one passed in, so the configuration
            // holds no activity; a null context throws here.
            mContext = context.getApplicationContext();
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI api) {
            mAuthenticationAPI = api;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
