/*
 * Lets a WebView sign in with passkeys while stopping pages from creating them. The script wraps
 * navigator.credentials.create so calls with publicKey options reject with NotAllowedError and
 * others pass through, reports no user-verifying platform authenticator, and marks itself so a
 * second run does nothing. signInOnlyPasskeys injects it before enabling WebAuthn.
 */
package com.sollelor.launcher

import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Page script that refuses to create passkeys and reports no platform
 * authenticator, while leaving every other credential request untouched.
 */
const val NO_PASSKEY_CREATION =
    "(() => {\n" +
    "  const credentials = navigator.credentials;\n" +
    "  if (!credentials || !credentials.create || credentials.__aowSignInOnly) return;\n" +
    "  const create = credentials.create.bind(credentials);\n" +
    "  const refuse = options => (options && options.publicKey)\n" +
    "    ? Promise.reject(new DOMException('Passkeys cannot be created on a shared screen. Create one on your own device.', 'NotAllowedError'))\n" +
    "    : create(options);\n" +
    "  Object.defineProperty(credentials, 'create', { value: refuse, writable: false, configurable: false });\n" +
    "  Object.defineProperty(credentials, '__aowSignInOnly', { value: true });\n" +
    "  if (window.PublicKeyCredential) {\n" +
    "    Object.defineProperty(PublicKeyCredential, 'isUserVerifyingPlatformAuthenticatorAvailable', { value: () => Promise.resolve(false), writable: false, configurable: false });\n" +
    "  }\n" +
    "})();"

/**
 * Turns on signing in with passkeys in this WebView, but only where creating
 * them can be blocked by [NO_PASSKEY_CREATION].
 */
fun WebView.signInOnlyPasskeys() {
    // Without WebAuthn support, the WebView stays as it was.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
        Log.i("", "Passkeys: this WebView cannot offer them")
        return
    }
    // Without document-start scripts creation could not be blocked, so passkeys stay off entirely.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        Log.w("", "Passkeys: left off, since creating them could not be blocked")
        return
    }
    // Added before support is turned on; the "*" rule matches every origin, so no page runs
    // without the script.
    WebViewCompat.addDocumentStartJavaScript(this, NO_PASSKEY_CREATION, setOf("*"))
    WebSettingsCompat.setWebAuthenticationSupport(
        settings, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_BROWSER)
    Log.i("", "Passkeys: signing in on, creating blocked")
}
