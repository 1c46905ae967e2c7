/*
 * Stand-in for the game's server (not the real one): the character's own calls (paths under me/)
 * and the master's decisions on requests. Each change is kept in the world in memory and announced
 * on ws/me with the event names the app's screens listen for.
 */
package ru.galvalia.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import ru.galvalia.companion.data.api.CharRequestBody
import ru.galvalia.companion.data.api.CraftJobDto
import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.CraftResultDto
import ru.galvalia.companion.data.api.CraftStartBody
import ru.galvalia.companion.data.api.DropBody
import ru.galvalia.companion.data.api.DropResultDto
import ru.galvalia.companion.data.api.GardenHarvestBody
import ru.galvalia.companion.data.api.GardenHarvestDto
import ru.galvalia.companion.data.api.GardenPlantBody
import ru.galvalia.companion.data.api.GardenPlotDto
import ru.galvalia.companion.data.api.GiveBody
import ru.galvalia.companion.data.api.MeUpdateBody
import ru.galvalia.companion.data.api.NoteBody
import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.data.api.PendingDto
import ru.galvalia.companion.data.api.PlayerDto
import ru.galvalia.companion.data.api.QtyItemBody
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.data.api.RestoreDto
import ru.galvalia.companion.data.api.RestoreLogDto
import ru.galvalia.companion.data.api.RestoreResultDto
import ru.galvalia.companion.data.api.RestoreWorkBody
import ru.galvalia.companion.data.api.SalvageBody
import ru.galvalia.companion.data.api.SalvageResultDto
import ru.galvalia.companion.data.api.SkillDto
import ru.galvalia.companion.data.api.SkillLearnBody
import ru.galvalia.companion.data.api.SkillLearnResultDto
import ru.galvalia.companion.data.api.SkillMemoryDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StoragePutBody
import ru.galvalia.companion.data.api.TraitDto
import ru.galvalia.companion.data.api.WearBody
import ru.galvalia.companion.data.api.WearResultDto
import ru.galvalia.companion.data.api.WhisperBody

internal class Game(private val s: StubServer) {
    private val w get() = s.w

    // ───────────── stacks ─────────────

    /** Takes [quantity] of a stack (any durability when [durability] is null) out of the list. */
    private fun MutableList<StackDto>.takeStack(itemId: String, quantity: Int, durability: Int?, enchant: String): StackDto {
        if (quantity < 1) refuse(400, "Количество должно быть не меньше 1")
        val i = indexOfFirst { it.item_id == itemId && it.enchant == enchant && (durability == null || it.durability == durability) }
        if (i < 0) refuse(400, "Нет такого предмета")
        val st = this[i]
        if (st.quantity < quantity) refuse(400, "Есть только ${st.quantity} шт.")
        if (st.quantity == quantity) removeAt(i) else this[i] = st.copy(quantity = st.quantity - quantity)
        return st.copy(quantity = quantity)
    }

    /** Adds [stack] to the list, joining a stack of the same item, durability and enchant. */
    private fun MutableList<StackDto>.putStack(stack: StackDto) {
        val i = indexOfFirst { it.item_id == stack.item_id && it.durability == stack.durability && it.enchant == stack.enchant }
        if (i < 0) add(stack) else this[i] = this[i].copy(quantity = this[i].quantity + stack.quantity)
    }

    private fun Player.have(itemId: String): Int = inventory.filter { it.item_id == itemId }.sumOf { it.quantity }

    /** Spends [quantity] of an item from the inventory, whatever the stacks. */
    private fun Player.spend(itemId: String, quantity: Int) {
        if (have(itemId) < quantity) refuse(400, "Не хватает предмета: $itemId")
        var left = quantity
        for (st in inventory.filter { it.item_id == itemId }) {
            if (left == 0) break
            val n = minOf(left, st.quantity)
            inventory.takeStack(itemId, n, st.durability, st.enchant)
            left -= n
        }
    }

