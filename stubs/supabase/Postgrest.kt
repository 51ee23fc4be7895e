// Stand-in for the Supabase database behind PostgREST (/rest/v1): what it is, in-memory tables of
// JSON rows with the query filters, ordering, upserts on primary keys and the RPCs the app sends.
// It replaces the hosted Postgres project; SupabaseStub serves it over HTTP.
package app.gartevia.android.stubs.supabase

import java.math.BigDecimal
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A request the database refuses, answered with [status] and a PostgREST error body. */
class PostgrestError(val status: Int, val code: String, message: String) : Exception(message)

/** One row change, as the realtime socket reports it. */
class RowChange(val type: String, val table: String, val record: JsonObject?, val old: JsonObject?)

internal fun JsonObject.text(column: String): String? = when (val cell = this[column]) {
    null, is JsonNull -> null
    is JsonPrimitive -> cell.content
    else -> cell.toString()
}

/** Epoch seconds, as the app's float time columns hold them, written without an exponent. */
internal fun now(): BigDecimal = BigDecimal.valueOf(System.currentTimeMillis(), 3)

class Database {
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()

    fun rows(table: String): MutableList<JsonObject> = tables.getOrPut(table) { mutableListOf() }

    /** The primary key: the known tables' keys, else `on_conflict`, `id`, or every `*_id` column. */
    private fun keyOf(table: String, row: JsonObject, onConflict: String?): List<String> =
        onConflict?.split(',')?.map { it.trim() }
            ?: PRIMARY_KEYS[table]
            ?: if ("id" in row) listOf("id") else row.keys.filter { it.endsWith("_id") }

    /** Inserts [input]; [resolution] is null (a conflict is 409), "merge-duplicates" or "ignore-duplicates". */
    fun insert(table: String, input: List<JsonObject>, resolution: String?, onConflict: String?): List<RowChange> {
        val rows = rows(table)
        val changes = mutableListOf<RowChange>()
        for (given in input) {
            var row = given
            // The row policy on messages: no direct message between two users when either blocked the other.
            if (table == "messages" && blocked(row.text("sender_id"), row.text("recipient_id"))) {
                throw PostgrestError(403, "42501", "new row violates row-level security policy for table \"messages\"")
            }
            if (table in GENERATED_IDS && "id" !in row) row = JsonObject(row + ("id" to JsonPrimitive(UUID.randomUUID().toString())))
            val key = keyOf(table, row, onConflict)
            val index = if (key.isEmpty()) -1 else rows.indexOfFirst { old -> key.all { old.text(it) == row.text(it) } }
            if (index < 0) {
                if ("created_at" !in row) row = JsonObject(row + ("created_at" to JsonPrimitive(now())))
                rows += row
                changes += RowChange("INSERT", table, row, null)
            } else when (resolution) {
                "merge-duplicates" -> {
                    val old = rows[index]
                    rows[index] = JsonObject(old + row)
                    changes += RowChange("UPDATE", table, rows[index], old)
                }
                "ignore-duplicates" -> Unit
                else -> throw PostgrestError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
            }
        }
        return changes
    }

    fun select(table: String, filter: (JsonObject) -> Boolean): List<JsonObject> = rows(table).filter(filter)

    fun update(table: String, filter: (JsonObject) -> Boolean, patch: JsonObject): List<RowChange> {
        val rows = rows(table)
        return rows.indices.filter { filter(rows[it]) }.map { i ->
            val old = rows[i]
            rows[i] = JsonObject(old + patch)
            RowChange("UPDATE", table, rows[i], old)
        }
    }

    fun delete(table: String, filter: (JsonObject) -> Boolean): List<RowChange> {
        val gone = rows(table).filter(filter)
        rows(table).removeAll(gone)
        return gone.map { RowChange("DELETE", table, null, it) }
    }

    /** Whether [a] blocked [b] or [b] blocked [a]. */
    fun blocked(a: String?, b: String?): Boolean = rows("blocks").any {
        (it.text("blocker_id") == a && it.text("blocked_id") == b) || (it.text("blocker_id") == b && it.text("blocked_id") == a)
    }

    fun isGroupMember(groupId: String, userId: String): Boolean =
        tables.values.any { rows -> rows.any { it.text("group_id") == groupId && it.text("user_id") == userId } }

    fun groupMembers(groupId: String): Set<String> =
        tables.values.flatMap { rows -> rows.filter { it.text("group_id") == groupId }.mapNotNull { it.text("user_id") } }.toSet()

    fun friendsOf(userId: String): List<String> = rows("friendships").mapNotNull {
        when (userId) {
            it.text("user_a") -> it.text("user_b")
            it.text("user_b") -> it.text("user_a")
            else -> null
        }
    }

    /** Deletes every row that refers to [userId] (what the foreign keys' cascades do). */
    fun deleteUserRows(userId: String): List<RowChange> = tables.keys.toList().flatMap { table ->
        delete(table) { row ->
            (table == "profiles" && row.text("id") == userId) ||
                row.keys.any { (it.endsWith("_id") || it == "user_a" || it == "user_b") && row.text(it) == userId }
        }
    }

