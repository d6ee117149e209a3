/*
 * Renders one row of a lazy list of meetings. Given the row index, it takes the Meeting at that
 * position from items and draws it with MeetingCard. The row's click action opens that meeting
 * through the view model. The action is kept in the composer's remembered slot and is rebuilt only
 * when the view model instance or the item changes. When neither the scope nor the index changed
 * and the composer is skipping, the whole row is skipped.
 */
package com.telvania.chat.ui.meeting;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.telvania.chat.data.api.Meeting;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class MeetingItemContent extends Lambda implements Function4 {
    final List items;
    final MeetingDirectoryViewModel viewModelInlined;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Unboxes the generic arguments, so index and changed must arrive as Numbers.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller's flags leave this slot unset, it asks the composer whether scope
        // changed and folds the answer into dirty, and index is handled the same way below.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips only if the masked bits of dirty equal 146 and the composer allows skipping.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
            }
            // items must hold Meeting objects and index must be in range, or this lookup or cast
            // throws.
            Meeting item = (Meeting) items.get(index);
            composer.startReplaceGroup(1004402583);
            composer.startReplaceGroup(863684634);
            boolean invalid = composer.changedInstance(viewModelInlined) | composer.changed(item);
            Object remembered = composer.rememberedValue();
            // Builds a new open action when the view model or item differs from the last
            // composition, or when nothing is remembered yet.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new MeetingOpenAction(viewModelInlined, item);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            composer.endReplaceGroup();
            MeetingsScreenKt.MeetingCard(item, onClick, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public MeetingItemContent(List items, MeetingDirectoryViewModel viewModelInlined) {
        super(4);
        this.items = items;
        this.viewModelInlined = viewModelInlined;
    }
}
