package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo

/**
 * 设备列表的排序工具。
 *
 * - [currentFirst]:只把当前连接设备顶到第一,其余保持原有**相对**顺序。
 * - [steady]:滤掉撤销设备后按确定性的键排序。
 * - [firstUp]:挑选第一台在线设备,没有则取第一台。
 *
 * 均为纯函数,便于单测。
 */
object MachineOrder {

    /**
     * 当前连接设备顶到第一,其余保持原有**相对**顺序(稳定排序)。
     */
    fun currentFirst(machines: List<MachineInfo>, currentId: String?): List<MachineInfo> =
        machines.sortedBy { if (it.id == currentId) 0 else 1 }

    /**
     * 设备管理的稳定顺序:先滤掉 revoked 设备,再依次按
     * 当前连接设备在前、在线(active)在前、主机名(大小写无关)、id 排序。
     */
    fun steady(machines: Collection<MachineInfo>, currentId: String?): List<MachineInfo> =
        machines.filterNot { it.revoked }.sortedWith(
            compareBy(
                { it.id != currentId },            // 当前设备(false)在前
                { !it.active },                    // 在线(false)在前
                { it.host.lowercase() },           // 按主机名,大小写无关
                { it.id },                         // id 兜底 tiebreaker
            ),
        )

    /**
     * 返回第一台在线设备;全部离线时返回第一台设备;列表为空时返回 null。
     */
    fun firstUp(machines: List<MachineInfo>): MachineInfo? =
        machines.firstOrNull { it.active } ?: machines.firstOrNull()
}
