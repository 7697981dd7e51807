/*
 * A key function that ignores its argument and always returns null.
 */
package com.dorvaza.stardust_story

@Suppress("unused")
object MadokaBattleDefaultItemKey : Function1<Any?, kotlin.Nothing?> {
    override fun invoke(item: Any?): kotlin.Nothing? {
        return null
    }
}
