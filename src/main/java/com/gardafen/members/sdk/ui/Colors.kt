/*
 * Holds the shared color palette as Int constants: one text color, a base scale from 050 to 900,
 * and primary, secondary, success, warning, critical and highlight colors, each with shade and
 * tint entries.
 */
package com.gardafen.members.sdk.ui

/**
 * Each entry is a const val, so its value is inlined where it is read, and changing one means
 * recompiling the code that uses it.
 */
object Colors {
  const val TEXT_COLOR = -0x1000000
  const val BASE_050 = -0x80607
  const val BASE_100 = -0x100e0f
  const val BASE_200 = -0x1a1718
  const val BASE_300 = -0x2a2829
  const val BASE_400 = -0x4e4c4d
  const val BASE_500 = -0x6e6c6d
  const val BASE_600 = -0x969495
  const val BASE_700 = -0xa9a8a9
  const val BASE_800 = -0xc8c6c7
  const val BASE_900 = -0xe7e6e7
  const val PRIMARY = -0xa4d06f
  const val PRIMARY_SHADE = -0xc1d981
  const val PRIMARY_TINT = -0xf190c
  const val SECONDARY = -0xff9f04
  const val SECONDARY_SHADE = -0xdac523
  const val SECONDARY_TINT = -0x1d0c01
  const val SUCCESS = -0xb96bb5
  const val SUCCESS_SHADE = -0xd39cd1
  const val SUCCESS_TINT = -0x753371
  const val WARNING = -0x21b8
  const val WARNING_SHADE = -0x5589fb
  const val WARNING_TINT = -0xc40
  const val CRITICAL = -0xb2d3
  const val CRITICAL_SHADE = -0x36cee6
  const val CRITICAL_TINT = -0x7592
  const val HIGHLIGHT = -0xff8744
  const val HIGHLIGHT_SHADE = -0xffb676
  const val HIGHLIGHT_TINT = -0x58200e
}
