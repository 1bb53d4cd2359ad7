/*
 * Reports whether the device's active network is connected; with no active network the answer is
 * false.
 */
package com.midazo.tiga8

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
