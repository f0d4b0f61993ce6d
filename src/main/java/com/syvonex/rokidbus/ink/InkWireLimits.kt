/*
 * Holds compile-time constant caps in three groups, payload bytes, item counts and string lengths
 * in characters, plus one JSON nesting cap.
 */
package com.syvonex.rokidbus.ink

/**
 * Resource limits for decoding wire payloads.
 */
public object InkWireLimits {
    /**
     * Byte caps are written as multiples of 1024, so 64 * 1024 gives 65536 bytes and 4 * 1024
     * gives 4096.
     */
    public const val MAX_DOCUMENT_BYTES: Int = 64 * 1024
    public const val MAX_PATCH_BYTES: Int = 64 * 1024
    public const val MAX_DATASET_BYTES: Int = 4 * 1024
    public const val MAX_METADATA_BYTES: Int = 16 * 1024
    public const val MAX_PROBLEM_REPORT_BYTES: Int = 16 * 1024
    public const val MAX_TEXT_BYTES: Int = 16 * 1024
    public const val MAX_LOTTIE_JSON_BYTES: Int = 32 * 1024

    /**
     * Caps on how many items of a kind are allowed, such as nodes, styles or chart points, rather
     * than on sizes.
     */
    public const val MAX_NODES: Int = 256
    public const val MAX_DEPTH: Int = 32
    public const val MAX_STYLES: Int = 64
    public const val MAX_EVENTS: Int = 16
    public const val MAX_CHANGES: Int = 1024
    public const val MAX_ATTRIBUTES: Int = 32
    public const val MAX_DATASET_ENTRIES: Int = 32
    public const val MAX_CANVAS_COMMANDS: Int = 512
    public const val MAX_CHART_SERIES: Int = 4
    public const val MAX_CHART_POINTS: Int = 256

    /**
     * Length caps counted in characters, not bytes, unlike the size caps above.
     */
    public const val MAX_DOCUMENT_ID_CHARS: Int = 128
    public const val MAX_NODE_ID_CHARS: Int = 96
    public const val MAX_ACTION_ID_CHARS: Int = 128
    public const val MAX_DATASET_KEY_CHARS: Int = 64
    public const val MAX_STYLE_VALUE_CHARS: Int = 512

    /**
     * Nesting limit for arbitrary nested JSON values.
     */
    public const val MAX_JSON_VALUE_DEPTH: Int = 16
}
