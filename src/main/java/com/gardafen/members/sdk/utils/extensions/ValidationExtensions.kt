package com.gardafen.members.sdk.utils.extensions

import android.util.Pair
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONArray

/**
 * returns pair(Boolean:value passed every regex rule, String:error message of the failed rule)
 */
fun Field.validateRegex(txtToValidate: String?): Pair<Boolean, String?> {
    // Null or empty input fails with no message, before any rule is checked.
    val txtToEval = txtToValidate.let {
        if (it.isNullOrEmpty()) return Pair(false, null)
        else it
    }

    val regexList = Misc.fieldDataObject(this, "regex_validation")
    if(regexList is JSONArray) {
        // Rules run in array order and the first failing rule decides the result; later rules are
        // not checked.
        for (regexObject in regexList.asJsonObjectList()) {
            val patternStr = regexObject.optString("pattern")

            // ignore if pattern string is missing
            if(patternStr.isEmpty()) continue

            val pattern = try {
                Pattern.compile(patternStr)
            } catch (_: PatternSyntaxException) {
                // ignore if syntax is incorrect
                continue
            }

            // if something fails, this will hold the rule's error message
            var errorMessage: String? = null

            // find matches anywhere in the text; anchors in the pattern are needed to match the
            // whole value.
            when(regexObject.optString("type")) {
                "find" -> {
                    val matches = pattern.matcher(txtToEval).find()
                    if(!matches) {
                        // optString returns "" for a missing "error", so a failed rule yields an
                        // empty message, never null.
                        errorMessage = regexObject.optString("error");
                    }
                }
                "inverse_find" -> {
                    val matches = pattern.matcher(txtToEval).find()
                    if(matches) {
                        errorMessage = regexObject.optString("error");
                    }
                }
                // unknown rule types count as failed
                else -> errorMessage = regexObject.optString("error")
            }

            // A non-null message, even an empty one, marks this rule as failed.
            if(errorMessage != null) {
                return Pair(false, errorMessage)
            }
        }
    }

    // reaching this means that there were no errors
    return Pair(true, null)
}
