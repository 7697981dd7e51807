/*
 * Stand-in for the Madoka RPG's life skills on the game server, not the real one: skill books that
 * teach a life skill for gold and items, learned skills that are equipped, unequipped or forgotten,
 * forge recipes and alchemy (enhancing a piece of equipment) that both need their skill equipped,
 * and the forge queue whose finished entries are claimed. Items and gold are the hero's in
 * RpgStandIn; skills, equipment, proficiency and the queue are kept here per user.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import org.json.JSONArray
import org.json.JSONObject

class LifeStandIn(private val rpg: RpgStandIn) {
    class Book(val id: String, val name: String, val icon: String, val skillId: Int, val gold: Int, val materials: Map<Int, Int>)
    class Skill(val id: Int, val name: String, val icon: String, val type: String, val description: String)
    class Recipe(val id: Int, val name: String, val icon: String, val desc: String, val outputId: Int, val outputCount: Int, val materials: Map<Int, Int>, val gold: Int, val craftTime: Int, val proficiency: Int)
    class Equip(val inventoryId: Int, val name: String, val icon: String, val atk: Int, var level: Int = 0)
    class Task(val id: Int, val type: String, val recipe: Recipe?, val equip: Equip?, val total: Int, var doneAt: Long)
    class State {
        val skills = linkedMapOf<Int, Boolean>()        // skill id → equipped
        val proficiency = mutableMapOf<String, Int>()
        val equips = mutableListOf<Equip>()
        val queue = mutableListOf<Task>()
    }

    val books = listOf(
        Book("forge_book", "锻造入门", "📕", 1, 50, mapOf(101 to 1)),
        Book("alchemy_book", "炼金入门", "📗", 2, 80, mapOf(202 to 1))
    )
    val skills = listOf(Skill(1, "锻造术", "🔨", "forge", "能在锻造台打造物品"), Skill(2, "炼金术", "⚗️", "alchemy", "能强化装备"))
    val recipes = listOf(Recipe(1, "调制回复药水", "🧪", "把樱花瓣熬成一瓶回复药水", 201, 1, mapOf(101 to 2), 10, 10, 10))
    private val enhanceRecipeId = 100
    private val maxEnhance = 10
    val states = mutableMapOf<Int, State>()
    private var nextId = 1

    fun state(userId: Int) = states.getOrPut(userId) { State().apply { equips += Equip(nextId++, "见习魔杖", "🪄", 20) } }

    fun handle(call: ApiCall, user: User): JSONObject? {
        if (call.action !in ACTIONS) return null
        val hero = rpg.heroes[user.id] ?: return fail("请先创建角色")
        val s = state(user.id)
        return when (call.action) {
            "get_learnable_items" -> ok().put("items", JSONArray(books.map { b ->
                val learned = b.skillId in s.skills
                JSONObject().put("id", b.id).put("name", b.name).put("icon", b.icon).put("skill", skills.first { it.id == b.skillId }.type)
                    .put("learned", learned).put("can_learn", !learned && bookReasons(b, hero).isEmpty()).put("gold", b.gold)
                    .put("materials", JSONArray(b.materials.map { (id, n) -> JSONObject().put("name", rpg.items[id]!!.first).put("owned", hero.items[id] ?: 0).put("count", n) }))
                    .put("reasons", JSONArray(bookReasons(b, hero)))
            }))
            "learn_item" -> {
                val b = books.find { it.id == call.str("learn_id") } ?: return fail("道具不存在")
                if (b.skillId in s.skills) return fail("已经学会了")
                bookReasons(b, hero).firstOrNull()?.let { return fail(it) }
                pay(hero, b.materials, b.gold)
                s.skills[b.skillId] = false
                ok("学会了「${skills.first { it.id == b.skillId }.name}」")
            }
            "get_learned_skills" -> ok().put("skills", JSONArray(s.skills.map { (id, equipped) ->
                val k = skills.first { it.id == id }
                JSONObject().put("id", id).put("name", k.name).put("icon", k.icon).put("description", k.description)
                    .put("current_level", level(s, k.type)).put("is_equipped", equipped).put("is_hero_exclusive", false).put("hero_name", "")
            }))
            "toggle_skill_equip" -> {
                val equipped = s.skills[call.int("skill_id")] ?: return fail("还没有学会该技能")
                s.skills[call.int("skill_id")] = !equipped
                ok().put("equipped", !equipped)
            }
            "forget_skill" -> if (s.skills.remove(call.int("skill_id")) == null) fail("还没有学会该技能") else ok()
            "get_recipes" -> ok().put("status", JSONObject().put("level", level(s, "forge")).put("proficiency", s.proficiency["forge"] ?: 0)
                .put("next_threshold", level(s, "forge") * 100).put("is_max", false).put("locked", s.skills[1] != true).put("locked_name", "锻造术"))
                .put("recipes", JSONArray(recipes.map { r ->
                    JSONObject().put("id", r.id).put("name", r.name).put("icon", r.icon).put("desc", r.desc)
                        .put("output_name", rpg.items[r.outputId]!!.first).put("output_icon", rpg.items[r.outputId]!!.second).put("output_count", r.outputCount)
                        .put("required_level", 1).put("base_success_rate", 100).put("final_success_rate", 100).put("proficiency_gain", r.proficiency)
                        .put("craft_time", r.craftTime).put("gold_cost", r.gold).put("can_craft", recipeReasons(r, s, hero).isEmpty())
                        .put("block_reasons", JSONArray(recipeReasons(r, s, hero))).put("materials", materials(r.materials, hero))
                }))
            "forge_item" -> if (call.params.containsKey("target_inventory_id")) {
                val e = s.equips.find { it.inventoryId == call.int("target_inventory_id") } ?: return fail("装备不存在")
                enhanceReasons(e, s, hero).firstOrNull()?.let { return fail(it) }
                pay(hero, enhanceMaterials, enhanceGold(e))
                s.queue += Task(nextId++, "alchemy", null, e, 10, System.currentTimeMillis() + 10_000)
                ok("已提交强化")
            } else {
                val r = recipes.find { it.id == call.int("recipe_id") } ?: return fail("配方不存在")
                recipeReasons(r, s, hero).firstOrNull()?.let { return fail(it) }
                pay(hero, r.materials, r.gold)
                s.queue += Task(nextId++, "forge", r, null, r.craftTime, System.currentTimeMillis() + r.craftTime * 1000L)
                ok("已加入队列")
            }
            "get_forge_queue" -> ok().put("queue", JSONArray(s.queue.map { t ->
                val remaining = maxOf(0L, (t.doneAt - System.currentTimeMillis() + 999) / 1000).toInt()
                JSONObject().put("queue_id", t.id).put("recipe_type", t.type).put("status", if (remaining == 0) 1 else 0)
                    .put("remaining", remaining).put("total_time", t.total).put("results", JSONArray(if (remaining > 0) emptyList() else listOf(
                        if (t.recipe != null) JSONObject().put("success", true).put("name", rpg.items[t.recipe.outputId]!!.first).put("enhance_level", 0).put("gains_text", "×${t.recipe.outputCount}")
                        else JSONObject().put("success", true).put("name", t.equip!!.name).put("enhance_level", t.equip.level + 1).put("gains_text", "攻击 +${t.equip.atk / 10}"))))
            }))
            "claim_forge_result" -> {
                val t = s.queue.find { it.id == call.int("queue_id") } ?: return fail("队列不存在")
                if (t.doneAt > System.currentTimeMillis()) return fail("还没有完成")
                s.queue.remove(t)
                if (t.recipe != null) hero.items[t.recipe.outputId] = (hero.items[t.recipe.outputId] ?: 0) + t.recipe.outputCount else t.equip!!.level++
                s.proficiency[t.type] = (s.proficiency[t.type] ?: 0) + (t.recipe?.proficiency ?: 10)
                ok()
            }
            "get_enhance_list" -> ok().put("equips", JSONArray(s.equips.map {
                JSONObject().put("inventory_id", it.inventoryId).put("name", it.name).put("icon", it.icon).put("rarity", "normal").put("enhance_level", it.level).put("locked", false)
            }))
            "get_enhance_info" -> {
                val e = s.equips.find { it.inventoryId == call.int("inventory_id") } ?: return fail("装备不存在")
                ok().put("inventory_id", e.inventoryId).put("name", e.name).put("icon", e.icon).put("rarity", "normal").put("enhance_level", e.level).put("locked", false)
                    .put("stats", JSONArray().put(JSONObject().put("name", "攻击").put("icon", "⚔️").put("base", e.atk).put("enhance", e.atk * e.level / 10).put("final", e.atk + e.atk * e.level / 10)))
                    .put("affixes", JSONArray()).put("next_points", e.atk / 10).put("max_level", e.level >= maxEnhance).put("recipe_id", enhanceRecipeId)
                    .put("success_rate", 100).put("proficiency_gain", 10).put("craft_time", 10).put("gold_cost", enhanceGold(e))
                    .put("can_enhance", enhanceReasons(e, s, hero).isEmpty()).put("block_reasons", JSONArray(enhanceReasons(e, s, hero)))
                    .put("materials", materials(enhanceMaterials, hero))
            }
            else -> null
        }
    }

    private val enhanceMaterials = mapOf(202 to 1)
    private fun enhanceGold(e: Equip) = 20 * (e.level + 1)
    private fun level(s: State, type: String) = 1 + (s.proficiency[type] ?: 0) / 100

    private fun costReasons(hero: RpgStandIn.Hero, materials: Map<Int, Int>, gold: Int) =
        materials.filter { (id, n) -> (hero.items[id] ?: 0) < n }.map { "${rpg.items[it.key]!!.first}不足" } + listOfNotNull(if (hero.gold < gold) "金币不足" else null)
    private fun bookReasons(b: Book, hero: RpgStandIn.Hero) = costReasons(hero, b.materials, b.gold)
    private fun recipeReasons(r: Recipe, s: State, hero: RpgStandIn.Hero) =
        listOfNotNull(if (s.skills[1] != true) "需要装配「锻造术」" else null) + costReasons(hero, r.materials, r.gold)
    private fun enhanceReasons(e: Equip, s: State, hero: RpgStandIn.Hero) = listOfNotNull(
        if (s.skills[2] != true) "需要装配「炼金术」" else null, if (e.level >= maxEnhance) "已达最高强化等级" else null
    ) + costReasons(hero, enhanceMaterials, enhanceGold(e))

    private fun pay(hero: RpgStandIn.Hero, materials: Map<Int, Int>, gold: Int) {
        materials.forEach { (id, n) -> hero.items[id] = hero.items.getValue(id) - n }
        hero.gold -= gold
    }

    private fun materials(m: Map<Int, Int>, hero: RpgStandIn.Hero) = JSONArray(m.map { (id, n) ->
        JSONObject().put("name", rpg.items[id]!!.first).put("icon", rpg.items[id]!!.second).put("owned", hero.items[id] ?: 0).put("count", n).put("enough", (hero.items[id] ?: 0) >= n)
    })

    private fun ok(message: String? = null) = JSONObject().put("success", true).apply { if (message != null) put("message", message) }
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    companion object {
        private val ACTIONS = setOf("get_learnable_items", "learn_item", "get_learned_skills", "toggle_skill_equip", "forget_skill", "get_recipes",
            "forge_item", "get_forge_queue", "claim_forge_result", "get_enhance_list", "get_enhance_info")
    }
}
