/*
 * Enumerates three draw actions with no data or behaviour: offer, accept, decline.
 */
package com.zenmerex.app.core.games

enum class DrawAction { Offer, Accept, Decline }
