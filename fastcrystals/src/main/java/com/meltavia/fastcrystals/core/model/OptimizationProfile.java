package com.meltavia.fastcrystals.core.model;

/**
 * Represents the calculated optimization mode assigned to a player based on their connection quality and client type.
 */
public enum OptimizationProfile {
    /** Ping at or below the safe threshold. */
    SAFE,
    /** Ping at or below the balanced threshold. */
    BALANCED,
    /** Ping at or below the high threshold. */
    HIGH,
    /** Ping at or below the max threshold. */
    MAX,
    /** Players connected from a Bedrock client. */
    BEDROCK,
    /** Ping above the max threshold; no optimization is applied. */
    UNPLAYABLE
}
