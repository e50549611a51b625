/*
 * Lists the events the SDK reports for an action, each paired with the camelCase string key used
 * for it. They cover generic start, success and failure, plus the outcomes of the calendar prompt,
 * the calendar permission and adding a calendar event.
 */
package com.gardafen.members.sdk.utils

/**
 * The action types of the SDK
 *
 * @property key The string key of the action
 */
enum class ActionTrigger(val key: String) {
    INITIATED("initiated"),
    SUCCESS("success"),
    FAILURE("failure"),
    CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
    CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
    CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
    CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
    CALENDAR_EVENT_ADDED("calendarEventAdded"),
    CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists")
}
