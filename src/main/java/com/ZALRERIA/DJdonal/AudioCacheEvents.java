package com.ZALRERIA.DJdonal;

/**
 * Marks the audio cache service, whose events reach clients as local broadcasts.
 */
interface AudioCacheEvents {
}
