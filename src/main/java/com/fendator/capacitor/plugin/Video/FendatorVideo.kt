/*
 * Lets the web layer record a video with the camera or pick one from storage, choosing between
 * them in a dialog. Each route checks its permission first, and a permission callback re-enters
 * the route once the permission is granted. Results come back through activity callbacks: a
 * recording resolves at once, while a picked video is first shown in VideoPlayerActivity, and the
 * pick is confirmed there or the picker opens again. fetchResult stores the chosen uri in shared
 * fields, which formatResponse reads to build the path and webPath response.
 */
package com.fendator.capacitor.plugin.Video

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.FileUtils
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

@CapacitorPlugin(
  name = "FendatorVideo",
  permissions = [
    Permission(strings = [Manifest.permission.CAMERA], alias = "camera"),
    Permission(
      strings = [Manifest.permission.READ_EXTERNAL_STORAGE],
      alias = "readExternalStorage"
    ),
    Permission(
      strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE],
      alias = "writeExternalStorage"
    )
  ]
)
class FendatorVideo : Plugin() {
  private var videoFileSavePath: String? = null
  /**
   * Set only by fetchResult and kept between calls; formatResponse resolves it to a file path.
   */
  private var videoFileUri: Uri? = null

  @PluginMethod
  fun requestVideo(call: PluginCall) {
    // Each label falls back to its default when the call omits it.
    val promptTitle = call.getString("promptLabelHeader", "Videos")
    val items = arrayOf(
      call.getString("promptLabelRecord", "Record"),
      call.getString("promptLabelVideo", "From Videos"),
      call.getString("promptLabelCancel", "Cancel")
    )
    val builder = AlertDialog.Builder(activity)
    builder
      .setTitle(promptTitle)
      .setItems(items) { _: DialogInterface?, which: Int ->
        when (which) {
          0 -> openCamera(call)
          1 -> openVideos(call)
          2 -> {
            call.reject("User cancelled videos app")
          }
        }
      }
    // AppCompat's dialog must be created and shown on the main thread; plugin methods run on the
    // plugin thread.
    bridge.executeOnMainThread {
      builder.create().show()
    }

  }

  /**
   * A null intent rejects the call; an intent without data leaves both fields as they were.
   */
  private fun fetchResult(call: PluginCall, intent: Intent?) {
    if (intent == null) {
      call.reject("User cancelled videos app")
    } else {
      val uri = intent.data
      if (uri != null) {
        videoFileUri = uri
        videoFileSavePath = uri.path
      }
    }
  }

  private fun formatResponse(): JSObject {
    val ret = JSObject()
    // Callers only get here once a uri has been stored.
    val path = RealPathUtil.getRealPath(activity, videoFileUri!!)
    // "path" is the absolute file path; "webPath" is the same file made portable against the
    // bridge's local url, so the web view can load it.
    val file = File(path)
    ret.put("path", file.absolutePath)
    ret.put(
      "webPath",
      FileUtils.getPortablePath(
        context,
        bridge.localUrl,
        Uri.fromFile(file)
      )
    )
    return ret
  }

  private fun openCamera(call: PluginCall) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // Returns at once; cameraPermsCallback runs openCamera again after the user answers.
      requestPermissionForAlias("camera", call, "cameraPermsCallback")
      return
    }
    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    // A quality value of 1 asks the capture app for high quality.
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
    // resolveActivity is null when no installed app handles video capture, so the call rejects
    // instead of starting.
    if (intent.resolveActivity(activity.packageManager) != null) {
      startActivityForResult(call, intent, "cameraResult")
    } else {
      call.reject(NO_CAMERA_ACTIVITY_ERROR)
    }
  }

  @PermissionCallback
  private fun cameraPermsCallback(call: PluginCall) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      openCamera(call)
    } else {
      call.reject(PERMISSION_DENIED_ERROR)
    }
  }

  @ActivityCallback
  private fun cameraResult(call: PluginCall, result: ActivityResult) {
    // A cancelled recording rejects here, before fetchResult can touch the stored uri.
    if (result.resultCode == Activity.RESULT_CANCELED) {
      call.reject("Activity canceled")
      return
    }
    fetchResult(call, result.data)
    // fetchResult has already rejected a null intent; without any stored uri there is no video.
    if (result.data == null) return
    if (videoFileUri == null) call.reject(UNABLE_TO_PROCESS_VIDEO) else call.resolve(formatResponse())

  }

  private fun openVideos(call: PluginCall) {
    if (getPermissionState("readExternalStorage") != PermissionState.GRANTED) {
      // Returns at once; readStoragePermsCallback runs openVideos again once the user answers.
      requestPermissionForAlias("readExternalStorage", call, "readStoragePermsCallback")
      return
    }
    val intent = Intent(Intent.ACTION_PICK)
    intent.type = "video/*"
    startActivityForResult(call, intent, "chooseVideoResult")
  }

  @PermissionCallback
  private fun readStoragePermsCallback(call: PluginCall) {
    if (getPermissionState("readExternalStorage") == PermissionState.GRANTED) {
      openVideos(call)
    } else {
      call.reject(PERMISSION_DENIED_ERROR)
    }
  }


  @ActivityCallback
  private fun chooseVideoResult(call: PluginCall, result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_CANCELED) {
      call.reject("Activity canceled")
      return
    }
    fetchResult(call, result.data)
    // Any other result, or one without a video, rejects unless fetchResult already has.
    if(videoFileUri != null && result.resultCode == Activity.RESULT_OK){
      // Let the user preview the picked video before confirming it
      val intent = Intent(activity, VideoPlayerActivity::class.java )
      // Sent as a parcelable extra under "uri", the key VideoPlayerActivity reads.
      intent.putExtra("uri", videoFileUri)
      startActivityForResult(call, intent, "viewVideoResult")
    } else if (result.data != null) {
      call.reject(UNABLE_TO_PROCESS_VIDEO)
    }
  }

  @ActivityCallback
  private fun viewVideoResult(call: PluginCall, result: ActivityResult){
    // Any result other than RESULT_OK, including a back press, opens the picker again with the
    // same call, which stays pending.
    if(result.resultCode == Activity.RESULT_OK){
      call.resolve(formatResponse())
    }else{
      openVideos(call)
    }
  }


  companion object {
    private const val VIDEO_FILE_SAVE_ERROR = "Unable to create video on disk"
    private const val PERMISSION_DENIED_ERROR = "Unable to access camera, user denied permission request"
    private const val NO_CAMERA_ACTIVITY_ERROR = "Unable to resolve camera activity"
    private const val UNABLE_TO_PROCESS_VIDEO = "Unable to process video"
    private const val NO_CAMERA_ERROR = "Device doesn't have a camera available"
    private const val VIDEO_PROCESS_NO_FILE_ERROR = "Unable to process video, file not found on disk"
    private const val INVALID_RESULT_TYPE_ERROR = "Invalid resultType option"
    private const val VIDEO_GALLERY_SAVE_ERROR = "Unable to save the video in the gallery"
  }
}
