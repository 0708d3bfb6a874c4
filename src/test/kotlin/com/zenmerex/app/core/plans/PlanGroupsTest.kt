/*
 * Checks how PlanGroups sorts plan items into groups by how soon their date falls relative to a
 * given instant and zone, keeping done items apart and listing undated ones separately. The clock
 * and zone are passed in, so the results do not depend on the machine running the test.
 */
package com.zenmerex.app.core.plans

import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class PlanGroupsTest {
    @Test
    fun plansAreListedByHowSoonTheyComeAndUndatedOnesApart() {
        val today = LocalDate.of(2030, 3, 4)
        // The instant is nine in the morning UTC on the test day. With a UTC zone, that same
        // calendar day is Today.
        val now = today.atTime(9, 0).toInstant(ZoneOffset.UTC)
        val zone = ZoneOffset.UTC
        // The done item also falls on today, yet it must appear only under Done because done is
        // set.
        val items = listOf(
            PlanItem.made(PlanType.Task, "today", at = PlanWhen.write(today, null, zone)),
            PlanItem.made(PlanType.Task, "tomorrow", at = PlanWhen.write(today.plusDays(1), null, zone)),
            PlanItem.made(PlanType.Task, "later", at = PlanWhen.write(today.plusDays(30), null, zone)),
            PlanItem.made(PlanType.Task, "someday"),
            PlanItem.made(PlanType.Task, "done", at = PlanWhen.write(today, null, zone)).copy(done = true, doneAt = 1L),
        )
        val groups = PlanGroups.of(items, now, zone).associate { (g, e) -> g to e.map { it.item.title } }
        assertEquals(listOf("today"), groups[PlanGroups.Group.Today])
        assertEquals(listOf("tomorrow"), groups[PlanGroups.Group.Tomorrow])
        assertEquals(listOf("later"), groups[PlanGroups.Group.Later])
        assertEquals(listOf("done"), groups[PlanGroups.Group.Done])
        // undated lists only the item that has no date.
        assertEquals(listOf("someday"), PlanGroups.undated(items).map { it.title })
    }

    @Test
    fun notesFoldersAndFilesStayOutOfPlans() {
        val items = listOf(PlanItem.made(PlanType.Folder, "folder"), PlanItem.made(PlanType.File, "file.pdf"), PlanItem.made(PlanType.Task, "someday"))
        // Folder and File items are left out, so only the undated task is listed.
        assertEquals(listOf("someday"), PlanGroups.undated(items).map { it.title })
    }
}
