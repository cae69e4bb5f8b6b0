/*
 * Decides how the chat footer should appear by combining a requested enable or disable, the
 * configured footer status, the owner type and re-authentication flags. The result also says
 * whether a configured override stays in force. `resolve` applies its rules in a fixed priority
 * order, and `onDisableCustomField` turns a raw disable flag into a request before delegating to
 * it. `seedFromConfig` gives a starting state from configuration alone. The object keeps no state,
 * so callers must pass the returned override flag into their next call.
 */
package com.obletor.chat.model.theme

object NCWFooterStateResolver {
    enum class RequestedState {
        ENABLE,
        DISABLE
    }

    enum class NCWFooterUiState {
        ENABLED,
        DISABLED,
        HIDDEN,
        BLOCKED
    }

    /**
     * Callers feed `isFooterStatusOverrideActive` back into later calls to keep the override
     * alive.
     */
    data class Result(
        val uiState: NCWFooterUiState,
        val isFooterStatusOverrideActive: Boolean
    )

    fun resolve(
        requested: RequestedState,
        resolvedFooterStatus: NCWFooterStatus?,
        isFooterStatusOverrideActive: Boolean,
        ownerType: String?,
        agentOwnerType: String,
        isFromReAuth: Boolean,
        startedDuringReauth: Boolean,
        isTriggeredByAuth: Boolean
    ): Result {
        val wantsEnable = requested == RequestedState.ENABLE

        /**
         * This check runs first, so even an agent owner cannot enable during re-authentication.
         * Disable requests pass on to the later rules.
         */
        if (wantsEnable && (isFromReAuth || startedDuringReauth || isTriggeredByAuth)) {
            return Result(
                uiState = NCWFooterUiState.BLOCKED,
                isFooterStatusOverrideActive = isFooterStatusOverrideActive
            )
        }

        /**
         * The constant is non-null, so a null `ownerType` never matches here.
         */
        if (ownerType == agentOwnerType) {
            return Result(
                uiState = NCWFooterUiState.ENABLED,
                isFooterStatusOverrideActive = false
            )
        }

        /**
         * A hidden configuration wins over any request and forces the override on.
         */
        if (resolvedFooterStatus == NCWFooterStatus.HIDDEN) {
            return Result(
                uiState = NCWFooterUiState.HIDDEN,
                isFooterStatusOverrideActive = true
            )
        }

        /**
         * While the override is active, an enable request still yields DISABLED.
         */
        if (wantsEnable && isFooterStatusOverrideActive) {
            return Result(
                uiState = NCWFooterUiState.DISABLED,
                isFooterStatusOverrideActive = true
            )
        }

        return Result(
            uiState = if (wantsEnable) NCWFooterUiState.ENABLED else NCWFooterUiState.DISABLED,
            isFooterStatusOverrideActive = isFooterStatusOverrideActive
        )
    }

    /**
     * Uses the same agent-first order as `resolve`, with no request involved; null status means
     * ENABLED.
     */
    fun seedFromConfig(
        resolvedFooterStatus: NCWFooterStatus?,
        ownerType: String?,
        agentOwnerType: String
    ): Result {
        if (ownerType == agentOwnerType) {
            return Result(
                uiState = NCWFooterUiState.ENABLED,
                isFooterStatusOverrideActive = false
            )
        }

        return when (resolvedFooterStatus) {
            NCWFooterStatus.HIDDEN -> Result(NCWFooterUiState.HIDDEN, true)
            NCWFooterStatus.DISABLED -> Result(NCWFooterUiState.DISABLED, true)
            null -> Result(NCWFooterUiState.ENABLED, false)
        }
    }

    /**
     * For example, index 4 with `lastIndex` 4 gives true.
     */
    fun isAuthoritativeHistoricalIndex(index: Int, lastIndex: Int): Boolean {
        return index == lastIndex
    }

    /**
     * Returns null for other field types. Otherwise the value is inverted: disabled true gives
     * false.
     */
    fun resolveDisableInputFieldFlag(isDisableInputFieldType: Boolean, isDisabled: Boolean): Boolean? {
        return if (isDisableInputFieldType) !isDisabled else null
    }

    fun parseDisabledValue(values: List<String>?): Boolean {
        // Only an exact first element "true" counts. Values such as "True", " true", an empty list
        // or null give false.
        return values?.getOrNull(0) == "true"
    }

    fun resolveHistoryShouldEnable(isDisabled: Boolean, isEventDisableInputField: Boolean): Boolean {
        return !isEventDisableInputField && !isDisabled
    }

    fun onDisableCustomField(
        rawDisableValue: Boolean,
        resolvedFooterStatus: NCWFooterStatus?,
        ownerType: String?,
        agentOwnerType: String,
        isFromReAuth: Boolean,
        startedDuringReauth: Boolean,
        isTriggeredByAuth: Boolean
    ): Result {
        val isHidden = resolvedFooterStatus == NCWFooterStatus.HIDDEN
        val shouldEnable = !rawDisableValue && !isHidden
        val requested = if (rawDisableValue) RequestedState.DISABLE else RequestedState.ENABLE
        // With raw false and status DISABLED, the override is false and the result is ENABLED.
        // With raw true, the override is true and the result is DISABLED.
        val overrideActive = !shouldEnable && resolvedFooterStatus != null

        return resolve(
            requested = requested,
            resolvedFooterStatus = resolvedFooterStatus,
            isFooterStatusOverrideActive = overrideActive,
            ownerType = ownerType,
            agentOwnerType = agentOwnerType,
            isFromReAuth = isFromReAuth,
            startedDuringReauth = startedDuringReauth,
            isTriggeredByAuth = isTriggeredByAuth
        )
    }

    fun shouldReenableAfterReauthGracePeriod(
        isReauthRefreshHistoryLoad: Boolean,
        isHistoryDisableInput: Boolean
    ): Boolean {
        // True only when history disabled input and the load is not a re-auth refresh.
        return !isReauthRefreshHistoryLoad && isHistoryDisableInput
    }
}
