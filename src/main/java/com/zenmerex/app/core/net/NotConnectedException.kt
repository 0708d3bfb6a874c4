package com.zenmerex.app.core.net

import java.io.IOException

/** There is no connection to the server, so the call was not sent. */
class NotConnectedException : IOException("Нет связи с сервером")
