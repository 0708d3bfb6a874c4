/*
 * Lets the user choose a square, circle-masked region of a loaded image and turns it into avatar
 * bytes. AvatarCropSheet loads the bitmap off the main thread, builds a CropState with
 * avatarCropState, and shows it through AvatarCropPreview, whose gestures act on a viewport. On
 * confirm it freezes a copy with snapshotAvatarCrop before launching exportAvatarCrop, so edits
 * made during the export do not change the output. The sheet's finished flag and activeExport job
 * are set on close or disposal, which cancels a running export and keeps a late error from being
 * shown.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flip
import androidx.compose.material.icons.automirrored.outlined.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.attafitamim.krop.core.crop.AspectRatio
import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.CropperStyle
import com.attafitamim.krop.core.crop.asMatrix
import com.attafitamim.krop.core.crop.CircleCropShape as circleCropShape
import com.attafitamim.krop.core.crop.cropState
import com.attafitamim.krop.core.crop.cropperStyle
import com.attafitamim.krop.core.crop.createResult
import com.attafitamim.krop.core.crop.flipHorizontal
import com.attafitamim.krop.core.crop.getTransformedImageRect
import com.attafitamim.krop.core.crop.rotRight
import com.attafitamim.krop.core.images.ImageBitmapSrc
import com.attafitamim.krop.core.utils.times
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.common.awaitAvatarCropGesture
import com.zenmerex.app.ui.common.awaitAvatarCropScrollZoom
import com.zenmerex.app.ui.people.prepareAvatar

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Crop style with a single circle shape, a single 1:1 aspect, no guidelines and no secondary
 * handles; the returned object delegates every CropperStyle member to that base style.
 */
internal val avatarCropStyle: CropperStyle by lazy {
    val base = cropperStyle(
        touchRad = 24.dp,
        guidelines = null,
        secondaryHandles = false,
        shapes = listOf(circleCropShape),
        aspects = listOf(AspectRatio(1, 1)),
    )
    object : CropperStyle by base {}
}

/**
 * clipResultToShape is false so the crop result is not clipped to the circle shape; the export
 * step then requires a square bitmap.
 */
internal fun avatarCropState(image: ImageBitmap): CropState = cropState(ImageBitmapSrc(image)).apply {
    setInitialState(avatarCropStyle)
    clipResultToShape = false
}

/**
 * Builds a separate CropState over the same source with the live transform, and squares the
 * region, so later rotations or gestures on the live state do not reach the export.
 */
internal fun snapshotAvatarCrop(state: CropState): CropState = cropState(state.src).apply {
    transform = state.transform
    setAvatarSquare(state.region)
    clipResultToShape = false
}

/**
 * Runs on Dispatchers.Default and passes 1600 by 1600 to createResult. A null crop, a non-square
 * result or a null prepareAvatar each throw IllegalStateException, which the sheet shows as error
 * text.
 */
internal suspend fun exportAvatarCrop(frozen: CropState): ByteArray =
    withContext(Dispatchers.Default) {
        val source = frozen.createResult(IntSize(1600, 1600))
            ?: throw IllegalStateException("Не получилось обрезать фотографию")
        if (source.width != source.height) {
            throw IllegalStateException("Не получилось выбрать квадратный кадр")
        }
        prepareAvatar(source) ?: throw IllegalStateException("Не получилось подготовить фотографию")
    }

/**
 * Fits the largest square that the requested rect's shorter side allows, centred on it and pushed
 * back inside the transformed image rect. Example: limits 0..1000 by 0..800 and a request of
 * (900,100)-(1100,400) give side 200 and centre (1000,250); left 900 is clamped to 800 and top
 * stays 150, so the region is (800,150)-(1000,350). The image rect must be at least 1 unit on each
 * side, or the first coerceIn throws.
 */
internal fun CropState.setAvatarSquare(requested: Rect) {
    val limits = getTransformedImageRect(transform, src.size)
    val side = minOf(requested.width, requested.height).coerceIn(
        1f,
        minOf(limits.width, limits.height),
    )
    val center = requested.center
    val left = (center.x - side / 2).coerceIn(limits.left, limits.right - side)
    val top = (center.y - side / 2).coerceIn(limits.top, limits.bottom - side)

    // The aspect lock is lifted so the square region is applied as given.
    val locked = aspectLock
    aspectLock = false
    region = Rect(left, top, left + side, top + side)
    // The caller's aspect lock setting is restored once the region is set.
    aspectLock = locked
}

