/*
 * Click action that starts a new chat in a folder, using its machine id and path.
 */
package com.zenmerex.app.ui.shell

internal class FolderNewChatAction(
    private val onNewChatIn: (String, String) -> Unit,
    private val f: NewTabModel.Folder,
) : () -> Unit {

    override operator fun invoke() {
        return onNewChatIn(f.machineId, f.path)
    }
}