    private fun Player.project(): Project = s.project(project_id)

    private fun Player.spendTime(amount: Double) {
        if (amount > time.left + 1e-9) refuse(400, "На эту половину дня время уже потрачено")
        time = time.copy(left = time.left - amount)
    }

    private fun request(p: Player, r: RequestDto): RequestDto {
        val made = r.copy(id = s.newId("r"), player_id = p.id, player_name = p.me.character_name, status = "pending", requested_at = now())
        p.project().requests += made
        return made
    }

    // ───────────── me/… ─────────────

    fun me(c: Call, p: Player): MockResponse {
        val pr = p.project()
        return when {
            c.on("GET", "me") -> send(p.me)
            c.on("PATCH", "me") -> {
                val b = c.body<MeUpdateBody>()
                b.characteristics?.let { p.me = p.me.copy(characteristics = p.me.characteristics + it) }
                b.portrait_hash?.let { p.me = p.me.copy(portrait_hash = it) }
                s.event("players_changed")
                send(p.me)
            }
            c.on("GET", "me/group") -> send(pr.group)
            c.on("GET", "me/inventory") -> send(p.inventory)
            c.on("GET", "me/maps") -> send(pr.maps.map { map(p, it) })
            c.on("GET", "me/map/*") -> send(map(p, pr.maps.firstOrNull { it.id() == c.args[0] } ?: refuse(404, "Нет такой карты")))
            c.seg.getOrNull(1) == "inventory" || c.on("POST", "me/whisper") || c.seg.getOrNull(1) == "storages" -> items(c, p, pr)
            c.seg.getOrNull(1) == "craft" || c.seg.getOrNull(1) == "garden" -> craft(c, p, pr)
            c.on("GET", "me/notes") -> send(notes(p))
            c.on("PUT", "me/notes") -> { saveNote(p, c.body()); MockResponse() }
            c.on("GET", "me/players") -> send(w.players.filter { it.project_id == p.project_id && it.id != p.id }
                .map { PlayerDto(it.id, it.account, it.me.character_name) })
            c.on("GET", "me/merchant/*") -> send(pr.merchants.firstOrNull { it.id == c.args[0] } ?: refuse(404, "Это не торговец"))
            c.on("GET", "me/bestiary") -> send(pr.bestiary)
            c.on("GET", "me/master-chat") -> {
                val dm = w.channels.firstOrNull { it.kind == "dm" && it.player_id == p.id }
                send(buildJsonObject {
                    put("available", dm != null)
                    put("channel", dm?.id.orEmpty())
                    put("master_name", pr.master_name)
                })
            }
            c.seg.getOrNull(1) == "skills" -> skills(c, p, pr)
            c.on("POST", "me/characteristics/request") -> {
                val wanted = c.body<CharRequestBody>().characteristics
                if (wanted.isEmpty()) refuse(400, "Нет изменений")
                wanted.forEach { (k, v) -> if (v !in 1..40) refuse(400, "$k: значение должно быть от 1 до 40") }
                request(p, RequestDto(kind = "characteristics", characteristics = wanted,
                    summary = wanted.entries.joinToString { "${it.key}: ${p.me.characteristics[it.key] ?: 0} → ${it.value}" }))
                s.event("request_created")
                send(okDto())
            }
            c.on("GET", "me/notices") -> send(p.notices)
            c.on("POST", "me/notices/read") -> {
                p.notices.replaceAll { it.copy(read = true) }
                MockResponse()
            }
            c.on("GET", "me/items/library") -> send(pr.items.map {
                JsonObject(json.encodeToJsonElement(it).jsonObject + ("id" to JsonPrimitive(it.item_id)))
            })
            c.on("GET", "me/traits") -> send(p.traits.copy(traits = p.traits.traits.grouped()))
            c.on("GET", "me/traits/catalog") -> send(pr.traits.grouped())
            else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
        }
    }

