/*
 * Tags diagnostic log lines with the request, render, widget and row context of the scope
 * installed on the calling thread. runWithScope and runScoped open a root scope, runUpdate adds a
 * render id and widget id, and runWithRow adds a row and trace type. Each of them restores the
 * previous scope when its block ends, so context never outlives its block. log formats the current
 * scope plus caller fields, and the cache helpers hash ids and record bodies with SHA-256 before
 * logging them. Environment details are logged at most once per loaded object.
 */
package app.trace

import logging.AppLogger
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Structured diagnostics logging for widget updates, scoped per thread. */
object WidgetDiagnostics {

    /**
     * Scope is immutable, and nested levels derive theirs with copy, so the parent instance stays
     * intact for restoring afterwards.
     */
    data class Scope(
        val requestId: String,
        val source: String,
        val renderId: String? = null,
        val widgetId: Int? = null,
        val row: Int? = null,
        val traceType: String? = null,
    )

    /**
     * The scope is per thread, so work handed to another thread logs with "-" fields and source
     * native unless it installs its own scope.
     */
    private val currentScope = ThreadLocal<Scope?>()
    private val idCounter = AtomicLong()
    private val environmentLogged = AtomicBoolean()

    /**
     * Runs the block in a new root scope. A missing or malformed request id is replaced
     * with a freshly generated one.
     */
    fun runWithScope(requestId: String?, source: String, block: () -> Any?): Any? {
        /**
         * Only letters, digits, underscore and hyphen are accepted, up to 96 characters. For
         * example, "abc def" fails on the space and is replaced by a generated id.
         */
        val propagated = requestId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,96}")) }
        val scope = Scope(propagated ?: newRequestId(), source)
        return runInScope(scope, block)
    }

    /**
     * A root scope is opened only when none is active, so nested callers keep the outer request
     * id.
     */
    fun runScoped(source: String, block: () -> Any?): Any? =
        if (currentScope.get() == null) runWithScope(null, source, block) else block()

    /** Installs the scope for the duration of the block and restores the previous one afterwards. */
    fun runInScope(scope: Scope, block: () -> Any?): Any? {
        val previous = currentScope.get()
        currentScope.set(scope)
        return try {
            block()
        } finally {
            if (previous == null) currentScope.remove() else currentScope.set(previous)
        }
    }

    fun runUpdate(widgetId: Int, block: () -> Any?): Any? {
        // Without an enclosing scope, the update gets its own request id with source
        // native_update.
        val parent = currentScope.get() ?: Scope(newRequestId(), "native_update")
        // Each update gets a distinct renderId even within one request, while row and traceType
        // are inherited from the parent if set.
        return runInScope(parent.copy(renderId = newRequestId(), widgetId = widgetId), block)
    }

    fun runWithRow(row: Int, traceType: String, block: () -> Any?): Any? {
        // Row context is added only inside an existing scope; otherwise the block runs untagged.
        val parent = currentScope.get() ?: return block()
        return runInScope(parent.copy(row = row, traceType = traceType), block)
    }

    fun currentRequestId(): String? = currentScope.get()?.requestId

    fun newRequestId(): String =
        "n${System.currentTimeMillis().toString(36)}-${idCounter.incrementAndGet()}"

    fun logEnvironment(context: Context) {
        // compareAndSet lets only the first caller through, even across threads.
        if (!environmentLogged.compareAndSet(false, true)) return
        val home = runCatching {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val pkg = resolved?.activityInfo?.packageName
            if (pkg == null) "defaultHome=unresolved"
            else "defaultHome=$pkg homeVersion=${pm.getPackageInfo(pkg, 0).versionName}"
        }.getOrElse { "defaultHome=unavailable reason=${it.javaClass.simpleName}" }
        log(
            "environment",
            "app=3.0.0(193) " +
                "brand=${Build.BRAND} model=${Build.MODEL} os=${Build.VERSION.RELEASE} " +
                "sdk=${Build.VERSION.SDK_INT} build=${Build.DISPLAY} incremental=${Build.VERSION.INCREMENTAL} $home ${powerState(context)}"
        )
    }


    fun log(event: String, fields: String) {
        val scope = currentScope.get()
        // Interval events are only reported inside a render scope.
        if (event.startsWith("interval_") && scope?.renderId == null) return
        AppLogger.log(
            "WidgetDiagnostics",
            "[WidgetDiag] event=$event requestId=${scope?.requestId ?: "-"} " +
                "source=${scope?.source ?: "native"} renderId=${scope?.renderId ?: "-"} " +
                "widgetId=${scope?.widgetId ?: "-"} row=${scope?.row ?: "-"} " +
                "type=${scope?.traceType ?: "-"} $fields"
        )
    }

    fun logCacheRead(babyId: String, traceType: String, origin: String, record: String?) {
        // Reads are logged only inside a render scope, whereas writes are logged anywhere.
        if (currentScope.get()?.renderId == null) return
        log("cache_read", "babyRef=${hashId(babyId)} cacheType=$traceType origin=$origin ${recordSummary(record)}")
    }

    fun logCacheWrite(babyId: String, traceType: String, before: String?, after: String?) {
        log(
            "cache_write",
            "babyRef=${hashId(babyId)} cacheType=$traceType changed=${before != after} " +
                "before={${recordSummary(before)}} after={${recordSummary(after)}}"
        )
    }

    fun powerState(context: Context): String = runCatching {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        "interactive=${power.isInteractive} powerSave=${power.isPowerSaveMode} idle=${power.isDeviceIdleMode}"
    }.getOrDefault("powerState=unavailable")

    fun hashId(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // The first 6 bytes give 12 hex characters, and the mask turns a signed byte such as -1
        // into "ff" rather than "ffffffff".
        return digest.take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun recordSummary(raw: String?): String {
        if (raw.isNullOrBlank()) return "present=false"
        val snapshotRef = hashId(raw)
        return try {
            val root = JSONObject(raw)
            // createTime comes from the root, while endTime and wakeupTime come from recordData.
            // If recordData is missing, those two fields show "-".
            val record = root.optJSONObject("recordData")
            "present=true snapshotRef=$snapshotRef recordTime=${timeField(root, "createTime")} " +
                "endTime=${timeField(record, "endTime")} wakeupTime=${timeField(record, "wakeupTime")}"
        } catch (e: Exception) {
            "present=true snapshotRef=$snapshotRef parse=invalid"
        }
    }

    // Returns the field if it looks like a timestamp, "-" if absent, otherwise "invalid".
    fun timeField(json: JSONObject?, key: String): String {
        // optString yields the text "null" for a JSON null, which is treated as absent here.
        val value = json?.optString(key)?.takeIf { it.isNotBlank() && it != "null" } ?: return "-"
        // Spaces become T, so a date and time separated by a space read in ISO 8601 form.
        return if (value.length <= 40 && value.matches(Regex("[0-9TtZz:+. -]+"))) value.replace(' ', 'T')
        else "invalid"
    }

}
