/*
 * Adapts MoviesScreen$back to Function0 by storing its four arguments (place stack, onBack
 * callback, page state holder, Decks) and forwarding them whenever the callback fires.
 */
package com.zenmerex.app.ui.movies;

import androidx.compose.runtime.saveable.SaveableStateHolder;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class BackAction12 implements Function0<Unit> {
    private final SnapshotStateList<MoviesPlace> stack;
    private final Function0<Unit> onBack;
    private final SaveableStateHolder pages;
    private final Decks decks;

    BackAction12(SnapshotStateList<MoviesPlace> stack, Function0<Unit> onBack,
            SaveableStateHolder pages, Decks decks) {
        this.stack = stack;
        this.onBack = onBack;
        this.pages = pages;
        this.decks = decks;
    }

    @Override
    public Unit invoke() {
        // The stack is a live SnapshotStateList reference, so changes made after construction are
        // visible to this call.
        MoviesScreenKt.MoviesScreen$back(stack, onBack, pages, decks);
        return Unit.INSTANCE;
    }
}
