/*
 * A key function that ignores its argument and always returns null.
 */
package com.dorvaza.stardust_story

@Suppress("unused")
object MadokaBattleDefaultItemKey : Function1<Any?, kotlin.Nothing?> {
    override fun invoke(p1: Any?): kotlin.Nothing? {
        return null
    }
}
