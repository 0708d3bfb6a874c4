package com.zenmerex.app.ui.people

import com.zenmerex.app.AppPrefs
import java.io.File

/** 按账号存取外发队列：JSON 存 prefs，语音落 dir/account/<localId>.voice。 */
fun peopleKeep(prefs: AppPrefs, account: String, dir: File) = object : PeopleOutbox.Keep {
    override fun load(): String? = prefs.peopleOutbox(account)
    override fun save(json: String) = prefs.setPeopleOutbox(account, json)
    // One subfolder per account: account a1 with localId 42 gives dir/a1/42.voice.
    override fun voice(localId: String) = File(File(dir, account), "$localId.voice")
}
