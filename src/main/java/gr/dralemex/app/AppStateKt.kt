@file:JvmName("AppStateKt")

package gr.dralemex.app

import android.os.ParcelUuid

/** The service UUID carrying the discovery card in advertisements and scan filters. */
val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("95ba5f76-333d-439e-8abb-cf251107297a")