    /** Runs the RPC [name] for [caller]; returns its JSON answer and the row changes it made. */
    fun rpc(name: String, caller: String, args: JsonObject): Pair<String, List<RowChange>> {
        val changes = mutableListOf<RowChange>()
        fun arg(key: String) = args.text(key)
        fun fail(message: String): Nothing = throw PostgrestError(400, "P0001", message)
        val answer = when (name) {
            "block_user" -> {
                val blocked = arg("p_user_id") ?: fail("p_user_id is required")
                changes += insert("blocks", listOf(buildJsonObject {
                    put("blocker_id", caller)
                    put("blocked_id", blocked)
                    put("blocked_name", arg("p_name"))
                    put("created_at", now())
                }), "merge-duplicates", null)
                changes += delete("friendships") { it.text("pair_id") == pairId(caller, blocked) }
                "null"
            }
            "set_nickname" -> {
                if (arg("p_owner_id") != caller) throw PostgrestError(403, "42501", "not allowed")
                val friend = arg("p_friend_id") ?: fail("p_friend_id is required")
                val nickname = arg("p_nickname").orEmpty().trim()
                changes += if (nickname.isEmpty()) {
                    delete("contact_nicknames") { it.text("owner_id") == caller && it.text("friend_id") == friend }
                } else {
                    insert("contact_nicknames", listOf(buildJsonObject {
                        put("owner_id", caller)
                        put("friend_id", friend)
                        put("nickname", nickname)
                        put("updated_at", now())
                    }), "merge-duplicates", null)
                }
                "null"
            }
            "accept_invite", "decline_invite" -> {
                val id = arg("p_invite_id")?.trim()
                val invite = rows("invites").firstOrNull { it.text("id") == id } ?: fail("invite not found")
                val from = invite.text("from_user_id") ?: fail("invite has no sender")
                if (from == caller) fail("cannot answer your own invite")
                val expiresAt = invite.text("invite_expires_at")?.toDoubleOrNull()
                if (expiresAt != null && expiresAt <= now().toDouble()) fail("invite expired")
                if (blocked(from, caller)) fail("invite not available")
                val patch = if (name == "accept_invite") {
                    changes += insert("friendships", listOf(buildJsonObject {
                        put("pair_id", pairId(from, caller))
                        put("user_a", from)
                        put("user_b", caller)
                        put("created_at", now())
                        put("expires_at", invite["friendship_expires_at"] ?: JsonNull)
                        put("created_by", from)
                        put("approved", arg("p_approved") == "true")
                    }), "merge-duplicates", null)
                    buildJsonObject { put("accepted_by_user_id", caller) }
                } else {
                    buildJsonObject { put("status", "DECLINED") }
                }
                val updated = update("invites", { it.text("id") == id }, patch)
                changes += updated
                "[${updated.single().record}]"
            }
            "approve_friendship" -> {
                val id = arg("p_pair_id")
                val updated = update("friendships", {
                    it.text("pair_id") == id && (it.text("user_a") == caller || it.text("user_b") == caller)
                }, buildJsonObject { put("approved", true) })
                if (updated.isEmpty()) fail("friendship not found")
                changes += updated
                "null"
            }
            else -> throw PostgrestError(404, "PGRST202", "Could not find the function public.$name")
        }
        return answer to changes
    }

    companion object {
        /** Primary keys as the app's upserts need them; tables not named here use [keyOf]'s rule. */
        val PRIMARY_KEYS = mapOf(
            "profiles" to listOf("id"),
            "friendships" to listOf("pair_id"),
            "invites" to listOf("id"),
            "device_keys" to listOf("device_id"),
            "locations" to listOf("user_id"),
            "blocks" to listOf("blocker_id", "blocked_id"),
            "contact_nicknames" to listOf("owner_id", "friend_id"),
            "location_share_permissions" to listOf("owner_id", "friend_id"),
            "card_groups" to listOf("id"),
            "card_group_members" to listOf("owner_id", "group_id", "friend_id"),
            "notification_preferences" to listOf("owner_id"),
            "reports" to listOf("id"),
            "device_tokens" to listOf("token"),
            "key_backups" to listOf("user_id"),
            "messages" to listOf("id"),
        )
        private val GENERATED_IDS = setOf("reports")

        fun pairId(a: String, b: String) = if (a < b) "friendship_${a}_$b" else "friendship_${b}_$a"
    }
}

/** PostgREST's query language: horizontal filters (`col=op.value`, `or=(…)`, `and=(…)`), order, limit. */
object Query {
    private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

    fun filter(params: List<Pair<String, String>>): (JsonObject) -> Boolean {
        val tests = params.filter { it.first !in RESERVED }.map { (key, value) ->
            when (key) {
                "or", "and", "not.or", "not.and" -> group(key, value)
                else -> condition(key, value)
            }
        }
        return { row -> tests.all { it(row) } }
    }

