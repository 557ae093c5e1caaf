/*
 * Picks one growth tip per calendar day from a fixed list of entries, the same tip for everyone on
 * a given date. A date becomes an epoch-day number, which is reduced modulo the list size and then
 * looked up in a shuffled permutation of list positions. The permutation is built once, when the
 * object is initialised, from a hard-coded seed, so it never varies between runs. Lookups by id
 * and a backwards day-by-day history are built on the same date-to-entry mapping.
 */
package com.obvovo.growth

import java.time.LocalDate

/**
 * 「今日一则」内容库：按日期确定性地轮换条目。
 */
object DailyGrowthContent {

    /**
     * A list position here is what the permutation stores, so inserting, removing or reordering
     * entries changes which tip every date shows, past dates included; with 32 entries each tip
     * appears exactly once in every 32-day cycle.
     */
    val entries: List<DailyGrowthEntry> = listOf(
        DailyGrowthEntry(
            id = "g01", topic = "数字生活", title = "先问一句「看多久」",
            body = "短视频最擅长的不是占满一个小时，而是让你在每个「再看一条」的瞬间忘掉时间。它不给你起点，也不给你终点。",
            action = "下一次点开之前，先问自己：我准备看多久？说出一个数字，再开始。",
        ),
        DailyGrowthEntry(
            id = "g02", topic = "专注", title = "专注不是意志力比赛",
            body = "把注意力拉回来十次，就是十次成功，不是十次失败。分心是大脑的默认状态，不是你的道德缺陷。",
            action = "今天做一件 25 分钟的事。每次发现自己走神，只在心里说「回来」，然后继续。",
        ),
        DailyGrowthEntry(
            id = "g03", topic = "时间", title = "时间是唯一不可替代的东西",
            body = "钱可以再赚，机会可以再来，注意力用掉了就是真的用掉了。所以真正的问题不是「我有没有时间」，而是「我愿意把时间给谁」。",
            action = "今天睡前写下：今天我把最多的时间给了什么？这是我想给的吗？",
        ),
        DailyGrowthEntry(
            id = "g04", topic = "睡眠", title = "睡眠不是可透支的账户",
            body = "少睡两小时，第二天的工作效率通常下降得远不止两小时。熬夜换来的不是更多时间，是把明天的时间提前花掉。",
            action = "今晚把手机放到床够不到的地方。就这一件事。",
        ),
        DailyGrowthEntry(
            id = "g05", topic = "阅读", title = "读得慢一点没关系",
            body = "把一本书读完不是目标，从一本书里带走一句话才是。读不下去的书放下，不欠它什么。",
            action = "今天读三页纸，然后写一句话：我记住了什么？",
        ),
        DailyGrowthEntry(
            id = "g06", topic = "习惯", title = "习惯靠环境，不靠决心",
            body = "决心会在疲惫的时候失效，环境不会。把跑鞋放在门口，比立一个「每天跑步」的誓更有效。",
            action = "挑一个你想养成的习惯，把它的道具挪到视线范围内。",
        ),
        DailyGrowthEntry(
            id = "g07", topic = "拖延", title = "拖延通常不是懒",
            body = "拖延大多来自「这件事我还不确定怎么做」。开始不了，是因为入口太模糊。",
            action = "把今天最不想做的事拆成 5 分钟能做完的第一步，只做那一步。",
        ),
        DailyGrowthEntry(
            id = "g08", topic = "学习", title = "学东西要先制造缺口",
            body = "先自己答一遍，再看答案——哪怕答错。带着错误去学，记忆的黏性比先看答案高得多。",
            action = "学一个新概念前，先用一句话猜它的意思，写下来，再去查。",
        ),
        DailyGrowthEntry(
            id = "g09", topic = "自我觉察", title = "情绪是信息，不是命令",
            body = "烦躁往往在说「有件事一直没被处理」。它值得被听，但不一定要被立刻服从。",
            action = "今天感到烦躁时，先写下它可能指向哪件具体的事。",
        ),
        DailyGrowthEntry(
            id = "g10", topic = "目标", title = "目标要能被今天的你执行",
            body = "「我要更自律」无法执行，「我今晚十一点睡」可以。越具体的目标越不需要意志力。",
            action = "把一个模糊的愿望，改写成一个今晚就能做到的动作。",
        ),
        DailyGrowthEntry(
            id = "g11", topic = "数字生活", title = "通知是被设计出来的打扰",
            body = "每一个推送背后都有人算过怎么让你点开。把通知全关掉不是失联，是把注意力拿回来。",
            action = "今天关掉一个非必要 App 的通知。",
        ),
        DailyGrowthEntry(
            id = "g12", topic = "专注", title = "切换的代价比你想的高",
            body = "被打断一次，回到原来的深度平均要几分钟。一天十几次切换，就等于把整块时间切碎卖掉。",
            action = "今天把手机静音放进抽屉，做一段不被打断的工作。",
        ),
        DailyGrowthEntry(
            id = "g13", topic = "时间", title = "记录比计划更有用",
            body = "计划记录的是你希望的时间，记录反映的是你真实的时间。差距本身就是最有价值的信息。",
            action = "今天用一个数字记下：你实际专注了多久？不要美化它。",
        ),
        DailyGrowthEntry(
            id = "g14", topic = "睡眠", title = "起床时间比入睡时间更值得固定",
            body = "入睡很难被你控制，起床相对可以。固定起床时间，身体的困意会自己找到节奏。",
            action = "明天定一个固定起床时间，周末也一样。",
        ),
        DailyGrowthEntry(
            id = "g15", topic = "阅读", title = "纸质和屏幕不是重点",
            body = "在手机读书和在纸上读书的差别，远小于「有没有读」和「读到一半去刷消息」的差别。",
            action = "今天选定一个不受打扰的 15 分钟，只读一样东西。",
        ),
        DailyGrowthEntry(
            id = "g16", topic = "习惯", title = "做两分钟就够",
            body = "习惯的难点在开始，不在坚持。把标准降到「两分钟」，你会发现自己常常做得更久。",
            action = "今天把想养成的习惯缩到两分钟版本，先做一次。",
        ),
        DailyGrowthEntry(
            id = "g17", topic = "拖延", title = "「待会儿做」是个模糊承诺",
            body = "待会儿是哪会儿？没有具体时间点的承诺，等于把决定权交给当天最累的你。",
            action = "给那件拖着的事写一个具体时间，写进今天的日程。",
        ),
        DailyGrowthEntry(
            id = "g18", topic = "学习", title = "讲出来才知道会不会",
            body = "看懂和讲明白之间隔着一道坎。能用自己的话讲清楚，才算真的装进去了。",
            action = "今天把刚学的一件事，用三句话讲给自己或别人听。",
        ),
        DailyGrowthEntry(
            id = "g19", topic = "自我觉察", title = "你不等于你的念头",
            body = "「我不想工作了」是一个念头，不是一道判决。你可以看着它来，也可以看着它走。",
            action = "今天抓到一个消极念头时，只描述它：「我现在有一个……的念头」。",
        ),
        DailyGrowthEntry(
            id = "g20", topic = "目标", title = "先减，再加",
            body = "想加一件新事之前，先减掉一件旧事。时间不会因为你决心更强就变多。",
            action = "今天决定放掉一件事，把它从清单里划掉。",
        ),
        DailyGrowthEntry(
            id = "g21", topic = "数字生活", title = "刷完的空虚是真实的信号",
            body = "如果一次刷完让你更累、更空，那不是你不知足，是这件事本身没给你任何东西。",
            action = "今天记下：这一次刷了多少分钟？结束时的感受是什么词？",
        ),
        DailyGrowthEntry(
            id = "g22", topic = "专注", title = "一次只做一件事",
            body = "边看剧边工作，两边都在打折。不是效率问题，是你其实两边都没真正在场。",
            action = "今天挑一件事，只做它，做完再打开别的。",
        ),
        DailyGrowthEntry(
            id = "g23", topic = "时间", title = "留白不是浪费",
            body = "排满的日程没有任何弹性，一件意外就能毁掉整天的状态。留白是给意外和思考的预算。",
            action = "今天在两件事之间故意留 15 分钟空白，什么都不安排。",
        ),
        DailyGrowthEntry(
            id = "g24", topic = "睡眠", title = "睡前最后一件事，决定睡眠质量",
            body = "睡前看到的内容会继续在你脑子里跑。让最后 20 分钟安静下来，比早睡半小时更有用。",
            action = "今晚睡前 20 分钟不碰屏幕，做一件无聊的事。",
        ),
        DailyGrowthEntry(
            id = "g25", topic = "阅读", title = "给阅读一个固定的位置",
            body = "读不下去常常不是书的问题，是没有一个「读书就发生在这里」的地方。",
            action = "今天在通勤路上或睡前，固定一个只用来读的位置。",
        ),
        DailyGrowthEntry(
            id = "g26", topic = "习惯", title = "断了就断了，别补考",
            body = "一天没做到不等于失败。真正让人放弃的，是「反正断了」这种全或无的想法。",
            action = "如果你昨天没做到，今天就当第一次，不补、不自责。",
        ),
        DailyGrowthEntry(
            id = "g27", topic = "拖延", title = "先做最难的那件",
            body = "上午处理最重要的事，不是因为早上更聪明，而是那时候你的意志力还没被消耗。",
            action = "明天把最难的一件事排在一早，其他都往后放。",
        ),
        DailyGrowthEntry(
            id = "g28", topic = "学习", title = "遗忘是正常的",
            body = "记不住才说明需要复习。重复不是笨办法，它就是办法。",
            action = "今天复习一次三天前学过的东西，只看重点。",
        ),
        DailyGrowthEntry(
            id = "g29", topic = "自我觉察", title = "比较是偷走时间的小偷",
            body = "和别人的进度比，你既改变不了他，也看不清自己。你唯一能比的样本，是上周的你。",
            action = "今天只评估一件事：这周的我比上周好在哪里？",
        ),
        DailyGrowthEntry(
            id = "g30", topic = "目标", title = "把目标写成一个时段",
            body = "「写一篇文章」是任务，「周三晚八点到十点写文章」才是安排。任务需要安排才会发生。",
            action = "今天给一个长期目标排上本周的具体时段。",
        ),
        DailyGrowthEntry(
            id = "g31", topic = "数字生活", title = "手机放远一点就够了",
            body = "把手机放在手边，即使没看它，也在占用你的认知资源。物理距离比自我控制更可靠。",
            action = "今天工作时把手机放到另一个房间或包里。",
        ),
        DailyGrowthEntry(
            id = "g32", topic = "专注", title = "身体状态是专注的地基",
            body = "睡不够、没吃饭、久坐不动的时候，任何专注技巧都会失灵。先照顾身体，再谈效率。",
            action = "今天挑一件：多喝一杯水、站起来走五分钟、吃一顿正经饭。",
        ),
    )

