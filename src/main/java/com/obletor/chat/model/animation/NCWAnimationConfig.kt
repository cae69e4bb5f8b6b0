/*
 * Pairs an animation type with a duration, defaulting to SYSTEM and 350 when omitted.
 */
package com.obletor.chat.model.animation

import com.obletor.chat.utils.animation.NCWAnimationType

data class NCWAnimationConfig(
    val animationType: NCWAnimationType = NCWAnimationType.SYSTEM,
    val duration: Long = 350  // Default animation duration
)
