/*
 * Holds one snapshot of the guild gold pool and its claim limits; by default canClaim is false and
 * realMax is 0.
 */
package com.dorvaza.stardust_story

data class GuildGoldInfo(
    val guildGold: Int = 0,    // 工会金币池
    val minAmount: Int = 10,   // 最小领取量
    val maxAmount: Int = 500,  // 封顶领取量
    val realMax: Int = 0,      // 实际可领最大值
    val canClaim: Boolean = false,
    val lastAmount: Int = 0,   // 上次领取金额
    val lastClaimAt: String = "",
    val nextClaimAt: String = "",
    val serverNow: String = ""
)
