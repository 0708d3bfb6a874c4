/*
 * Supplies one cached composable lambda, created once when the class loads, which draws the
 * feedback field's placeholder text through AppText. Callers get it from the getter on INSTANCE.
 * The lambda calls feedbackHintContent, which either draws the text or skips its group.
 */
package com.zenmerex.app.ui.tasks;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import com.zenmerex.app.ui.common.AppTextKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class ComposableSingletons$TaskCardKt {
    @NotNull
    public static final ComposableSingletons$TaskCardKt INSTANCE = new ComposableSingletons$TaskCardKt();

    // Placeholder text of the optional feedback field on the task card.
    @NotNull
    private static Function2<Composer, Integer, Unit> feedbackHint = (Function2) ComposableLambdaKt.composableLambdaInstance(-538141958,
            false, (Function2) (composer, changed) -> feedbackHintContent((Composer) composer, (Integer) changed));

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$_538141958$ZenmeRex_shared() {
        // Returns the same stored lambda on every call, so it is never rebuilt.
        return feedbackHint;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -538141958, startOffset = 16774, endOffset = 16814)
    private static final Unit feedbackHintContent(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C267@16776L36:TaskCard.kt#pt8f2u");
        // When shouldExecute returns false, nothing is drawn and the else branch skips to the
        // group end, so the earlier output stays in place.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            // Trace start and end both depend on isTraceInProgress, so they stay paired around the
            // AppText call.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-538141958, $changed, -1,
                        "com.zenmerex.app.ui.tasks.ComposableSingletons$TaskCardKt.lambda$-538141958.<anonymous> (TaskCard.kt:267)");
            }
            // Only the text carries content here, and $composer is passed through so that AppText
            // joins the current composition.
            AppTextKt.AppText_Nvy7gAk("Что не так (можно не писать)",
                    null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6,
                    0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
