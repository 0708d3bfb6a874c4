/*
 * Three mutable flags: alive starts true, asking and recorded start false.
 */
package com.zenmerex.app.ui.people

class RecordLife {
    var alive = true
    var asking = false
    var recorded = false
}