    private fun okDto() = ru.galvalia.companion.data.api.OkDto(true)

    /** Grouped by kind, then by group within a kind, each in the order it first appears: the trait screens need it. */
    private fun List<TraitDto>.grouped(): List<TraitDto> =
        groupBy { it.kind }.values.flatMap { kind -> kind.groupBy { it.group }.values.flatten() }

    // ───────────── items: inventory, group, storages ─────────────

    private fun items(c: Call, p: Player, pr: Project): MockResponse {
        val answer: Any = when {
            c.on("POST", "me/inventory/wear") -> {
                val b = c.body<WearBody>()
                val st = p.inventory.takeStack(b.item_id, 1, b.durability, b.enchant)
                if (st.durability_max <= 0) {
                    p.inventory.putStack(st)
                    refuse(400, "У этого предмета нет износа")
                }
                val worn = st.copy(durability = maxOf(0, st.durability - 1))
                p.inventory.putStack(worn)
                WearResultDto(worn.item_id, worn.durability, worn.durability_max)
            }
            c.on("POST", "me/inventory/take-group") -> {
                val b = c.body<QtyItemBody>()
                p.inventory.putStack(pr.group.takeStack(b.item_id, b.quantity, b.durability, b.enchant))
                okDto()
            }
            c.on("POST", "me/inventory/put-group") -> {
                val b = c.body<QtyItemBody>()
                pr.group.putStack(p.inventory.takeStack(b.item_id, b.quantity, b.durability, b.enchant))
                okDto()
            }
            c.on("POST", "me/inventory/give") -> {
                val b = c.body<GiveBody>()
                val to = w.players.firstOrNull { it.id == b.target_player_id && it.project_id == p.project_id && it.id != p.id }
                    ?: refuse(400, "Нет такого игрока")
                to.inventory.putStack(p.inventory.takeStack(b.item_id, b.quantity, b.durability, b.enchant))
                okDto()
            }
            c.on("POST", "me/inventory/drop") || c.on("POST", "me/inventory/group/drop") -> {
                val b = c.body<DropBody>()
                val fromGroup = c.seg.size == 4
                val st = (if (fromGroup) pr.group else p.inventory).takeStack(b.item_id, b.quantity, b.durability, b.enchant)
                val r = request(p, RequestDto(kind = "item_use", item_id = st.item_id, item_name = st.name, quantity = st.quantity,
                    source = if (fromGroup) "group" else "player", note = b.note,
                    summary = "${st.name} ×${st.quantity}", payload = st.durability.let { mapOf("durability" to it) }))
                DropResultDto(true, r.id)
            }
            c.on("POST", "me/whisper") -> {
                val b = c.body<WhisperBody>()
                if (b.text.isBlank()) refuse(400, "Пустое сообщение")
                val dm = w.channels.firstOrNull { it.kind == "dm" && it.player_id == p.id } ?: refuse(400, "Нет чата с мастером")
                s.post(dm, p.account, p.id, p.me.character_name, p.me.portrait_hash, b.text, "")
                return send(okDto())
            }
            c.on("GET", "me/storages") -> return send(pr.storages)
            c.on("POST", "me/storages/*/take") || c.on("POST", "me/storages/*/put") -> {
                val i = pr.storages.indexOfFirst { it.id == c.args[0] }
                if (i < 0) refuse(404, "Нет такого хранилища")
                val box = pr.storages[i]
                if (!box.is_open) refuse(400, "Хранилище закрыто")
                val inside = box.items.toMutableList()
                if (c.seg[3] == "take") {
                    val b = c.body<QtyItemBody>()
                    p.inventory.putStack(inside.takeStack(b.item_id, b.quantity, b.durability, b.enchant))
                } else {
                    val b = c.body<StoragePutBody>()
                    val from = when (b.source) { "player" -> p.inventory; "group" -> pr.group; else -> refuse(400, "Неизвестный источник: ${b.source}") }
                    inside.putStack(from.takeStack(b.item_id, b.quantity, b.durability, b.enchant))
                }
                pr.storages[i] = box.copy(items = inside)
                okDto()
            }
            else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
        }
        s.event("inventory_changed")
        return when (answer) {
            is WearResultDto -> send(answer)
            is DropResultDto -> send(answer)
            else -> send(okDto())
        }
    }

