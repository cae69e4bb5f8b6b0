/*
 * Lists the public event types the SDK exposes to the embedding application. Each constant carries
 * a string value in lowercase snake_case form, matching its constant name. Constants are grouped
 * by feature area.
 */
package com.obletor.chat.utils.events

/**
 * Public SDK event types exposed to the embedding application.
 */
enum class NCWPublicEvent(val value: String) {
    /**
     * The value is a separate string from the constant name, so renaming a constant leaves its
     * value unchanged, while editing a value changes the string stored for that event.
     */
    CHAT_SDK_INITIALISED("chat_sdk_initialised"),
    CHAT_OPENED("chat_opened"),
    MQTT_CONNECTED("mqtt_connected"),

    // Conversation lifecycle
    END_CHAT_POPUP_SHOWN("end_chat_popup_shown"),
    RESUME_LATER_CONFIRMED("resume_later_confirmed"),
    END_CHAT_CONFIRMED("end_chat_confirmed"),
    RESTART_CHAT_POPUP_SHOWN("restart_chat_popup_shown"),
    RESTART_CHAT_CONFIRMED("restart_chat_confirmed"),

    // Transcript
    TRANSCRIPT_DOWNLOADED("transcript_downloaded"),
    TRANSCRIPT_EMAIL_SENT("transcript_email_sent"),

    // Language
    LANGUAGE_CHANGED("language_changed"),
    /**
     * CHANGED_LANGUAGE and LANGUAGE_CHANGED are distinct constants with distinct values; a lookup
     * by value treats them as two separate events.
     */
    CHANGED_LANGUAGE("changed_language"),

    // Forms
    FORM_SUBMITTED("form_submitted"),

    // Survey
    SURVEY_SUBMITTED("survey_submitted"),
    SURVEY_SKIPPED("survey_skipped"),

    // Message reactions
    THUMBS_UP_CLICKED("thumbs_up_clicked"),
    THUMBS_DOWN_CLICKED("thumbs_down_clicked"),

    // Menus & controls
    QUICK_MENU_OPENED("quick_menu_opened"),
    SETTINGS_OPENED("settings_opened"),

    // Attachments
    ATTACHMENT_CLICKED("attachment_clicked"),
    ATTACHMENT_UPLOADED("attachment_uploaded"),

    // URL launches
    URL_LAUNCHED_BUTTON("url_launched_button"),
    URL_LAUNCHED_INLINE("url_launched_inline"),

    // Redirects
    REDIRECT_TO_DIALER("redirect_to_dialer"),

    // Authorisation requests
    REAUTHORIZATION_REQUEST("reauthorization_request"),
    REAUTHORIZATION_RESPONSE("reauthorization_response"),

    // Custom events
    CUSTOM_EVENT("custom_event"),
}
