/*
 * Keeps five shared composable lambdas in static fields, each built once and handed out through a
 * getter on the INSTANCE singleton, so every use site receives the same object. Only one of them
 * draws anything, a progress bar; the others run nothing between their trace calls, and one of
 * those takes a RowScope receiver. Every body follows the same order: record source information,
 * ask the composer whether to run, wrap the work in optional trace start and end events, or
 * otherwise skip to the end of its group.
 */
package com.zenmerex.app.ui.common;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.ProgressIndicatorKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.Modifier;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

// Composable lambdas hoisted out of Kit.kt; all but the progress bar are empty slots.
public final class ComposableSingletons$KitKt {
    /**
     * Keyed by -1767379619, the same key its body passes to traceEventStart, so its trace events
     * line up with this lambda.
     */
    @org.jetbrains.annotations.NotNull()
    private static Function2<Composer, Integer, Unit> _lambda$_1767379619 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(-1767379619,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> lambda__1767379619$lambda$0(composer, changed));
    /**
     * The only three-parameter lambda here: it is called with a RowScope receiver, so it fits a
     * slot typed for row content.
     */
    @org.jetbrains.annotations.NotNull()
    private static Function3<RowScope, Composer, Integer, Unit> lambda$837985178 = (Function3<RowScope, Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(837985178,
            false, (Function3<RowScope, Composer, Integer, Unit>) (scope, composer, changed) -> lambda_837985178$lambda$0(scope, composer, changed));
    @org.jetbrains.annotations.NotNull()
    private static Function2<Composer, Integer, Unit> _lambda$_1540778283 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(-1540778283,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> lambda__1540778283$lambda$0(composer, changed));
    @org.jetbrains.annotations.NotNull()
    private static Function2<Composer, Integer, Unit> lambda$522654382 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(522654382,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> lambda_522654382$lambda$0(composer, changed));
    @org.jetbrains.annotations.NotNull()
    private static Function2<Composer, Integer, Unit> _lambda$_120478777 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(-120478777,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> lambda__120478777$lambda$0(composer, changed));
    /**
     * Singleton used to reach the getters below, which are instance methods even though they read
     * static fields.
     */
    @org.jetbrains.annotations.NotNull()
    public static final ComposableSingletons$KitKt INSTANCE = new ComposableSingletons$KitKt();
    
    public ComposableSingletons$KitKt() {
        super();
    }
    
    /**
     * Each getter returns the same static instance on every call, never a fresh lambda.
     */
    @org.jetbrains.annotations.NotNull()
    public final Function2<Composer, Integer, Unit> getLambda$_1767379619$ZenmeRex_shared() {
        return _lambda$_1767379619;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$837985178$ZenmeRex_shared() {
        return lambda$837985178;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final Function2<Composer, Integer, Unit> getLambda$_1540778283$ZenmeRex_shared() {
        return _lambda$_1540778283;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final Function2<Composer, Integer, Unit> getLambda$522654382$ZenmeRex_shared() {
        return lambda$522654382;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final Function2<Composer, Integer, Unit> getLambda$_120478777$ZenmeRex_shared() {
        return _lambda$_120478777;
    }

    // Full-width indeterminate linear progress bar.
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1767379619, startOffset = 17419, endOffset = 17498)
    private static Unit lambda__1767379619$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C312@17448L48:Kit.kt#azu4v7");
        // For example, changed = 2 gives (2 & 3) != 2 as false, so the composer may skip. changed
        // = 3 gives true and also carries the force bit, so the bar is emitted.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1767379619, changed, -1,
                        "com.zenmerex.app.ui.common.ComposableSingletons$KitKt.lambda$-1767379619.<anonymous> (Kit.kt:312)");
            }
            // fillMaxWidth gets default mask 1, so its fraction takes the default of 1f, which is
            // the full width. The indicator gets mask 30 (bits 1 to 4), so the four values after
            // the modifier use their defaults instead of the zeros passed. The changed value 6
            // describes the modifier argument.
            ProgressIndicatorKt.LinearProgressIndicator_rIrjwxo(SizeKt.fillMaxWidth$default(Modifier.Companion,
                    0.0F, 1, null), 0L, 0L, 0, 0.0F, composer, 6, 30);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs nothing between starting and ending its trace, so calling it adds a group that shows no
     * UI.
     */
    @Composable
    @FunctionKeyMeta(key = 522654382, startOffset = 19231, endOffset = 19233)
    private static Unit lambda_522654382$lambda$0(Composer composer, int changed) {
        // Source information without a line offset, matching a body that emits nothing.
        ComposerKt.sourceInformation(composer, "C:Kit.kt#azu4v7");
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(522654382, changed, -1,
                        "com.zenmerex.app.ui.common.ComposableSingletons$KitKt.lambda$522654382.<anonymous> (Kit.kt:342)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Same empty shape as the lambda above, under its own key and source offsets.
     */
    @Composable
    @FunctionKeyMeta(key = -120478777, startOffset = 37217, endOffset = 37219)
    private static Unit lambda__120478777$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:Kit.kt#azu4v7");
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-120478777, changed, -1,
                        "com.zenmerex.app.ui.common.ComposableSingletons$KitKt.lambda$-120478777.<anonymous> (Kit.kt:618)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * The scope argument is never read, and the body emits nothing.
     */
    @Composable
    @FunctionKeyMeta(key = 837985178, startOffset = 50138, endOffset = 50140)
    private static Unit lambda_837985178$lambda$0(RowScope scope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:Kit.kt#azu4v7");
        // With a receiver, the check masks bits 0 and 4 (0x11). changed = 16 gives 16, equal to
        // 16, so the composer may skip; changed = 17 gives 17 != 16, so the body runs.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(837985178, changed, -1,
                        "com.zenmerex.app.ui.common.ComposableSingletons$KitKt.lambda$837985178.<anonymous> (Kit.kt:823)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Another empty content lambda, distinguished only by its key and offsets.
     */
    @Composable
    @FunctionKeyMeta(key = -1540778283, startOffset = 55262, endOffset = 55264)
    private static Unit lambda__1540778283$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:Kit.kt#azu4v7");
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1540778283, changed, -1,
                        "com.zenmerex.app.ui.common.ComposableSingletons$KitKt.lambda$-1540778283.<anonymous> (Kit.kt:906)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skipping keeps this group's slots in step with the last composition, even though the
            // group holds no content.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
