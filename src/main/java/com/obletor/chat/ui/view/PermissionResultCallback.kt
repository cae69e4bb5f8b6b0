package com.obletor.chat.ui.view

import com.obletor.chat.utils.permission.NCWPermissionManager

/**
 * Permission-result callback that hands the granted-state map to NCWPermissionManager, which runs
 * the pending request's grant or deny callback.
 */
internal val PermissionResultCallback = { it: Map<String, Boolean> -> NCWPermissionManager.handlePermissionResult(it) }
