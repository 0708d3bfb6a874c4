package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import com.zenmerex.app.ui.files.LocalRemoteFiles

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scope för en persons profilfoton i [ProfilePhotosViewer]. */
private const val PROFILE_PHOTO = "profile-photo"

/** Scope för en grupps foto i [GroupPhotoViewer]. */
private const val GROUP_PHOTO = "group-photo"

/**
 * Bläddringsvisare för en persons profilfoton, byggd på [FileViewer].
 * Foton som hör till ett assistentpaket visas inte.
 *
 * @param urls personens foton, i ordning.
 * @param start position i [urls] för fotot som visas först.
 * @param name visningsnamnet (titel + filnamn).
 * @param more extra panel för det visade fotot (null = ingen).
 */
@Composable
fun ProfilePhotosViewer(
    urls: List<String>,
    start: Int,
    name: String,
    onClose: () -> Unit,
    more: (@Composable (url: String, close: () -> Unit, say: (String) -> Unit) -> Unit)? = null,
) {
    // Bara foton som inte hör till ett assistentpaket.
    val shown = remember { urls.filter { pack -> OwnAssistants.packOf(pack) == null } }
   // onClose runs from an effect, not during composition. The early return keeps FileViewer from
   // getting an empty list.
   if (shown.isEmpty()) {
        // Inga foton kvar att visa — stäng vyn.
        LaunchedEffect(Unit) {
            onClose()
        }
        return
    }
    val first = remember {
        // A start outside urls, or pointing at a hidden pack photo, gives -1 from indexOf and
        // falls back to the first shown photo. With duplicate URLs, the first match wins.
        shown.indexOf(urls.getOrNull(start)).coerceAtLeast(0)
    }
    val targets = remember(shown) {
        shown.map { pack ->
            FileTarget(
                machineId = "", cacheScope = PROFILE_PHOTO, path = pack,
                name = "$name.jpg",
                mimeType = "image/jpeg",
                title = name,
            )
        }
    }
    // Hämtar fotot via RemotePhotos: förhandsbytes först, annars över nätet.
    val loader: suspend (FileTarget, Boolean) -> File = remember<suspend (FileTarget, Boolean) -> File> {
        { target, refresh ->
            withContext(Dispatchers.IO) {
                // A null result becomes an exception for FileViewer to report.
                RemotePhotos.file(
                    target.path,
                    { url -> PreviewPictures.bytes[url] ?: Http.getBytes(url, null) },
                    refresh,
                )
            } ?: throw IllegalStateException("Этого фото больше нет")
        }
    }
    FileViewer(
        targets = targets,
        start = first,
        load = loader,
        more = more?.let { panel ->
            { i, close, say -> panel(shown[i], close, say) }
        },
        onClose = onClose,
    )
}

/**
 * Visaren för en grupps foto — en [FileViewer]-vy med en enda bild.
 * Bilden läses ur appens cache; servern anropas bara om cachefilen saknas,
 * är tom eller ska uppdateras.
 *
 * @param more valfri panel under vyn ((close, say)).
 */
@Composable
fun GroupPhotoViewer(
    client: HappierClient,
    sessionId: String,
    ref: PeopleFiles.Ref,
    title: String,
    onClose: () -> Unit,
    more: (@Composable (onClose: () -> Unit, say: (String) -> Unit) -> Unit)? = null,
) {
    val files = LocalRemoteFiles.current
    val target = remember(ref) {
        FileTarget(
            machineId = "", cacheScope = GROUP_PHOTO, path = sessionId + "/" + ref.blob,
            name = "$title.jpg",
            mimeType = ref.mime?.takeIf { it.startsWith("image/") } ?: "image/jpeg",
            title = title,
        )
    }
    // The keys rebuild the loader when the cache, client, session or ref change.
    val loader: suspend (FileTarget, Boolean) -> File =
        remember<suspend (FileTarget, Boolean) -> File>(files, client, sessionId, ref) {
            { t, refresh ->
                val dest = files?.cacheFile(t)
                    // Ingen cachefil — fotot går inte att öppna just nu.
                    ?: throw IllegalStateException("Фото сейчас не открыть")
                val fresh = withContext(Dispatchers.IO) {
                    // After the delete on refresh, the check is always true, so the server is
                    // always asked.
                    if (refresh) dest.delete() // uppdatering: hämta om från servern
                    // A zero-length cache file counts as missing.
                    !dest.isFile || dest.length() == 0L
                }
                if (fresh) {
                    // Cachefilen saknas eller är tom: hämta den från servern.
                    client.peopleFileTo(sessionId, ref, dest)
                }
                dest
            }
        }
    FileViewer(
        targets = listOf(target),
        start = 0,
        load = loader,
        more = more?.let { panel -> { _, close, say -> panel(close, say) } },
        onClose = onClose,
    )
}
