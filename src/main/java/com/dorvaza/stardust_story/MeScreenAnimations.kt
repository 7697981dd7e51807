/*
 * Runs three independent animation tracks on the given Animatable values, each in its own
 * coroutine launched in the receiver scope so they start together and can be cancelled with that
 * scope. The scale track overshoots and then springs back to rest. The rotation track turns once
 * and then resets. The halo track fades the ring out and only afterwards widens the glow.
 */
package com.dorvaza.stardust_story

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ================================================================
// 【动画启动函数】MeScreen 中 AI 图标动画的启动逻辑
// ================================================================

/**
 * 启动 AI 图标的 3 个动画（并行）
 * - 弹性弹跳：scale → 1.6 → 1.0
 * - 快速翻转：rotation → 90 → 0
 * - 呼吸光环：haloAlpha 0.8 → 0, glowRadius 10 → 40
 */
fun CoroutineScope.startMeAnimations(
    aiScale: Animatable<Float, AnimationVector1D>,
    aiRotation: Animatable<Float, AnimationVector1D>,
    aiHaloAlpha: Animatable<Float, AnimationVector1D>,
    aiGlowRadius: Animatable<Float, AnimationVector1D>
) {
    // 弹性弹跳
    launch {
        // The 150 ms tween drives scale to the 1.6 peak; animateTo suspends, so the spring back to
        // 1 starts only after the peak is reached.
        aiScale.animateTo(1.6f, animationSpec = tween(150))
        aiScale.animateTo(1f, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 1500f))
    }
    // 快速翻转
    launch {
        // The rotation is not animated back; snapTo jumps it to 0 right after the 200 ms turn, so
        // each call starts from an upright icon.
        aiRotation.animateTo(90f, animationSpec = tween(200))
        aiRotation.snapTo(0f)
    }
    // 呼吸光环
    launch {
        // Snapping first resets leftovers from an earlier run, so every trigger starts from 0.8
        // alpha.
        aiHaloAlpha.snapTo(0.8f)
        aiHaloAlpha.animateTo(0f, animationSpec = tween(600))
        // The glow starts only after the 600 ms alpha fade ends, because both steps run in one
        // coroutine, so this track lasts about 1.2 s in total.
        aiGlowRadius.snapTo(10f)
        aiGlowRadius.animateTo(40f, animationSpec = tween(600))
    }
}
