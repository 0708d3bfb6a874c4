/*
 * Lists the login screen modes, private to this file.
 */
package com.zenmerex.app.ui.login

private enum class Mode { Choose, Key, Invite, Qr, App }
