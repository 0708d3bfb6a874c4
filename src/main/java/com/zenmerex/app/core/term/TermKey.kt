package com.zenmerex.app.core.term

/** Special keys that TermEmulator.key encodes. */
enum class TermKey {
    /**
     * Every entry needs a branch in TermEmulator.key, since its when has no else.
     */
    Esc, Tab, Enter, Backspace, Up, Down, Left, Right, Home, End, PageUp, PageDown, Delete,
    CtrlC, CtrlD, CtrlZ,
}
