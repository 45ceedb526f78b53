// Stand-in for the device maker's commonframework library: SMARTInputReceiver, the client of the
// "SMARTInputFilter" system service (android.os.ISMARTInputFilter). It registers receivers for the
// input events that pass an InputEventFilter. create() returns null when the service is missing.
package com.norletor.commonframework.input

import android.content.Context
import android.os.IBinder
import android.os.ISMARTInputFilter
import android.os.RemoteException
import android.util.Log
import android.view.ISMARTInputReceiver

class SMARTInputReceiver private constructor(private val inputFilter: ISMARTInputFilter) {

    fun register(receiver: ISMARTInputReceiver, filter: InputEventFilter) {
        try {
            inputFilter.registerInputReceiver(receiver, filter.keyCodes)
        } catch (e: RemoteException) {
            Log.e(TAG, "Can't register input receiver", e)
        }
    }

    fun unregister(receiver: ISMARTInputReceiver) {
        try {
            inputFilter.unregisterInputReceiver(receiver)
        } catch (e: RemoteException) {
            Log.e(TAG, "Can't unregister input receiver", e)
        }
    }

    companion object {
        private const val TAG = "SMARTInputReceiver"
        const val SERVICE_NAME = "SMARTInputFilter"

        @JvmStatic
        fun create(context: Context): SMARTInputReceiver? {
            val binder = context.getSystemService(SERVICE_NAME) as? IBinder
            val inputFilter = ISMARTInputFilter.Stub.asInterface(binder)
            if (inputFilter == null) {
                Log.e(TAG, "$SERVICE_NAME service is not available")
                return null
            }
            return SMARTInputReceiver(inputFilter)
        }
    }
}
