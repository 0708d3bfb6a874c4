/*
 * Loads, caches and shows avatars and profile-photo galleries in Compose. Photo bytes come from
 * seeded preview bytes first, then from RemotePhotos through Http, and are decoded on the IO
 * dispatcher. Full pictures go into a lock-guarded LRU. Face crops go into a map keyed by side and
 * URL, and photos keeps one 256-px face per URL that every size is scaled from. Assistant packs
 * skip the network. LocalPersonAvatars and LocalMyFace carry URLs and identity down the tree, and
 * the gallery functions build on rememberRemotePicture.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.image.AvatarSizes
import com.zenmerex.app.core.image.Pixels
import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.LruMap
import com.zenmerex.app.ui.assistants.decodePixels
import com.zenmerex.app.ui.assistants.rememberAvatarImage
import com.zenmerex.app.ui.assistants.toImageBitmap

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Лица, вырезанные из фото (PHOTO_FACE px), по URL фото. */
internal val photos = ConcurrentHashMap<String, Pixels>()

/** URL фото участников по их id. */
val LocalPersonAvatars = compositionLocalOf<Map<String, String>> { emptyMap() }

/** Моё имя и фото. */
internal val LocalMyFace = compositionLocalOf<MyFace?> { null }

@Composable
internal fun rememberMyFace(client: HappierClient): MyFace? {
  val me = client.me.collectAsState().value
  val avatars = client.avatars.collectAsState().value
  // Keyed on both values, so MyFace is rebuilt whenever either flow emits; it is null while me is
  // null.
  return remember(me, avatars) {
    me?.let { MyFace(it.id, it.name, avatars[it.id]) }
  }
}

@Composable
fun MyAvatar(size: Dp) {
  val me = LocalMyFace.current
  val avatars = LocalPersonAvatars.current
  // Using + replaces any entry already held for my id, so my own photo wins over the inherited
  // map.
  val map = if (me?.photo != null) avatars + (me.id to me.photo!!) else avatars
  // Своё фото добавляем в LocalPersonAvatars для вложенного аватара.
  CompositionLocalProvider(LocalPersonAvatars provides map) {
    // With no MyFace, the avatar gets the name "Я" and the empty id.
    PersonAvatar(me?.name?.takeIf { it.isNotBlank() } ?: "Я", me?.id ?: "", size)
  }
}

/** Подкладывает байты превью-фото, чтобы они не грузились по сети. */
fun seedPreviewPhoto(url: String, bytes: ByteArray) {
  // Bytes for URLs without this prefix are dropped and never seeded.
  if (url.startsWith("https://preview.invalid/")) PreviewPictures.bytes[url] = bytes
}

/** Последние декодированные фото для просмотра, не больше четырёх. */
private val pictures = object : LruMap<String, ImageBitmap>(8) {
  // Returning true once size passes four removes the eldest entry, so at most four decoded
  // pictures stay cached.
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean = size > 4
}

@Composable
fun rememberRemotePicture(url: String?, maxSide: Int = 1280): ImageBitmap? {
  // Свои ассистенты берутся из ресурсов пакета, без сети.
  OwnAssistants.packOf(url)?.let { return assistantFace(it, maxSide.coerceAtMost(512)) }
  // The key holds the size, as in "1280@u", so the same URL at another maxSide is cached apart.
  val key = url?.let { "$maxSide@$it" }
  val state = remember(key) { mutableStateOf(key?.let { synchronized(pictures) { pictures[it] } }) }
  LaunchedEffect(key) {
    // A picture found in the cache at remember time skips loading.
    if (url == null || key == null || state.value != null) return@LaunchedEffect
    val bitmap = withContext(Dispatchers.IO) {
      // When neither source yields bytes, the block returns null.
      val bytes = PreviewPictures.bytes[url] ?: RemotePhotos.bytes(url, { Http.getBytes(it, null) }) ?: return@withContext null
      runCatching { decodeImageBytes(bytes, maxSide) }.getOrNull()
    }
    if (bitmap != null) synchronized(pictures) { pictures[key] = bitmap }
    // The state is set even to null, so a failed load shows nothing and is retried only when the
    // key changes.
    state.value = bitmap
  }
  return state.value
}

private val faces = ConcurrentHashMap<String, ImageBitmap>()
private const val PHOTO_FACE = 256

@Composable
fun rememberRemoteImage(url: String?, side: Int): ImageBitmap? {
  // Свои ассистенты берутся из ресурсов пакета, без сети.
  OwnAssistants.packOf(url)?.let { return assistantFace(it, side) }
  val key = url?.let { "$side@$it" }
  // Unlike pictures, faces is never evicted.
  val state = remember(key) { mutableStateOf(key?.let { faces[it] }) }
  LaunchedEffect(key) {
    if (url == null || key == null || state.value != null) return@LaunchedEffect
    val bitmap = withContext(Dispatchers.IO) {
      // A face already in photos skips both download and decode. Otherwise the bytes are decoded
      // at PHOTO_FACE, cropped and stored per URL, so a 48 and a 96 request for one URL decode
      // only once.
      val src = photos[url] ?: (PreviewPictures.bytes[url] ?: RemotePhotos.bytes(url, { Http.getBytes(it, null) }))
        ?.let { runCatching { decodePixels(it, PHOTO_FACE)?.let { p -> AvatarSizes.face(p, PHOTO_FACE) } }.getOrNull() }
        ?.also { photos[url] = it }
      // Every size is derived from the 256-px face, never from the source bytes.
      src?.let { runCatching { AvatarSizes.face(it, side).toImageBitmap() }.getOrNull() }
    }
    if (bitmap != null) faces[key] = bitmap
    state.value = bitmap
  }
  return state.value
}

/** Аватар своего ассистента из ресурсов пакета. */
@Composable
private fun assistantFace(pack: String, side: Int): ImageBitmap? = when {
  // A blank pack yields no image.
  pack.isBlank() -> null
  else -> rememberAvatarImage(AssistantAvatars.assetPaths(pack), side)
}

@Composable
fun rememberProfileGallery(urls: List<String>): ProfileGallery = remember(urls) { ProfileGallery(urls) }

/** Текущий кадр галереи; следующий подгружается заранее, а пока новый
 * кадр не готов, показывается прежний. */
@Composable
fun rememberGalleryPicture(gallery: ProfileGallery): ImageBitmap? {
  // Reading index+1 as well preloads the next frame into the LRU. A missing URL passes null and
  // loads nothing.
  val shown = rememberRemotePicture(gallery.urls.getOrNull(gallery.index))
  rememberRemotePicture(gallery.urls.getOrNull(gallery.index + 1))
  val held = remember(gallery) { mutableStateOf<ImageBitmap?>(null) }
  // Only non-null frames are kept, so held stays on the last ready picture while a new one loads.
  LaunchedEffect(shown) { if (shown != null) held.value = shown }
  return shown ?: held.value
}

@Composable
fun rememberPersonPhotos(
  client: HappierClient, id: String, hide: Set<String> = emptySet(),
): Pair<ProfileGallery, ImageBitmap?> {
  val current = LocalPersonAvatars.current[id]
  val history = client.photos.collectAsState().value[id]
  // История фото берётся, только если начинается с текущего фото, иначе
  // галерея из одного текущего; скрытые URL исключаются.
  val gallery = remember(current, history, hide) {
    ((history?.map { it.url }?.takeIf { it.firstOrNull() == current } ?: listOfNotNull(current)) - hide)
  }.let { rememberProfileGallery(it) }
  return gallery to rememberGalleryPicture(gallery)
}
