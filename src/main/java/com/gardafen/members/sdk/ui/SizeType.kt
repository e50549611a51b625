/*
 * Kinds of Size value, matching its dp, percent, "parent" and "content" forms.
 */
package com.gardafen.members.sdk.ui

enum class SizeType {
	DP,
	PERCENT,
	PARENT,
	CONTENT
}
