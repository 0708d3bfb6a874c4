/*
 * Holds client settings, with string defaults for the resume policy and upload destination.
 */
package com.zenmerex.app.core.sync

data class ClientOptions(
    val resumePolicy: String = "online_only",
    val uploadLocation: String = "workspace",
    val uploadDir: String = ".happier/uploads",
)
