/*
 * Buys a market item through the game API and acts on the JSON reply. On success it shows a toast,
 * closes the item modal, and reloads market and hero data. Otherwise it shows the server's
 * message.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

internal suspend fun madokaHallBuyMarketItem(state: MadokaHallState, item: MadokaHallMarketItem, qtyToBuy: Int) {
                                                val context = state.context
                                                // Both values are sent as strings. For example, item
                                                // id 7 and qtyToBuy 2 send market_id "7" and
                                                // buy_quantity "2".
                                                val requestBody = mapOf(
                                                    "market_id" to item.id.toString(),
                                                    "buy_quantity" to qtyToBuy.toString()
                                                )
                                                val response =
                                                    MadokaGameApiClient.requestGameApi(context, "buy_market_item", true, requestBody)
                                                try {
                                                        val jsonObj =
                                                            JSONObject(response)
                                                            // optBoolean gives false when success is absent, so
                                                            // such replies take the failure branch and show the
                                                            // message field or the default text.
                                                            if (jsonObj.optBoolean("success")) {
                                                                state.toast("🎉 购买成功，物品已放入背包！")
                                                                // 💘 小球关闭，雨露均沾，大家一起刷新！
                                                                state.itemModalState = null
                                                                state.loadMarketItems()
                                                                state.loadHeroData()
                                                            } else state.toast(jsonObj.optString("message", "购买失败"))
                                                } catch (e: Exception) {
                                                    // Unparseable JSON, or an exception from the
                                                    // follow-up state calls, ends here with a generic
                                                    // toast.
                                                    state.toast("网络异常")
                                                }
                                                    }
