/*
 * Carries one nullable cursor string, with data-class equality, copy and toString.
 */
package com.zenmerex.app.core.sync

data class MachineOlder(val cursor: String?)
