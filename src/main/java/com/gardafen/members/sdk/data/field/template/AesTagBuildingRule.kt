/*
 * Defines the aes tag building rules as enum constants, each carrying the string that represents
 * it, with an EnumFactory companion for lookup.
 */
package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class AesTagBuildingRule(override val string: String) : StringRepresentable {
  ALL_TAGS("all_tags"),
  OTHER_TAGS("other_tags"),
  CURRENT_TAG("current_tag");

  companion object Factory : EnumFactory<AesTagBuildingRule>(AesTagBuildingRule::class)
}
