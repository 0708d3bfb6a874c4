/*
 * Declares a single-value enum, so a card is the only update notice style.
 */
package com.zenmerex.app.ui.update

enum class UpdateNoticeStyle { Card }
