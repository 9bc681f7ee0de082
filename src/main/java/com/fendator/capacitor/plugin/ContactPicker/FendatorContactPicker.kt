/*
 * Lets the web layer pick one contact by email address. pickContact first makes sure it has
 * permission to read contacts, and when it doesn't, it asks for it and comes back through
 * contactsPermsCallback. It then opens the system picker limited to email entries.
 * chooseContactsResult reads the picked row's name, address and type code, and resolves with a
 * name plus an emails array. Cancelling, an empty result or an empty cursor rejects the call.
 */
package com.fendator.capacitor.plugin.ContactPicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.provider.ContactsContract

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import org.json.JSONException

@CapacitorPlugin(
    name = "FendatorContactPicker",
    permissions = [
        Permission(alias = "contacts", strings = [Manifest.permission.READ_CONTACTS])
    ]
)
class FendatorContactPicker : Plugin() {

    companion object {
        /**
         * Keys are the columns read from the picked row; values are the names those columns get in
         * the intermediate contact object, which is read back below.
         */
        private val CONTACT_FIELDS_MAP = mapOf(
            ContactsContract.Data.DISPLAY_NAME to "displayName",
            ContactsContract.CommonDataKinds.Email.ADDRESS to "emailAddress",
            ContactsContract.CommonDataKinds.Email.TYPE to "emailType"
        )

        /**
         * Used as the query projection, so the cursor carries these columns for getColumnIndex to
         * find by each map key.
         */
        private val CONTACT_FIELDS_PROJECTION = CONTACT_FIELDS_MAP.keys.toTypedArray()
    }

    @PluginMethod
    fun pickContact(call: PluginCall) {
        // The call travels with the permission request, so contactsPermsCallback gets it back and
        // re-enters pickContact only once access is granted.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "contactsPermsCallback")
            return
        }

        val intent = Intent(Intent.ACTION_PICK)
        // With the email MIME type the picker lists email entries, so the returned URI points at
        // one email data row rather than a whole contact.
        intent.type = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE
        // The call is saved with the intent, so chooseContactsResult receives it by this callback
        // name.
        startActivityForResult(call, intent, "chooseContactsResult")
    }

    @PermissionCallback
    private fun contactsPermsCallback(call: PluginCall?) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            pickContact(call!!)
        } else {
            call!!.reject("Permission is required to access contacts")
        }
    }

    @ActivityCallback
    private fun chooseContactsResult(call: PluginCall?, result: ActivityResult) {
        // Cancellation rejects, and so does a result with no data or an empty cursor.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call!!.reject("Contact selection cancelled")
            return
        }

        var cursor: Cursor? = null
        try {
            // A result that isn't cancelled can still carry no URI; the cursor then stays null and
            // the call is rejected below.
            val uri = result.data?.data
            if (uri != null) {
                cursor = context.contentResolver
                    .query(uri, CONTACT_FIELDS_PROJECTION, null, null, null, null)
            }

            if (cursor != null && cursor.moveToFirst()) {
                val contact = JSObject()
                for ((contentResolverKey, pluginResultKey) in CONTACT_FIELDS_MAP) {
                    // getString returns the email type column's integer code as text;
                    // contact.getInt parses that text back into a number further down.
                    contact.put(pluginResultKey, cursor.getString(cursor.getColumnIndex(contentResolverKey)))
                }

                val pluginResult = JSObject()
                val emails = JSArray()

                pluginResult.put("name", contact.getString("displayName"))

                val email = JSObject()
                email.put("value", contact.getString("emailAddress"))
                email.put(
                    "type",
                    context.resources
                        .getString(ContactsContract.CommonDataKinds.Email
                            .getTypeLabelResource(contact.getInt("emailType")))
                )

                // Only the first cursor row is read, so emails always holds a single entry.
                emails.put(email)
                pluginResult.put("emails", emails)
                call!!.resolve(pluginResult)
            } else {
                call!!.reject("No contact selected")
            }
        } catch (e: JSONException) {
            // JSONException arises when a column was null, because put drops the key and the later
            // get fails, or when the type code isn't numeric; the call still resolves, with no
            // data.
            Logger.error(e.message)
            call!!.resolve()
        } catch (e: Resources.NotFoundException) {
            Logger.error(e.message)
            call!!.resolve()
        } finally {
            // Runs on every path, rejections and caught errors included, so the cursor is closed
            // whenever a query was made.
            cursor?.close()
        }
    }
}
