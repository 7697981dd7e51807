/*
 * The heroes a new character can start as, in the groups the character-creation screen tabs
 * through. The game server knows the same hero ids.
 */
package com.dorvaza.stardust_story

internal val MadokaCreateHeroGroups = listOf(
    MadokaCreateHeroGroup(
        0, "见泷原", listOf(
            MadokaCreateHero(
                1, "鹿目圆", "🌸", "温柔的见习魔法少女，擅长远程弓箭与治愈。",
                MadokaCreateHeroStats(hp = 520, mp = 180, atk = 46, def = 30, spd = 34, matk = 62, mdef = 40, spirit = 58),
                listOf(MadokaCreateHeroSkill("🏹", "粉色之箭", "向单个敌人射出魔力之箭"), MadokaCreateHeroSkill("💗", "圆环之理", "终极技：净化全体敌人"))
            ),
            MadokaCreateHero(
                2, "晓美焰", "⏳", "冷静的时间操纵者，行动迅速。",
                MadokaCreateHeroStats(hp = 480, mp = 160, atk = 58, def = 28, spd = 52, matk = 40, mdef = 32, spirit = 44),
                listOf(MadokaCreateHeroSkill("🔫", "连续射击", "对单个敌人造成多段伤害"), MadokaCreateHeroSkill("⏱️", "时间停止", "终极技：本回合必定先手"))
            ),
            MadokaCreateHero(
                3, "美树沙耶香", "🗡️", "正义感强烈的剑士，拥有高速再生能力。",
                MadokaCreateHeroStats(hp = 620, mp = 120, atk = 60, def = 38, spd = 40, matk = 24, mdef = 30, spirit = 36),
                listOf(MadokaCreateHeroSkill("⚔️", "双刃斩", "近身斩击单个敌人"), MadokaCreateHeroSkill("💧", "再生", "恢复自身生命"))
            )
        )
    ),
    MadokaCreateHeroGroup(
        1, "老练者", listOf(
            MadokaCreateHero(
                4, "巴麻美", "🎀", "优雅的前辈，火枪阵列覆盖全场。",
                MadokaCreateHeroStats(hp = 540, mp = 170, atk = 54, def = 34, spd = 36, matk = 56, mdef = 42, spirit = 50),
                listOf(MadokaCreateHeroSkill("🔫", "魔弹舞踏", "对全体敌人射击"), MadokaCreateHeroSkill("💥", "终曲射击", "终极技：巨炮一击"))
            ),
            MadokaCreateHero(
                5, "佐仓杏子", "🍎", "豪爽的长枪使，攻守兼备。",
                MadokaCreateHeroStats(hp = 600, mp = 130, atk = 62, def = 40, spd = 38, matk = 28, mdef = 34, spirit = 38),
                listOf(MadokaCreateHeroSkill("🔱", "多节枪", "贯穿单个敌人"), MadokaCreateHeroSkill("🛡️", "锁链结界", "提升自身防御"))
            )
        )
    )
)