    // ───────────── workshop and gardens ─────────────

    private fun recipe(p: Player, pr: Project, r: CraftRecipeDto): CraftRecipeDto {
        val ingredients = r.ingredients.map { it.copy(have = p.have(it.item_id)) }
        val station = pr.stations.firstOrNull { it.id == r.station_id }
        val blocked = r.blocked.ifBlank { if (station != null && !station.ready) "Станция не восстановлена" else "" }
        return r.copy(ingredients = ingredients, blocked = blocked, station_name = station?.name ?: r.station_name,
            available = blocked.isBlank() && ingredients.all { it.have >= it.need })
    }

    private fun restoreView(p: Player, r: RestoreDto): RestoreDto {
        val materials = r.repair.materials.map { it.copy(have = p.have(it.item_id)) }
        val lacking = if (r.repair.materials_taken) emptyList() else materials.filter { it.have < it.need }
        val stage = if (r.stage == "cleanup") r.cleanup else null
        val remaining = if (stage != null) stage.needed - stage.invested else r.repair.needed - r.repair.invested
        return r.copy(repair = r.repair.copy(materials = materials, lacking = lacking), time_left = p.time.left,
            work_amount = if (r.stage == "done") 0.0 else minOf(p.time.left, remaining))
    }

    private fun craft(c: Call, p: Player, pr: Project): MockResponse = when {
        c.on("GET", "me/craft/jobs") -> send(p.jobs)
        c.on("GET", "me/craft/recipes") -> send(pr.recipes.map { recipe(p, pr, it) })
        c.on("GET", "me/craft/stations") -> send(pr.stations.filter { it.ready })
        c.on("GET", "me/craft/repairs") -> send(pr.stations.filter { !it.ready })
        c.on("GET", "me/craft/time") -> send(p.time)
        c.on("POST", "me/craft/start") -> {
            val id = c.body<CraftStartBody>().recipe_id
            val r = recipe(p, pr, pr.recipes.firstOrNull { it.id == id } ?: refuse(404, "Нет такого рецепта"))
            if (r.blocked.isNotBlank()) refuse(400, r.blocked)
            if (!r.available) refuse(400, "Не хватает материалов")
            p.spendTime(r.time_cost)
            r.ingredients.forEach { p.spend(it.item_id, it.need) }
            val result = pr.items.firstOrNull { it.name == r.result_name }?.copy(quantity = r.result_quantity)
            val approval = pr.stations.firstOrNull { it.id == r.station_id }?.approval == true
            val job = CraftJobDto(s.newId("j"), r.name, if (approval) "pending" else "done", r.result_name, "", now(), if (approval) "" else now())
            p.jobs += job
            if (approval) {
                request(p, RequestDto(kind = "craft", item_id = result?.item_id.orEmpty(), item_name = r.result_name,
                    quantity = r.result_quantity, summary = r.name))
                s.event("craft_done", "inventory_changed")
                send(CraftResultDto(ok = true, job_id = job.id, time_left = p.time.left, pending = true, summary = r.name))
            } else {
                result?.let { p.inventory.putStack(it) }
                s.event("craft_done", "inventory_changed")
                send(CraftResultDto(true, true, job.id, result?.item_id.orEmpty(), "", p.time.left))
            }
        }
        c.on("GET", "me/craft/salvage/*") -> send((pr.salvage[c.args[0]] ?: refuse(404, "Здесь нечего разбирать"))
            .map { it.copy(have = p.have(it.item_id)) })
        c.on("POST", "me/craft/salvage") -> {
            val b = c.body<SalvageBody>()
            val o = pr.salvage[b.station_id]?.firstOrNull { it.item_id == b.item_id } ?: refuse(400, "Это здесь не разобрать")
            if (p.have(o.item_id) < 1) refuse(400, "Нет предмета: ${o.name}")
            p.spendTime(o.time_cost)
            p.spend(o.item_id, 1)
            o.yields.forEach { p.inventory.putStack(s.item(pr, it.item_id, it.quantity)) }
            s.event("inventory_changed")
            send(SalvageResultDto(true, o.yields.joinToString { "${it.name} ×${it.quantity}" }, p.time.left))
        }
        c.on("GET", "me/craft/restore/*") -> send(restoreView(p, pr.restore[c.args[0]] ?: refuse(404, "Это не нужно восстанавливать")))
        c.on("POST", "me/craft/restore") -> {
            val id = c.body<RestoreWorkBody>().station_id
            val r = restoreView(p, pr.restore[id] ?: refuse(404, "Это не нужно восстанавливать"))
            if (r.stage == "done") refuse(400, "Работы закончены")
            if (r.stage == "repair" && r.repair.lacking.isNotEmpty()) refuse(400, "Не хватает материалов для ремонта")
            val amount = r.work_amount
            if (amount <= 0 && !(r.stage == "repair" && r.repair.needed <= 0)) refuse(400, "На эту половину дня время уже потрачено")
            p.spendTime(amount)
            var next = r
            if (r.stage == "cleanup") {
                val cleanup = r.cleanup.copy(invested = r.cleanup.invested + amount)
                next = r.copy(cleanup = cleanup, stage = if (cleanup.invested >= cleanup.needed) "repair" else "cleanup")
            } else {
                if (!r.repair.materials_taken) r.repair.materials.forEach { p.spend(it.item_id, it.need) }
                val repair = r.repair.copy(invested = r.repair.invested + amount, materials_taken = true)
                next = r.copy(repair = repair, stage = if (repair.invested >= repair.needed) "done" else "repair")
            }
            next = next.copy(log = r.log + RestoreLogDto(p.me.character_name, r.stage, if (r.stage == "cleanup") "Уборка" else "Ремонт", amount, now()))
            pr.restore[id] = next
            val i = pr.stations.indexOfFirst { it.id == id }
            if (i >= 0) pr.stations[i] = pr.stations[i].let {
                if (next.stage == "done") it.copy(state = "ready", ready = true) else it.copy(state = "building")
            }
            s.event("restore_changed", "inventory_changed")
            send(RestoreResultDto(true, next.stage, amount, next.stage == "done"))
        }
        c.on("GET", "me/garden/*") -> {
            val g = pr.gardens[c.args[0]] ?: refuse(404, "Это не грядки")
            send(g.copy(seeds = g.seeds.map { it.copy(have = p.have(it.item_id)) }))
        }
        c.on("POST", "me/garden/plant") -> {
            val b = c.body<GardenPlantBody>()
            val g = pr.gardens[b.station_id] ?: refuse(404, "Это не грядки")
            val plot = g.plots.firstOrNull { it.index == b.index } ?: refuse(400, "Нет такой грядки")
            if (plot.state != "empty") refuse(400, "Грядка занята")
            val seed = g.seeds.firstOrNull { it.item_id == b.seed_item_id } ?: refuse(400, "Это не семена")
            p.spend(seed.item_id, 1)
            val result = pr.items.firstOrNull { it.name == seed.result_name }
            val planted = GardenPlotDto(plot.index, plot.id, "growing", seed.name, result?.item_id.orEmpty(), seed.result_name,
                result?.image_hash.orEmpty(), seed.min, seed.max, p.me.character_name, 2, seed.grow_label, 0.0)
            pr.gardens[b.station_id] = g.copy(plots = g.plots.map { if (it.index == b.index) planted else it })
            s.event("garden_changed", "inventory_changed")
            send(PendingDto(ok = true))
        }
        c.on("POST", "me/garden/harvest") -> {
            val b = c.body<GardenHarvestBody>()
            val g = pr.gardens[b.station_id] ?: refuse(404, "Это не грядки")
            val plot = g.plots.firstOrNull { it.index == b.index } ?: refuse(400, "Нет такой грядки")
            if (plot.state != "ready") refuse(400, "Ещё не созрело")
            p.inventory.putStack(s.item(pr, plot.result_item_id, plot.min))
            pr.gardens[b.station_id] = g.copy(plots = g.plots.map { if (it.index == b.index) GardenPlotDto(it.index, it.id) else it })
            s.event("garden_changed", "inventory_changed")
            send(GardenHarvestDto(plot.result_name, plot.min))
        }
        else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
    }

