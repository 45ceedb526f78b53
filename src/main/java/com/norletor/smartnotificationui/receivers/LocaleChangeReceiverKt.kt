/*
 * Declares only a private log tag, visible within this file alone.
 */
package com.norletor.smartnotificationui.receivers

private const val TAG = "LocaleChangeReceiver"
