/*
 * Serializable body holding one skill_id string, which is also its serialized field name.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillLearnBody(val skill_id: String)
