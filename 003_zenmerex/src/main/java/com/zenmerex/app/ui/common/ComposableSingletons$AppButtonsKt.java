/*
 * Holds one shared composable lambda that draws a check-mark icon, built once in a static field so
 * that every caller gets the same object. Callers reach it through the INSTANCE singleton and its
 * getter. When invoked, the body asks the composer whether it must run, then either emits the icon
 * inside optional trace events or skips its group.
 */
package com.zenmerex.app.ui.common;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.outlined.CheckKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.SwitchDefaults;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.Modifier;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Composable lambdas hoisted out of AppButtons.kt.
public final class ComposableSingletons$AppButtonsKt {
    // Switch thumb icon: an outlined check mark at the switch icon size.
    @org.jetbrains.annotations.NotNull()
    private static Function2<Composer, Integer, Unit> lambda$1104017150 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(1104017150,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> lambda_1104017150$lambda$0(composer, changed));
    /**
     * Singleton used to reach the getter below; the lambda field above is set first because static
     * initialisers run in declaration order.
     */
    @org.jetbrains.annotations.NotNull()
    public static final ComposableSingletons$AppButtonsKt INSTANCE = new ComposableSingletons$AppButtonsKt();
    
    public ComposableSingletons$AppButtonsKt() {
        super();
    }
    
    /**
     * Returns the same lambda object on every call, so a slot filled with it never receives a new
     * value.
     */
    @org.jetbrains.annotations.NotNull()
    public final Function2<Composer, Integer, Unit> getLambda$1104017150$ZenmeRex_shared() {
        return lambda$1104017150;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1104017150, startOffset = 17017, endOffset = 17093)
    private static Unit lambda_1104017150$lambda$0(Composer composer, int changed) {
        // Records a source-location tag for Compose tooling before any content is emitted.
        ComposerKt.sourceInformation(composer, "C261@17019L72:AppButtons.kt#azu4v7");
        // The composer decides from the low two bits of changed and the force bit (changed & 1):
        // changed = 3 gives 3 != 2, so the body runs; changed = 2 gives false, letting the
        // composer skip when it is allowed to.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1104017150, changed, -1,
                        "com.zenmerex.app.ui.common.ComposableSingletons$AppButtonsKt.lambda$1104017150.<anonymous> (AppButtons.kt:261)");
            }
            // Draws the check vector at the switch icon size, and the null description keeps
            // accessibility services from announcing it. The default mask 8 sets bit 3, the tint
            // parameter, so the default tint applies instead of 0L.
            IconKt.Icon_ww6aTOc(CheckKt.getCheck(Icons.Outlined.INSTANCE), null,
                    SizeKt.size_3ABfNKs(Modifier.Companion, SwitchDefaults.INSTANCE.getIconSize_D9Ej5fM()),
                    0L, composer, 48, 8);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // On the skipped path, moves past this group's recorded content so the composer's
            // position stays aligned with the previous composition.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
