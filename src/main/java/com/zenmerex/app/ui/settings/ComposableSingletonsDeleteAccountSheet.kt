package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SupervisorAccount
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow

// Что удалится вместе с аккаунтом.
internal val `lambda--1811702127`: @Composable ColumnScope.() -> Unit = {
        ItemRow(leading = Icons.Outlined.Person, title = "Профиль", subtitle = "Имя, фото и @имя — его сможет занять другой", accent = Hue.Red)
        ItemRow(leading = Icons.Outlined.Forum, title = "Ваши чаты", subtitle = "С ассистентами и чаты «Люди», где, кроме вас, никого нет — с сообщениями и файлами", accent = Hue.Red)
        ItemRow(leading = Icons.Outlined.Computer, title = "Компьютеры и вход", subtitle = "Подключённые компьютеры, ключи и вход на всех ваших устройствах", accent = Hue.Red)
        ItemRow(leading = Icons.Outlined.Group, title = "Друзья и ассистенты", subtitle = "Список друзей, заявки и ваши ассистенты-боты", accent = Hue.Red)
    }

// Что останется после удаления.
internal val `lambda-790050184`: @Composable ColumnScope.() -> Unit = {
        ItemRow(leading = Icons.Outlined.ChatBubbleOutline, title = "Ваши сообщения", subtitle = "В общих чатах и группах — от имени «Удалённый аккаунт», без фото")
        ItemRow(leading = Icons.Outlined.SupervisorAccount, title = "Ваши чаты с людьми", subtitle = "Личный чат останется у собеседника, группа — у того, кто вступил в неё раньше всех; группа, где людей больше нет, удалится")
    }
