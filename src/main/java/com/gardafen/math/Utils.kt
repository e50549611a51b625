/*
 * Two linear interpolations: one takes a percentage phase and clamps it, the other takes a raw
 * fraction.
 */
package com.gardafen.math

/**
 * Calculate the interpolation value between two given values with given interpolation phase
 * @param from value with 0% phase
 * @param to value with 100% phase
 * @param phase current interpolate phase in percents, between 0 and 100
 * @return the interpolation value
 */
fun getInterpolatedValue(
    from: Float,
    to: Float,
    phase: Float
): Float {
    val delta = (to - from) / 100
    // For example, a phase of 150 with from 0 and to 10 clamps to 100 and gives 10.
    val coercedPhase = phase.coerceIn(0f, 100f)

    return from + delta * coercedPhase
}

/**
 * f is not clamped, so lerp(0, 10, 1.5) gives 15.
 */
fun lerp(a: Float, b: Float, f: Float): Float {
    return a + f * (b - a)
}
