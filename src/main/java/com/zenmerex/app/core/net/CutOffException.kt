/*
 * IOException for a connection lost before any response; ErrorText maps it to CUT_OFF.
 */
package com.zenmerex.app.core.net

import java.io.IOException

class CutOffException : IOException("Связь прервалась до ответа")
