/*
 * Drives pickContact on FendatorContactPicker through the host activity. Each call first brings up
 * a permission screen, then a picker for email entries, and the picked uri is read back from a
 * provider registered for the test. The helpers answer each screen as the user would. The tests
 * check the resolved contact and the reject messages for a refused permission and a cancelled
 * pick.
 */
package com.fendator.capacitor

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.Data
import com.fendator.capacitor.testing.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The next activity started for a result. */
fun Page.started(): Intent {
    var next: Intent? = null
    // Polls until the plugin has started an activity for a result; the shadow hands each started
    // intent out once, so a second call waits for a newer one.
    Page.await { shadowOf(activity).nextStartedActivityForResult?.intent.also { next = it } != null }
    return next!!
}

/** Answers the permission screen as the user does. */
fun Page.answerPermission(grant: Boolean) {
    val screen = started()
    val names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (grant) shadowOf(activity.application).grantPermissions(*names)
    // The results array matches the names, one entry each: 0 (PERMISSION_GRANTED) when granting,
    // -1 (PERMISSION_DENIED) otherwise.
    shadowOf(activity).receiveResult(screen, RESULT_OK,
        Intent(screen).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (grant) 0 else -1 }))
}

/** Acts as the host's provider of [authority]. */
fun provide(authority: String, columns: Array<String>, vararg row: Any) =
    ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
        override fun onCreate() = true
        // Every query returns the one row given, whatever uri or projection is asked for.
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(columns).apply { addRow(row) }
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    })

fun JSONObject.error() = getJSONObject("error").getString("message")

@RunWith(RobolectricTestRunner::class)
class ContactPickerTest {
    private fun Page.pick() = post("FendatorContactPicker", "pickContact")

    @Test
    fun pickResolvesNameAndLabelledEmail() {
        val page = Page.start()
        val id = page.pick()
        page.answerPermission(true)
        val picker = page.started()
        assertEquals(Email.CONTENT_TYPE, picker.type)
        // Registered under the authority of the uri returned next, so reading the picked contact
        // hits this row; the work type must come back labelled Work.
        provide("ppl.test", arrayOf(Data.DISPLAY_NAME, Email.ADDRESS, Email.TYPE), "Ann", "a@x.org", Email.TYPE_WORK)
        shadowOf(page.activity).receiveResult(picker, RESULT_OK, Intent().setData(Uri.parse("content://ppl.test/1")))
        assertEquals("""{"name":"Ann","emails":[{"value":"a@x.org","type":"Work"}]}""",
            page.awaitAnswer(id).getJSONObject("data").toString())
    }

    @Test
    fun refusedPermissionAndCancelReject() {
        val page = Page.start()
        val refused = page.pick()
        page.answerPermission(false)
        assertEquals("Permission is required to access contacts", page.awaitAnswer(refused).error())
        // A second pick on the same page must start over with a new permission screen.
        val cancelled = page.pick()
        page.answerPermission(true)
        shadowOf(page.activity).receiveResult(page.started(), RESULT_CANCELED, null)
        assertEquals("Contact selection cancelled", page.awaitAnswer(cancelled).error())
    }
}
