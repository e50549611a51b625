/*
 * Maps a row of the "rules" table through ActiveAndroid, tying a type, score and comparator to a
 * Field, with questions kept apart from the dbQuestions column.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "rules")
data class Rule(
        @Column(name = "type") var type: String? = null,
        @Column(name = "score") var score: Int? = null,
        @Column(name = "comparator") var comparator: String? = null,
        var questions: MutableList<String> = mutableListOf(),
        @Column(name = "field") var field: Field? = null
) : Model() {
    @Column(name = "questions") lateinit var dbQuestions: String

    /**
     * The copy gets its own question list, so changes to one list leave the other alone, and it
     * points to the given field; dbQuestions is not carried over.
     */
    fun deepCopy(field: Field): Rule = Rule(type, score, comparator, questions.toMutableList(), field)
}