    /**
     * toEpochDay counts days from 1970-01-01, so the result depends only on the calendar date, not
     * on time zone or time of day.
     */
    fun forDate(date: LocalDate): DailyGrowthEntry {
        return entries[indexFor(date.toEpochDay())]
    }

    fun forEpochDay(epochDay: Long): DailyGrowthEntry {
        return entries[indexFor(epochDay)]
    }

    /**
     * Consecutive days walk the shuffled permutation in order. For example, epoch day 33 gives 33
     * mod 32 = 1, so order[1] is used. floorMod keeps pre-1970 days in range: day -1 gives 31
     * rather than -1.
     */
    fun indexFor(epochDay: Long): Int {
        val n = entries.size
        require(n > 0) { "DailyGrowthContent 不能为空" }
        return order[Math.floorMod(epochDay, n.toLong()).toInt()]
    }

    /**
     * A linear scan that returns the first match, or null when no entry has that id.
     */
    fun of(id: String): DailyGrowthEntry? {
        return entries.firstOrNull { it.id == id }
    }

    /**
     * Exposes the day-slot to list-position mapping that indexFor uses.
     */
    fun getOrder(): List<Int> = order

    val size: Int get() = entries.size

    /** 返回从 date 起往前 days 天（含当天）每天对应的条目。 */
    fun history(date: LocalDate, days: Int): List<Pair<LocalDate, DailyGrowthEntry>> {
        // Zero or negative days yield an empty list instead of an exception.
        return (0 until days.coerceAtLeast(0)).map { offset ->
            val d = date.minusDays(offset.toLong())
            d to forDate(d)
        }
    }