@Composable
private fun AvatarCropPreview(
    image: ImageBitmap,
    state: CropState,
    enabled: Boolean,
    modifier: Modifier,
) {
    // A new viewport is created whenever a different CropState is passed in.
    val viewport = remember(state) { AvatarCropViewport(state) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val margin = with(density) { 24.dp.toPx() }
    // Refits whenever the canvas size or the image transform changes, for example after a rotate
    // or flip, keeping a 24 dp margin.
    LaunchedEffect(viewSize, state.transform) { viewport.fit(viewSize, margin) }

    Canvas(
        modifier = modifier
            .onSizeChanged { viewSize = it }
            .pointerInput(viewport, enabled, margin) {
                if (enabled) {
                    awaitEachGesture { awaitAvatarCropGesture(viewport, margin) }
                }
            }
            .pointerInput(viewport, enabled) {
                if (enabled) {
                    awaitPointerEventScope { awaitAvatarCropScrollZoom(viewport) }
                }
            },
    ) {
        drawRect(Color.Black)
        // The crop transform (rotation and flip) is combined with the viewport's matrix before the
        // bitmap is drawn, so both move the image together.
        withTransform({
            transform(state.transform.asMatrix(state.src.size) * viewport.view.matrix)
        }) {
            drawImage(image)
        }
        val area = viewport.getFrame()
        val mask = circleCropShape.asPath(area)
        // ClipOp.Difference darkens only what lies outside the circle, leaving the chosen area
        // bright before the frame is drawn over it.
        withTransform({ clipPath(mask, ClipOp.Difference) }) {
            drawRect(avatarCropStyle.overlayColor)
        }
        with(avatarCropStyle) { drawCropRect(area) }
    }
}

@Composable
fun AvatarCropSheet(
    load: suspend () -> ImageBitmap,
    onDismiss: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    // Every piece of sheet state is keyed on load, so a new loader starts again from a blank,
    // non-exporting state.
    var source by remember(load) { mutableStateOf<ImageBitmap?>(null) }
    var error by remember(load) { mutableStateOf<String?>(null) }
    var attempt by remember(load) { mutableStateOf(0) }
    var exporting by remember(load) { mutableStateOf(false) }
    // finished and activeExport are read as .value so the onDispose lambda and the export
    // coroutine see current values rather than ones captured at composition.
    val finished = remember(load) { mutableStateOf(false) }
    val activeExport = remember(load) { mutableStateOf<Job?>(null) }
    // When the sheet leaves composition, the running export is cancelled and later errors are
    // suppressed.
    DisposableEffect(load) {
        onDispose {
            finished.value = true
            activeExport.value?.cancel()
        }
    }
    val scope = rememberCoroutineScope()
    // A new crop state is built only when a different bitmap arrives.
    val state = source?.let { remember(it) { avatarCropState(it) } }

    // Runs again when load changes or when Retry bumps attempt. CancellationException is rethrown
    // so that leaving the sheet stops the load instead of showing an error.
    LaunchedEffect(load, attempt) {
        error = null
        try {
            source = withContext(Dispatchers.IO) { load() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = ErrorText.of(e, "Не получилось открыть фотографию")
        }
    }

    // Marks the sheet finished and cancels any export before notifying the caller, so onCropped is
    // not reached afterwards.
    fun close() {
        finished.value = true
        activeExport.value?.cancel()
        onDismiss()
    }

    AdaptiveSheet({ close() }, true) {
        AppText(
            "Выбрать кадр",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .heightIn(min = 180.dp, max = 440.dp)
                .clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            if (state != null) {
                AvatarCropPreview(
                    image = source!!,
                    state = state,
                    enabled = !exporting,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = "Область обрезки фотографии" },
                )
            } else if (error == null) {
                // The spinner shows only while there is neither a bitmap nor an error.
                LateProgress()
            }
        }
        if (state != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // rotRight and flipHorizontal change state.transform, which triggers the viewport
                // refit in the preview.
                IconButton(onClick = { state.rotRight() }, enabled = !exporting) { rotateIcon() }
                IconButton(
                    onClick = { state.flipHorizontal() },
                    enabled = !exporting,
                ) { flipIcon() }
            }
        }
        error?.let {
            AppText(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
        }
        // Retry is offered only when loading failed; an export error keeps the bitmap, so that
        // case shows only the message.
        if (source == null && error != null) {
            TextButton(
                onClick = { attempt++ },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { retryButton() }
        }
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(onClick = { close() }) { cancelButton() }
            Button(
                onClick = {
                    if (!exporting && !finished.value && state != null) {
                        val frozen = snapshotAvatarCrop(state)
                        exporting = true
                        error = null
                        activeExport.value = scope.launch {
                            try {
                                val prepared = exportAvatarCrop(frozen)
                                // If close or disposal cancelled the job during the export, this
                                // throws and onCropped is skipped.
                                currentCoroutineContext().ensureActive()
                                onCropped(prepared)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // Errors that arrive after the sheet is finished are dropped
                                // rather than shown.
                                if (!finished.value) {
                                    error = ErrorText.of(e, "Не получилось подготовить фотографию")
                                }
                            } finally {
                                // exporting is reset on success, failure and cancellation alike,
                                // so the controls come back.
                                exporting = false
                            }
                        }
                    }
                },
                enabled = state != null && !exporting,
            ) { AppText(if (exporting) "Подготавливаю…" else "Установить фотографию") }
        }
    }
}

/**
 * The icon and text helpers below give the buttons their content descriptions and labels.
 */
@Composable
private fun rotateIcon() = Icon(Icons.AutoMirrored.Outlined.RotateRight, "Повернуть")

@Composable
private fun flipIcon() = Icon(Icons.Outlined.Flip, "Отразить")

@Composable
private fun retryButton() = AppText("Повторить")

@Composable
private fun cancelButton() = AppText("Отмена")
