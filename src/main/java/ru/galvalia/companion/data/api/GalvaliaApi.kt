/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface whose suspend methods each
 * map to one request. No path starts with a slash, so each one is resolved relative to the base
 * URL's path. Bodies are DTO types encoded by whatever converter the Retrofit instance is built
 * with, except the two asset uploads, which take a raw OkHttp RequestBody. Path placeholders such
 * as stationId, map_id or pid are filled from the annotated arguments. Each call suspends until
 * the response arrives, and a non-success status surfaces as a thrown exception rather than a
 * returned value.
 */
package ru.galvalia.companion.data.api

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface GalvaliaApi {

    // ── auth ──
    @POST("auth/login")   suspend fun login(@Body body: AuthBody): AuthResultDto
    /**
     * Takes the same AuthBody as login and yields the same AuthResultDto, so both outcomes can be
     * handled by one code path.
     */
    @POST("auth/register") suspend fun register(@Body body: AuthBody): AuthResultDto
    /**
     * logout and logoutEverywhere declare no result type, so any response body is discarded and
     * only a thrown error signals failure.
     */
    @POST("auth/logout") suspend fun logout()
    @POST("auth/logout-all") suspend fun logoutEverywhere()

    @GET("auth/characters") suspend fun characters(): List<CharacterDto>

    // ── me ──
    @GET("me") suspend fun me(): MeDto
    @PATCH("me") suspend fun updateMe(@Body body: MeUpdateBody): MeDto

    @GET("me/group") suspend fun group(): List<StackDto>
    @GET("me/inventory") suspend fun inventory(): List<StackDto>
    @GET("me/maps") suspend fun playerMaps(): List<PlayerMapDto>
    /**
     * The mapId string is URL-encoded by Retrofit before it is substituted for map_id in the path.
     */
    @GET("me/map/{map_id}") suspend fun playerMap(@Path("map_id") mapId: String): PlayerMapDto

    // ===== Группа =====
    @POST("me/inventory/wear") suspend fun wear(@Body body: WearBody): WearResultDto
    @POST("me/inventory/take-group") suspend fun takeGroup(@Body body: QtyItemBody): OkDto
    @POST("me/inventory/put-group") suspend fun putGroup(@Body body: QtyItemBody): OkDto
    @POST("me/inventory/give") suspend fun give(@Body body: GiveBody): OkDto
    /**
     * drop and dropGroup send the same DropBody and return the same DropResultDto; only the
     * endpoint path differs.
     */
    @POST("me/inventory/drop") suspend fun drop(@Body body: DropBody): DropResultDto
    @POST("me/inventory/group/drop") suspend fun dropGroup(@Body body: DropBody): DropResultDto
    @POST("me/whisper") suspend fun whisper(@Body body: WhisperBody): OkDto

    // ===== Хранилище =====
    @GET("me/storages") suspend fun storages(): List<StorageDto>
    /**
     * take sends a QtyItemBody while put sends a StoragePutBody, so the two directions carry
     * different payloads for the same storageId.
     */
    @POST("me/storages/{storageId}/take") suspend fun takeStorage(@Path("storageId") storageId: String, @Body body: QtyItemBody): OkDto
    @POST("me/storages/{storageId}/put") suspend fun putStorage(@Path("storageId") storageId: String, @Body body: StoragePutBody): OkDto

    // ===== Артисан =====
    @GET("me/craft/jobs") suspend fun craftJobs(): List<CraftJobDto>
    @GET("me/craft/recipes") suspend fun craftRecipes(): List<CraftRecipeDto>
    @GET("me/craft/stations") suspend fun craftStations(): List<CraftStationDto>
    /**
     * Returns the same CraftStationDto list type as craftStations, so repair entries are parsed
     * with the station shape.
     */
    @GET("me/craft/repairs") suspend fun craftRepairs(): List<CraftStationDto>
    @GET("me/craft/time") suspend fun craftTime(): CraftTimeDto
    @POST("me/craft/start") suspend fun craftStart(@Body body: CraftStartBody): CraftResultDto
    /**
     * salvageOptions and restore are reads keyed by stationId in the path, while the matching
     * POSTs salvage and restoreWork carry their target in the body instead.
     */
    @GET("me/craft/salvage/{stationId}") suspend fun salvageOptions(@Path("stationId") stationId: String): List<SalvageOptionDto>
    @POST("me/craft/salvage") suspend fun salvage(@Body body: SalvageBody): SalvageResultDto
    @GET("me/craft/restore/{stationId}") suspend fun restore(@Path("stationId") stationId: String): RestoreDto
    @POST("me/craft/restore") suspend fun restoreWork(@Body body: RestoreWorkBody): RestoreResultDto

    // ===== Грядки (фарм) =====
    @GET("me/garden/{stationId}") suspend fun garden(@Path("stationId") stationId: String): GardenDto
    /**
     * Planting answers with a PendingDto, not the GardenDto that garden returns.
     */
    @POST("me/garden/plant") suspend fun gardenPlant(@Body body: GardenPlantBody): PendingDto
    @POST("me/garden/harvest") suspend fun gardenHarvest(@Body body: GardenHarvestBody): GardenHarvestDto

    // ===== Заметки =====
    @GET("me/notes") suspend fun notes(): List<NoteDto>
    /**
     * Uses PUT with no result type, so success is only the absence of a thrown error.
     */
    @PUT("me/notes") suspend fun saveNote(@Body body: NoteBody)

    // ===== Игроки, торговцы, бестиарий =====
    @GET("me/players") suspend fun players(): List<PlayerDto>
    @GET("me/merchant/{character_id}") suspend fun merchant(@Path("character_id") characterId: String): MerchantDto
    @GET("me/bestiary") suspend fun bestiary(): List<CreatureDto>
    @GET("me/master-chat") suspend fun masterChat(): MasterChatDto

    // ===== Навыки =====
    @GET("me/skills") suspend fun skills(): List<SkillDto>
    @GET("me/skills/library") suspend fun skillLibrary(): List<SkillDto>
    @GET("me/skills/shop") suspend fun shop(): List<SkillDto>
    @GET("me/skills/memory") suspend fun skillMemory(): SkillMemoryDto

    // ===== Прочее =====
    @POST("me/characteristics/request") suspend fun requestCharacteristics(@Body body: CharRequestBody): OkDto
    @GET("me/notices") suspend fun notices(): List<NoticeDto>
    @POST("me/notices/read") suspend fun readNotices()
    @GET("me/items/library") suspend fun itemLibrary(): List<LibraryItemDto>
    @GET("me/traits") suspend fun myTraits(): MyTraitsDto
    @GET("me/traits/catalog") suspend fun traitCatalog(): List<TraitDto>
    // сырой бинарник, как и в чате
    @PUT("me/asset/{hash}") suspend fun uploadAsset(
        @Path("hash") hash: String,
        @Body body: RequestBody,
    ): OkDto

    // ===== Push =====
    @POST("push/register") suspend fun pushRegister(@Body body: DeviceRegisterBody): OkDto
    @GET("push/prefs") suspend fun pushPrefs(): PushPrefsDto
    /**
     * Answers with a full PushPrefsDto, the same type pushPrefs reads.
     */
    @PATCH("push/prefs") suspend fun pushSetPrefs(@Body body: PushPrefsBody): PushPrefsDto

    // ===== Обучение навыкам =====
    @POST("me/skills/learn") suspend fun learnSkill(@Body body: SkillLearnBody): SkillLearnResultDto

    // ===== Чат группы =====
    @GET("chat/channels") suspend fun chatChannels(): List<ChatChannelDto>
    /**
     * beforeId defaults to null, and Retrofit leaves null query values out, so a call with only
     * channel sends channel and limit=50. Passing an id adds before_id to the query.
     */
    @GET("chat/messages") suspend fun chatMessages(
        @Query("channel") channel: String,
        @Query("before_id") beforeId: Long? = null,
        @Query("limit") limit: Int = 50,
    ): List<ChatMessageDto>
    /**
     * Returns a single ChatMessageDto, the same type that chatMessages lists are made of.
     */
    @POST("chat/messages") suspend fun chatSend(@Body body: ChatSendBody): ChatMessageDto
    @POST("chat/read") suspend fun markChatRead(@Body body: ChatReadBody): OkDto
    // сырой бинарник: Content-Type задаётся в самом RequestBody
    @PUT("chat/asset/{hash}") suspend fun chatUploadAsset(
        @Path("hash") hash: String,
        @Body body: RequestBody,
    ): OkDto

    // ===== ГМ: заявки и группы игроков =====
    @GET("master/{pid}/requests") suspend fun masterRequests(@Path("pid") pid: String): List<RequestDto>
    @POST("master/{pid}/requests/{rid}/approve") suspend fun masterApproveRequest(@Path("pid") pid: String, @Path("rid") rid: String): OkDto
    @POST("master/{pid}/requests/{rid}/reject") suspend fun masterRejectRequest(@Path("pid") pid: String, @Path("rid") rid: String): OkDto
    /**
     * Unlike approve and reject, which only return OkDto, setting a price returns the updated
     * RequestDto.
     */
    @POST("master/{pid}/requests/{rid}/price") suspend fun masterRequestPrice(@Path("pid") pid: String, @Path("rid") rid: String, @Body body: RequestPriceBody): RequestDto
    @GET("master/{pid}/group") suspend fun masterGroup(@Path("pid") pid: String): List<StackDto>
    @GET("master/{pid}/players") suspend fun masterPlayers(@Path("pid") pid: String): List<MasterPlayerDto>
    /**
     * Retrofit matches placeholders to arguments by name, so pid and plid fill their segments
     * regardless of argument order.
     */
    @GET("master/{pid}/player/{plid}") suspend fun masterPlayerDetail(@Path("pid") pid: String, @Path("plid") plid: String): MasterPlayerDetailDto
}
