package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable

/**
 * Параметры по зонам — только то, что разнится.
 *
 * Зона без своей записи берёт весь [GlassPrefs] целиком.
 */
@Immutable
data class GlassZones(val own: Map<GlassZone, GlassPrefs> = emptyMap()) {

    /**
     * То, под чем зона реально рисуется: прозрачность, матовость и блик — её собственные,
     * остальное берётся из [all].
     */
    fun of(all: GlassPrefs, zone: GlassZone?): GlassPrefs {
        // A null zone, or a zone without its own entry, gets all unchanged.
        val zonePrefs = zone?.let { own[it] } ?: return all
        // Example: all.opacity 0.35 with zone opacity 0.6 gives 0.6; the zone's mode and
        // refraction are ignored.
        return all.copy(opacity = zonePrefs.opacity, frost = zonePrefs.frost, highlights = zonePrefs.highlights)
    }

    /**
     * Null drops the zone's entry, so it falls back to all.
     */
    fun with(zone: GlassZone, prefs: GlassPrefs?): GlassZones =
        copy(own = if (prefs == null) own - zone else own + (zone to prefs))
}
