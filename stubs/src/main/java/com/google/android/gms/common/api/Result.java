/*
 * Stand-in for Google Play services com.google.android.gms.common.api.Result: written from the
 * app's callers.
 */
package com.google.android.gms.common.api;

/** The result of an API call, carrying its status. */
public interface Result {
    Status getStatus();
}