    // ───────────── skills ─────────────

    private fun skillView(p: Player, sk: SkillDto): SkillDto = sk.copy(
        learned = sk.id in p.skills, in_memory = sk.id in p.memory,
        requested = p.project().requests.any { it.kind == "skill_learn" && it.status == "pending" && it.player_id == p.id && it.item_id == sk.id },
    )

    fun learned(p: Player): List<SkillDto> =
        p.project().skills.filter { it.id in p.skills || it.id in p.memory }.map { skillView(p, it) }

    private fun memory(p: Player): SkillMemoryDto {
        val pending = p.project().requests.filter { it.kind == "skill_learn" && it.status == "pending" && it.player_id == p.id }.map { it.item_id }
        return SkillMemoryDto(p.memory_slots, p.memory.toList(), pending, maxOf(0, p.memory_slots - p.memory.size - pending.size))
    }

    private fun skills(c: Call, p: Player, pr: Project): MockResponse = when {
        c.on("GET", "me/skills") -> send(learned(p))
        c.on("GET", "me/skills/library") -> send(pr.skills.map { skillView(p, it) })
        c.on("GET", "me/skills/shop") -> send(pr.skills.filter { !it.teacher_name.isNullOrBlank() && it.id !in p.skills }.map { skillView(p, it) })
        c.on("GET", "me/skills/memory") -> send(memory(p))
        c.on("POST", "me/skills/learn") -> {
            val id = c.body<SkillLearnBody>().skill_id
            val sk = skillView(p, pr.skills.firstOrNull { it.id == id } ?: refuse(404, "Нет такого навыка"))
            if (sk.teacher_name.isNullOrBlank()) refuse(400, "Этому навыку здесь не учат")
            if (sk.learned || sk.in_memory) refuse(400, "Навык уже изучен")
            if (sk.requested) refuse(400, "Заявка уже у мастера")
            if (memory(p).free <= 0) refuse(400, "Память заполнена")
            val r = request(p, RequestDto(kind = "skill_learn", item_id = sk.id, skill_name = sk.name,
                teacher_name = sk.teacher_name.orEmpty(), price = sk.teacher_price?.filter { it.isDigit() }?.toIntOrNull() ?: 0,
                summary = sk.name))
            s.event("skills_changed")
            send(SkillLearnResultDto(true, r.id))
        }
        else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
    }

