/*
 * Restore state for kotlinx.serialization, where every property has a default, so decoding still
 * succeeds when keys are absent.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * An empty object decodes to stage "done", both flags false, numbers 0.0 and an empty log.
 */
@Serializable
data class RestoreDto(
    val station: RestoreStationDto = RestoreStationDto(),
    val stage: String = "done",
    val restorable: Boolean = false,
    val cleanup: RestoreStageDto = RestoreStageDto(),
    val repair: RestoreRepairDto = RestoreRepairDto(),
    val time_left: Double = 0.0,
    val work_amount: Double = 0.0,
    val approval: Boolean = false,
    val log: List<RestoreLogDto> = emptyList(),
)
