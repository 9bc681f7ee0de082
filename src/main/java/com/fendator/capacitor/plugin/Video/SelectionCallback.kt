/*
 * Receives the two choices made with VideoController's buttons: confirm or cancel.
 */
package com.fendator.capacitor.plugin.Video

interface SelectionCallback {
  fun cancelAction()
  fun confirmAction()
}