    // ───────────── master's decisions ─────────────

    fun resolve(pr: Project, r: RequestDto, approved: Boolean) {
        val p = w.players.firstOrNull { it.id == r.player_id }
        if (p != null) when {
            r.kind == "skill_learn" && approved -> if (r.item_id !in p.memory) p.memory += r.item_id
            r.kind == "characteristics" && approved -> p.me = p.me.copy(characteristics = p.me.characteristics + r.characteristics)
            r.kind == "craft" && approved && r.item_id.isNotBlank() -> p.inventory.putStack(s.item(pr, r.item_id, r.quantity))
            // A refused use gives the items back where they came from.
            r.kind == "item_use" && !approved -> {
                val st = s.item(pr, r.item_id, r.quantity).let { it.copy(durability = r.payload["durability"] ?: it.durability) }
                (if (r.source == "group") pr.group else p.inventory).putStack(st)
            }
        }
        if (p != null && r.kind == "craft") {
            val i = p.jobs.indexOfLast { it.status == "pending" && it.recipe_name == r.summary }
            if (i >= 0) p.jobs[i] = p.jobs[i].copy(status = if (approved) "done" else "rejected", finished_slot = now())
        }
        pr.requests[pr.requests.indexOf(r)] = r.copy(status = if (approved) "approved" else "rejected")
        s.event("request_resolved", "inventory_changed", "skills_changed", "players_changed")
    }

