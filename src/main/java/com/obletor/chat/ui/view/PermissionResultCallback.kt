package com.obletor.chat.ui.view

/**
 * Permission-result callback that ignores the granted-state map it receives.
 */
private val PermissionResultCallback = { it: Map<String, Boolean> -> /* no-op */ }
