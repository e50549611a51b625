/*
 * Decides whether a form field's rules are met. checkRules looks the field up in allFields and
 * recursively requires every question named by its first rule to pass. It then sums the questions'
 * current scores from existingFields and compares the sum with the rule's threshold. Scores come
 * from the live views: a dropdown's selected option or a slider's value.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Rule
import com.gardafen.members.sdk.views.FormSlider
import com.gardafen.members.sdk.views.FormTextFieldContainer

class FieldRulesManager(val allFields: List<Field>,
                        private val existingFields: List<Field>) {

    private enum class RuleType(val value: String) {
        SUM("SUM")
    }

    private enum class RuleScoresCompareType(val value: String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ")
    }

    /**
     * Returns false for an unknown field name and true for a field without rules.
     */
    fun checkRules(fieldName: String): Boolean {
        // Get field from all fields list
        Field.getFieldByName(allFields, fieldName)?.let {
            // If there are rules included in a field check them
            if (it.rules.isNotEmpty()) {
                // Only the first rule decides the result
                for (ruleEntity in it.rules) {
                    // Check all questions included in the rule
                    var isCheckedSuccessfully = true
                    // Each question name is itself checked as a field, so a question passes only
                    // if its own rule chain passes.
                    for (question in ruleEntity.questions) {
                        if (!checkRules(question)) {
                            isCheckedSuccessfully = false
                            break
                        }
                    }

                    if (!isCheckedSuccessfully) {
                        return false
                    }

                    // Check the sum score
                    val score = calculateScore(ruleEntity)
                    // Returning here means rules after the first are never evaluated.
                    return checkQuestionsScore(score, ruleEntity)
                }
            }
        } ?: return false

        return true
    }

    /**
     * A missing threshold or an unrecognised comparator fails the rule; for example, sum 7 against
     * score 5 with GT passes because 7 <= 5 is false.
     */
    private fun checkQuestionsScore(score: Int, rule: Rule): Boolean {
        rule.score?.let {
            when {
                rule.comparator == RuleScoresCompareType.EQUAL.value -> if (score != it) return false
                rule.comparator == RuleScoresCompareType.GREATER.value -> if (score <= it) return false
                rule.comparator == RuleScoresCompareType.GREATER_OR_EQUAL.value -> if (score < it) return false
                else -> return false
            }
        } ?: return false

        return true
    }

    private fun calculateScore(rule: Rule): Int {
        var sum = 0

        // Rule types other than SUM leave the sum at 0, and questions with no matching field in
        // existingFields add 0.
        if (rule.type == RuleType.SUM.value) {
            rule.questions.forEach { questionId ->
                val fieldScore = Field.getFieldByName(existingFields, questionId)?.let { field ->
                    when (field.type) {
                        FormTextFieldContainer.TYPE -> {
                            val options = field.options
                            val fieldViewContainer = field.view as FormTextFieldContainer
                            val dropDown = fieldViewContainer.dropDown
                            // The selected dropdown position indexes straight into the field's
                            // options list.
                            val selectedOption = dropDown.selectedItemPosition

                            options[selectedOption].score
                        }
                        FormSlider.TYPE -> {
                            (field.view as FormSlider).fieldScore
                        }
                        else -> 0
                    }
                } ?: 0
                sum += fieldScore
            }
        }

        return sum
    }
}
