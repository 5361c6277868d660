/*
 * Checks and requests the camera runtime permission for an activity; Java callers see these
 * functions as static methods of CameraPermissions. The request uses code 42, which the activity
 * receives in onRequestPermissionsResult to match the answer.
 */
@file:JvmName("CameraPermissions")

package com.quadatec.futurehistory.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun hasCameraPermission(activity: Activity): Boolean {
    return (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
}

fun requestCameraPermission(activity: Activity) {
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 42)
}