    /** `or=(a.eq.1,and(b.gt.2,c.is.null))`, possibly prefixed with `not.`. */
    private fun group(kind: String, list: String): (JsonObject) -> Boolean {
        val items = split(list.removeSurrounding("(", ")")).map { item ->
            val nested = item.substringBefore('(')
            if (nested in setOf("or", "and", "not.or", "not.and")) group(nested, item.substring(nested.length))
            else condition(item.substringBefore('.'), item.substringAfter('.'))
        }
        val any = kind.endsWith("or")
        val result: (JsonObject) -> Boolean = { row -> if (any) items.any { it(row) } else items.all { it(row) } }
        return if (kind.startsWith("not.")) { row -> !result(row) } else result
    }

    fun condition(column: String, expression: String): (JsonObject) -> Boolean {
        if (expression.startsWith("not.")) {
            val inner = condition(column, expression.removePrefix("not."))
            return { row -> !inner(row) }
        }
        val op = expression.substringBefore('.')
        val value = expression.substringAfter('.', "")
        val list = if (op == "in") split(value.removeSurrounding("(", ")")) else emptyList()
        if (op !in OPERATORS) throw PostgrestError(400, "PGRST100", "unknown operator \"$op\" in $column=$expression")
        return { row ->
            val cell = row.text(column)
            // For is, any value other than null and not_null is matched as plain text against the
            // cell. So is.unknown never matches a null cell, unlike Postgres, where IS UNKNOWN
            // holds for a null boolean.
            when (op) {
                "is" -> when (value.lowercase()) {
                    "null" -> cell == null
                    "not_null" -> cell != null
                    else -> cell == value.lowercase()
                }
                "in" -> cell != null && list.any { compare(cell, it) == 0 }
                "like", "ilike" -> cell != null && like(value, op == "ilike").matches(cell)
                else -> cell != null && compare(cell, value).let {
                    when (op) {
                        "eq" -> it == 0
                        "neq" -> it != 0
                        "gt" -> it > 0
                        "gte" -> it >= 0
                        "lt" -> it < 0
                        else -> it <= 0
                    }
                }
            }
        }
    }

    private val OPERATORS = setOf("eq", "neq", "gt", "gte", "lt", "lte", "is", "in", "like", "ilike")

    /**
     * Both % and * match any run of characters. An _ stays a literal underscore in this stub,
     * whereas SQL LIKE and ILIKE take it to match exactly one character.
     */
    private fun like(pattern: String, ignoreCase: Boolean): Regex =
        Regex(pattern.split('%', '*').joinToString(".*") { Regex.escape(it) },
            if (ignoreCase) setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL) else setOf(RegexOption.DOT_MATCHES_ALL))

    /** Numbers compare as numbers, everything else as text. */
    fun compare(a: String, b: String): Int {
        // Text that parses as a number is compared numerically here, whatever the column holds.
        // Postgres lets the column type decide, so in a text column "10" sorts before "9" in
        // Postgres but after it in this stub.
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    /** Splits on commas outside parentheses and double quotes, and unquotes each item. */
    fun split(list: String): List<String> {
        val items = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var quoted = false
        for (c in list) {
            when {
                c == '"' -> {
                    quoted = !quoted
                    if (depth > 0) current.append(c)
                }
                quoted -> current.append(c)
                c == ',' && depth == 0 -> { items += current.toString(); current.clear() }
                else -> {
                    if (c == '(') depth++
                    if (c == ')') depth--
                    current.append(c)
                }
            }
        }
        if (current.isNotEmpty() || items.isNotEmpty()) items += current.toString()
        return items.map { it.trim() }
    }

    /** `order=a.desc.nullslast,b` */
    fun order(rows: List<JsonObject>, order: String?): List<JsonObject> {
        if (order.isNullOrBlank()) return rows
        val comparator = order.split(',').map { term ->
            val parts = term.trim().split('.')
            val descending = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else descending
            Comparator<JsonObject> { r1, r2 ->
                val a = r1.text(parts[0])
                val b = r2.text(parts[0])
                when {
                    a == null && b == null -> 0
                    a == null -> if (nullsFirst) -1 else 1
                    b == null -> if (nullsFirst) 1 else -1
                    else -> if (descending) compare(b, a) else compare(a, b)
                }
            }
        }.reduce { first, next -> first.then(next) }
        return rows.sortedWith(comparator)
    }

    /** `select=*` or `select=a,alias:b,c::text`; embedded resources are not served. */
    fun project(row: JsonObject, select: String?): JsonObject {
        if (select.isNullOrBlank()) return row
        val picked = mutableMapOf<String, JsonElement>()
        for (spec in split(select).filter { '(' !in it }) {
            // The ::type cast is dropped and the cell keeps its stored JSON type. PostgREST casts
            // the column, so c::text on a number column gives a string there but still a number
            // here.
            val plain = spec.substringBefore("::")
            if (plain == "*") picked += row
            val column = plain.substringAfter(':')
            row[column]?.let { picked[plain.substringBefore(':')] = it }
        }
        return JsonObject(picked)
    }
}
