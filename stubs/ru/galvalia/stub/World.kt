/*
 * Stand-in for the game's server (not the real one): the shape of its world data file, stubs/world.json.
 * Most parts are the app's own DTOs (data/api); what the server keeps beside them (accounts, who owns
 * which character, master projects) is in the few classes below.
 */
package ru.galvalia.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.api.CraftJobDto
import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.CraftTimeDto
import ru.galvalia.companion.data.api.CreatureDto
import ru.galvalia.companion.data.api.GardenDto
import ru.galvalia.companion.data.api.MeDto
import ru.galvalia.companion.data.api.MerchantDto
import ru.galvalia.companion.data.api.MyTraitsDto
import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.data.api.NoticeDto
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.data.api.RestoreDto
import ru.galvalia.companion.data.api.SalvageOptionDto
import ru.galvalia.companion.data.api.SkillDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StorageDto
import ru.galvalia.companion.data.api.TraitDto

@Serializable
class World(
    val accounts: MutableList<Account>,
    val projects: List<Project>,
    val players: List<Player>,
    val channels: List<Channel>,
    val messages: MutableList<ChatMessageDto>,
    val releases: List<Release> = emptyList(),
    /** Placeholder images: hash → colour "#rrggbb" and size. */
    val assets: Map<String, Asset> = emptyMap(),
)

@Serializable
class Account(
    val username: String,
    val password: String,
    /** Ids of this account's characters. */
    val players: List<String> = emptyList(),
    /** Ids of the projects this account is the master of. */
    val master_of: List<String> = emptyList(),
    var chat_notifications: Boolean = true,
    val devices: MutableList<String> = mutableListOf(),
    /** Channel id → id of the last message read. */
    val read: MutableMap<String, Long> = mutableMapOf(),
)

@Serializable
class Project(
    val id: String,
    val name: String,
    val master_name: String = "Мастер",
    /** Items the project knows (the item library); new stacks are made from these. */
    val items: List<StackDto> = emptyList(),
    val group: MutableList<StackDto> = mutableListOf(),
    val storages: MutableList<StorageDto> = mutableListOf(),
    /** Maps in the JSON shape of PlayerMapDto; notes are filled in when served. */
    val maps: List<JsonObject> = emptyList(),
    val merchants: List<MerchantDto> = emptyList(),
    val bestiary: List<CreatureDto> = emptyList(),
    val stations: MutableList<CraftStationDto> = mutableListOf(),
    val recipes: List<CraftRecipeDto> = emptyList(),
    /** Station id → what can be salvaged there. */
    val salvage: Map<String, List<SalvageOptionDto>> = emptyMap(),
    /** Station id → its restoration. */
    val restore: MutableMap<String, RestoreDto> = mutableMapOf(),
    /** Station id → its garden. */
    val gardens: MutableMap<String, GardenDto> = mutableMapOf(),
    val skills: List<SkillDto> = emptyList(),
    val traits: List<TraitDto> = emptyList(),
    val requests: MutableList<RequestDto> = mutableListOf(),
    val notes: MutableList<NoteDto> = mutableListOf(),
)

@Serializable
class Player(
    val id: String,
    val project_id: String,
    val account: String,
    var me: MeDto,
    val inventory: MutableList<StackDto> = mutableListOf(),
    /** Ids of learned skills; [memory] holds the ones learned but kept in memory. */
    val skills: MutableList<String> = mutableListOf(),
    val memory: MutableList<String> = mutableListOf(),
    val memory_slots: Int = 2,
    var traits: MyTraitsDto = MyTraitsDto(),
    val notices: MutableList<NoticeDto> = mutableListOf(),
    val jobs: MutableList<CraftJobDto> = mutableListOf(),
    var time: CraftTimeDto = CraftTimeDto(),
)

/** A chat channel; [player_id] is set for a player's private channel with the master ("dm"). */
@Serializable
class Channel(
    val id: String,
    val kind: String = "group",
    val title: String = "",
    val project_id: String,
    val player_id: String = "",
)

@Serializable
class Release(
    val versionName: String,
    val versionCode: Int,
    val beta: Boolean = false,
    val notes: String = "",
    val file: String,
)

@Serializable
class Asset(val color: String, val width: Int = 64, val height: Int = 64)
