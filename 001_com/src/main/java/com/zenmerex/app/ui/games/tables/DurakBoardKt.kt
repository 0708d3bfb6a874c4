@file:JvmName("DurakBoardKt")

package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

// Builds the board layout for the given player count, placing the seats and their spots.
fun layoutD(n: Int): LayoutD {
  val top = SpotD(Offset(206f, 22f), 58f, Offset(206f, 100f), 22f, 0f, Offset(252f, 4f))
  // Values of 0 and 1 also land here and get one spot. From 2 to 6, the spot count is n - 1.
  if (n <= 2) {
    val left = listOf(SpotD(Offset(206f, 22f), 58f, Offset(206f, 100f), 24f, 0f, Offset(252f, 4f)))
    return LayoutD(
      spots = left,
      deckOrigin = Offset(100f, 180f), deckBase = 50f,
      trumpOrigin = Offset(314f, 180f), trumpSize = 48f,
      playFocus = Offset(206f, 382f), playRx = 62f, playRy = 124f,
      playW = 684f, cardSize = 74f, carry = 42f,
      compactHand = true,
    )
  }
  if (n <= 4) {
    val left = SpotD(Offset(46f, 332f), 58f, Offset(84f, 324f), 22f, 90f, Offset(12f, 248f))
    val right = SpotD(Offset(366f, 332f), 58f, Offset(328f, 324f), 22f, -90f, Offset(400f, 248f), bubbleOnLeft = true)
    // At 3 the top spot is left out, so the two side spots face each other.
    val spots = if (n == 3) listOf(left, right) else listOf(left, top, right)
    return LayoutD(
      spots = spots,
      deckOrigin = Offset(100f, 166f), deckBase = 48f,
      trumpOrigin = Offset(314f, 166f), trumpSize = 46f,
      playFocus = Offset(206f, 384f), playRx = 56f, playRy = 112f,
      playW = 682f, cardSize = 74f, carry = 40f,
      compactHand = true,
    )
  }
  val tim = SpotD(Offset(46f, 412f), 52f, Offset(86f, 406f), 20f, 90f, Offset(88f, 468f))
  val milena = SpotD(Offset(54f, 174f), 52f, Offset(94f, 168f), 20f, 90f, Offset(12f, 96f))
  val olya = SpotD(Offset(206f, 22f), 52f, Offset(206f, 98f), 20f, 0f, Offset(252f, 4f))
  val mandarin = SpotD(Offset(358f, 174f), 52f, Offset(318f, 168f), 20f, -90f, Offset(400f, 96f), bubbleOnLeft = true)
  val lira = SpotD(Offset(366f, 412f), 52f, Offset(326f, 406f), 20f, -90f, Offset(400f, 468f), bubbleOnLeft = true)
  // With n == 5 the top-centre spot (olya) is dropped, so the four remaining spots stay mirrored
  // left and right. Any n of 6 or more still gets five spots.
  val spots = when (n) {
    5 -> listOf(tim, milena, mandarin, lira)
    else -> listOf(tim, milena, olya, mandarin, lira)
  }
  // Only this layout sets compactHand to false.
  return LayoutD(
    spots = spots,
    deckOrigin = Offset(150f, 246f), deckBase = 40f,
    trumpOrigin = Offset(270f, 246f), trumpSize = 38f,
    playFocus = Offset(206f, 382f), playRx = 54f, playRy = 104f,
    playW = 684f, cardSize = 72f, carry = 40f,
    compactHand = false,
  )
}
