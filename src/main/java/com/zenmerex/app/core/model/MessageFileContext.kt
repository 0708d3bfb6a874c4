/*
 * Groups a nullable machine id, working directory and home directory.
 */
package com.zenmerex.app.core.model

data class MessageFileContext(
  val machineId: String?,
  val cwd: String?,
  val home: String?,
)