    /**
     * Must stay below entries: object properties initialise in textual order, so entries is
     * already populated when buildOrder runs.
     */
    private val order: List<Int> = buildOrder(entries.size)

    /** 用固定种子的 SplitMix64 做 Fisher–Yates 洗牌，每次得到相同的顺序。 */
    private fun buildOrder(n: Int): List<Int> {
        require(n > 0) { "DailyGrowthContent 不能为空" }
        val indices = MutableList(n) { it }
        // The seed is a constant rather than a clock or random source, which is what makes the
        // order identical on every run and every device.
        var state = 0x9E3779B97F4A7C15UL.toLong()
        // Walks i from the last slot down to 1, swapping slot i with a slot j in 0..i, as
        // Fisher–Yates does.
        for (i in n - 1 downTo 1) {
            // A Long addition that wraps on overflow, matching unsigned 64-bit addition.
            state += 0x9E3779B97F4A7C15UL.toLong()
            val z = state
            // The mixing runs on ULong so that shr is a logical shift and the multiplications wrap
            // as unsigned 64-bit values.
            val z2 = (z.toULong() xor (z.toULong() shr 30)) * 0xBF58476D1CE4E5B9UL.toULong()
            val z3 = (z2 xor (z2 shr 27)) * 0x94D049BB133111EBUL.toULong()
            // Shifting right by one clears the top bit, so r is non-negative once it is converted
            // back to Long.
            val r = ((z3 xor (z3 shr 31)) shr 1).toLong()
            // Reduces r to a valid swap target 0..i; with n = 32, the first step picks j in 0..31
            // and the last picks j in 0..1.
            val j = Math.floorMod(r, (i + 1).toLong()).toInt()
            val tmp = indices[i]
            indices[i] = indices[j]
            indices[j] = tmp
        }
        return indices
    }
}
