package com.gallenia.community.api

/** Small helpers for building request bodies. */
object RequestBodies {
    // Entries with a null value are left out.
    fun json(vararg pairs: Pair<String, Any?>): Map<String, Any> {
        // LinkedHashMap keeps the argument order in the serialized body. A repeated key keeps its
        // first position but takes the later value.
        val map = LinkedHashMap<String, Any>()
        for ((key, value) in pairs) {
            if (value != null) {
                map[key] = value
            }
        }
        return map
    }

    /**
     * With duplicate keys, the last pair wins.
     */
    fun str(vararg pairs: Pair<String, String>): Map<String, String> = pairs.toMap()
}