    // ───────────── maps and notes ─────────────

    private fun JsonObject.id(): String = this["id"]?.jsonPrimitive?.content.orEmpty()

    private fun visibleNotes(p: Player): List<NoteDto> =
        p.project().notes.filter { !it.private || it.author_id == p.id }.map { it.copy(mine = it.author_id == p.id) }

    private fun notesOn(p: Player, type: String, id: String): JsonArray =
        JsonArray(visibleNotes(p).filter { it.target_type == type && it.target_id == id }.map { json.encodeToJsonElement(it) })

    /** A map of the data file with the notes this character may see on it, its areas and their characters. */
    private fun map(p: Player, m: JsonObject): JsonObject {
        fun area(a: JsonObject) = JsonObject(a + ("notes" to notesOn(p, "area", a.id())) + ("characters" to
            JsonArray((a["characters"]?.jsonArray ?: JsonArray(emptyList())).map { ch ->
                JsonObject(ch.jsonObject + ("notes" to notesOn(p, "character", ch.jsonObject.id())))
            })))
        fun areas(key: String) = key to JsonArray((m[key]?.jsonArray ?: JsonArray(emptyList())).map { area(it.jsonObject) })
        return JsonObject(m + ("notes" to notesOn(p, "map", m.id())) + areas("areas") + areas("hidden_areas"))
    }

    /** Where a note's target is: its name and its map. */
    private fun place(pr: Project, type: String, id: String): Triple<String, String, String>? {
        for (m in pr.maps) {
            val mapName = m["name"]?.jsonPrimitive?.content.orEmpty()
            if (type == "map" && m.id() == id) return Triple(mapName, m.id(), mapName)
            for (a in (m["areas"]?.jsonArray.orEmpty() + m["hidden_areas"]?.jsonArray.orEmpty()).map { it.jsonObject }) {
                if (type == "area" && a.id() == id) return Triple(a["name"]?.jsonPrimitive?.content.orEmpty(), m.id(), mapName)
                val ch = a["characters"]?.jsonArray.orEmpty().map { it.jsonObject }.firstOrNull { it.id() == id }
                if (type == "character" && ch != null) return Triple(ch["name"]?.jsonPrimitive?.content.orEmpty(), m.id(), mapName)
            }
        }
        return null
    }

    private fun notes(p: Player): List<NoteDto> = visibleNotes(p).sortedByDescending { it.updated_at }

    /** One note per author and target: saving replaces it, an empty text deletes it. */
    private fun saveNote(p: Player, b: NoteBody) {
        val pr = p.project()
        val (name, mapId, mapName) = place(pr, b.target_type, b.target_id) ?: refuse(400, "Нет такой цели заметки")
        pr.notes.removeAll { it.author_id == p.id && it.target_type == b.target_type && it.target_id == b.target_id }
        if (b.text.isNotBlank()) pr.notes += NoteDto(s.newId("n"), b.target_type, b.target_id, b.text, now(), p.id,
            p.me.character_name, p.me.portrait_hash, true, b.tag, b.private, name, mapId, mapName)
        s.event("notes_changed")
    }
}
