/*
 * An immutable lookup input made by its nested Builder. Its chained setters fill fields that
 * build() copies into the final fields of a new configuration.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Input of a cloud link (VLink) lookup: the server whose cloud name is resolved, the context and
 * an optional listener that hears about progress.
 */
public class QBW_VlinkInfoConfiguration {

    private final QCL_Server mServer;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final Context mContext;

    private QBW_VlinkInfoConfiguration(Builder builder) {
        mServer = builder.mServer;
        mLoginStatusListener = builder.mLoginStatusListener;
        mContext = builder.mContext;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Nothing is required up front: any field left unset is null in the built configuration, and
     * the context is kept exactly as given, not swapped for the application context.
     */
    public static class Builder {
        private QCL_Server mServer;
        private QBW_LoginStatusListener mLoginStatusListener;
        private Context mContext;

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener listener) {
            mLoginStatusListener = listener;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        /**
         * Each call returns a new configuration, so one builder can produce several, with
         * different values set between calls.
         */
        public QBW_VlinkInfoConfiguration build() {
            return new QBW_VlinkInfoConfiguration(this);
        }
    }
}
