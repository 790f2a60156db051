package tech.tellarel.livetv.data

import org.json.JSONObject

/**
 * Versioned base address for the API; it has no trailing slash.
 */
const val TELLAREL_API_BASE = "https://portal.example/api/v1"

/** Trimmed value for [key], or null when it is missing, JSON null, empty or the text "null". */
private fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotEmpty() && it != "null" } else null
