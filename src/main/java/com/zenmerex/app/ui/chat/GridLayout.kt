package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The shape of a grid, kept as row and column ids and column widths. [next] is the id
 * the next added row or column gets. A null width is one that is not set.
 */
data class GridLayout(
  val rows: List<Long>,
  val columns: List<Long>,
  val widths: List<Dp?>,
  val next: Long,
) {
  /** Match [rowCount] and [columnCount], keeping which entry carries which id. */
  fun fit(rowCount: Int, columnCount: Int): GridLayout {
    if (rows.size == rowCount && columns.size == columnCount) return this
    // Shrinking drops trailing ids without lowering next, so an id is never handed out twice.
    var n = next
    fun grow(keys: List<Long>, count: Int): List<Long> =
      keys.take(count) + List((count - keys.size).coerceAtLeast(0)) { n++ }
    // Rows take new ids before columns: rows [0, 1], no columns and next 2, fitted to (3, 2), give
    // rows [0, 1, 2], columns [3, 4] and next 5.
    return GridLayout(
      rows = grow(rows, rowCount),
      columns = grow(columns, columnCount),
      widths = widths.take(columnCount) + List((columnCount - widths.size).coerceAtLeast(0)) { null },
      next = n,
    )
  }

  fun withRow(at: Int) = copy(rows = rows.inserted(at, next), next = next + 1)

  fun withoutRow(at: Int) = copy(rows = rows.without(at))

  fun movedRow(from: Int, to: Int) = copy(rows = rows.moved(from, to))

  fun reorderedRows(order: List<Int>) = copy(rows = order.map(rows::get))

  fun withColumn(at: Int) = copy(
    columns = columns.inserted(at, next),
    // Insert it unset, shifting the rest along.
    widths = widths.inserted(at, null),
    next = next + 1,
  )

  fun withoutColumn(at: Int) = copy(columns = columns.without(at), widths = widths.without(at))

  fun movedColumn(from: Int, to: Int) = copy(columns = columns.moved(from, to), widths = widths.moved(from, to))

  fun withWidth(column: Int, width: Dp?) = copy(widths = widths.toMutableList().also { it[column] = width })

  /** Give every column an exactly even share of [now]. */
  fun even(now: List<Dp>): GridLayout {
    if (now.isEmpty()) return this
    // Widths of 100, 200 and 300 dp give 200 dp each.
    val each = now.fold(0.dp) { acc, w -> acc + w } / now.size
    return copy(widths = now.map { each })
  }

  companion object {
    fun of(rowCount: Int, columnCount: Int) = GridLayout(emptyList(), emptyList(), emptyList(), 0L).fit(rowCount, columnCount)

    private fun <T> List<T>.inserted(at: Int, value: T): List<T> =
      toMutableList().also { it.add(at.coerceIn(0, size), value) }

    private fun <T> List<T>.without(at: Int): List<T> = filterIndexed { i, _ -> i != at }

    private fun <T> List<T>.moved(from: Int, to: Int): List<T> =
      if (from !in indices || to !in indices) this
      else toMutableList().also { it.add(to, it.removeAt(from)) }
  }
}
