package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import java.util.Comparator

/** Skills whose name starts with the query come first. */
class SkillPrefixOrder(
    private val q: String,
) : Comparator<HappierClient.Skill> {
    /**
     * Only the skill name is tested, and [q] must already be lowercase. Equal prefix results
     * compare as 0.
     */
    override fun compare(a: HappierClient.Skill, b: HappierClient.Skill): Int =
        compareValues(!a.name.lowercase().startsWith(q), !b.name.lowercase().startsWith(q))
}
