/*
 * Wraps a skill id in a SkillLearnBody for GalvaliaApi's own learnSkill.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.SkillLearnBody
import ru.galvalia.companion.data.api.SkillLearnResultDto

/**
 * The inner call takes a SkillLearnBody, so it resolves to the API's member and does not call this
 * String extension again.
 */
internal suspend fun GalvaliaApi.learnSkill(skillId: String): SkillLearnResultDto =
    learnSkill(SkillLearnBody(skillId))
