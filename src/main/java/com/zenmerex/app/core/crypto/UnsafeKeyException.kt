package com.zenmerex.app.core.crypto

/** Thrown when the recipient's protection key is unsafe; nothing is sent. */
class UnsafeKeyException : IllegalArgumentException("Ключ защиты получателя не годится — ничего не отправлено, чтобы данные не попали к посторонним")
