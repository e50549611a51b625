/*
 * Groups the strings used to classify received actions. The KEY entries name the fields to read,
 * and the screen paths are the values compared against them. As const members of an internal
 * object, they are inlined at compile time.
 */
package com.gardafen.members.sdk.utils

// Keys and values used to differentiate between received action types.
internal object ReceivedActionConstants {
    const val MOBILE_URL_KEY = "mobile_url"
    const val ACCOLADE_OAUTH_ACTION_VALUE = "screens/accolade_oauth"
    const val VIDEO_VISIT_WELCOME_PAGE_ACTION_VALUE = "screens/welcome_page"
    const val FORGOT_PASSWORD_ACTION_VALUE = "screens/authentication/forgot_password_token"
    const val RETAIL_TYPE_SELECTION_ACTION_VALUE = "screens/retail_registration/type_selection"
    const val REFER_A_COWORKER_ACTION_VALUE = "screens/refer_a_coworker"
    const val ONE_CLICK_VIDEO_ACTION_VALUE = "screens/one_click_video"
    /**
     * This camelCase path differs from VIDEO_VISIT_WELCOME_PAGE_ACTION_VALUE, so the two never
     * match the same value.
     */
    const val WELCOME_PAGE = "screens/welcomePage"
    const val MOBILE_LAUNCH_SCREEN_NAME_KEY = "mobile_launch_screen_name"
    const val ACTION_TYPE_KEY = "action_type"
    const val VERIFY_IDENTITY = "screens/verify_identity"
}
