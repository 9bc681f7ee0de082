/*
 * Settings the secure-media token request needs: slug and backend URL.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

interface SecureMediaConfig {
    var slug: String
    var backendUrl: String
}
