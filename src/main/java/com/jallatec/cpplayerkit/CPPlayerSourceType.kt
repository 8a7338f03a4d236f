/*
 * Lists the stream kinds the resolver distinguishes when choosing a media source.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerSourceType {
    HLS,
    PROGRESSIVE,
    TS,
    UNKNOWN,
}
