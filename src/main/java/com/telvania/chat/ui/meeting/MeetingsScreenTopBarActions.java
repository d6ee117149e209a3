/*
 * Draws the action buttons in the meeting screen's top bar. A refresh icon button is always shown
 * and is enabled only while the UI state is not loading. Its click action comes from the view
 * model and is remembered until the view model instance changes. When a meeting is selected and
 * its host's id equals the current user id, an edit text button is shown as well. Clicking edit
 * sets the editing-existing flag to true and puts a draft made from the selected meeting into the
 * editor state. The constructor supplies all four fields once, and every recomposition reads them.
 */
package com.telvania.chat.ui.meeting;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.telvania.chat.data.api.Meeting;
import com.telvania.chat.data.api.PublicUser;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class MeetingsScreenTopBarActions implements Function3 {
    final MeetingDirectoryViewModel viewModel;
    final State<MeetingDirectoryUiState> stateDelegate;
    final MutableState<Boolean> editingExistingDelegate;
    final MutableState<MeetingDraft> editorDelegate;

    @Override
    public Object invoke(Object topAppBar, Object composer, Object changed) {
        // Unboxes changed, so the arguments must be a RowScope, a Composer and a Number.
        invoke((RowScope) topAppBar, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope topAppBar, Composer composer, int changed) {
        // Skips the body only when the masked bits of changed equal 16 and the composer allows
        // skipping; otherwise both buttons are rebuilt.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1570872762, changed, -1,
                        "com.telvania.chat.ui.meeting.MeetingsScreen.<anonymous>.<anonymous> (MeetingsScreen.kt:96)");
            }
            MeetingDirectoryViewModel viewModel = this.viewModel;
            composer.startReplaceGroup(-1136075757);
            boolean invalid = composer.changedInstance(viewModel);
            Object remembered = composer.rememberedValue();
            // Rebuilds the refresh action only when the view model instance differs from the
            // remembered one or nothing has been remembered yet.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new MeetingsScreenKt$MeetingsScreen$3$3$1$1(viewModel);
                composer.updateRememberedValue(remembered);
            }
            Function0 refresh = (Function0) remembered;
            composer.endReplaceGroup();
            // The state is read again here, so the enabled flag follows the latest loading value
            // on each recomposition.
            IconButtonKt.IconButton(refresh, null,
                    !MeetingsScreenKt.MeetingsScreen$lambda$0(stateDelegate).getLoading(), null, null,
                    ComposableSingletons$MeetingsScreenKt.INSTANCE.getLambda_2$app_release(), composer, 196608, 26);
            if (MeetingsScreenKt.MeetingsScreen$lambda$0(stateDelegate).getSelectedMeeting() != null) {
                Meeting meeting = MeetingsScreenKt.MeetingsScreen$lambda$0(stateDelegate).getSelectedMeeting();
                PublicUser host;
                String id;
                // A selected meeting with no host gives a null id at this point.
                if (meeting != null && (host = meeting.getHost()) != null) {
                    id = host.getId();
                } else {
                    id = null;
                }
                // Only the meeting's host is offered the edit action.
                if (Intrinsics.areEqual(id,
                        MeetingsScreenKt.MeetingsScreen$lambda$0(stateDelegate).getCurrentUserId())) {
                    composer.startReplaceGroup(-1136068139);
                    // The edit action is rebuilt whenever the state object changes. The delegates
                    // are first copied into locals so that the lambda captures them.
                    boolean stateChanged = composer.changed(stateDelegate);
                    MutableState editingExisting = editingExistingDelegate;
                    State state = stateDelegate;
                    MutableState editor = editorDelegate;
                    Object rememberedEdit = composer.rememberedValue();
                    if (stateChanged || rememberedEdit == Composer.Companion.getEmpty()) {
                        rememberedEdit = (Function0<Unit>) () -> {
                            MeetingsScreenKt.MeetingsScreen$lambda$7(editingExisting, true);
                            // Reads the selected meeting again at click time rather than using the
                            // value checked above, so the draft matches the selection when the
                            // button is pressed; a null selection stores a null draft.
                            Meeting selectedMeeting = MeetingsScreenKt.MeetingsScreen$lambda$0(state)
                                    .getSelectedMeeting();
                            MeetingsScreenKt.MeetingsScreen$lambda$4(editor,
                                    selectedMeeting != null ? MeetingsScreenKt.toDraft(selectedMeeting) : null);
                            return Unit.INSTANCE;
                        };
                        composer.updateRememberedValue(rememberedEdit);
                    }
                    Function0 edit = (Function0) rememberedEdit;
                    composer.endReplaceGroup();
                    // Only the click action and the label content are passed to the edit button;
                    // the other arguments are null or false.
                    ButtonKt.TextButton(edit, null, false, null, null, null, null, null, null,
                            ComposableSingletons$MeetingsScreenKt.INSTANCE.getLambda_3$app_release(), composer,
                            805306368, 510);
                }
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    /**
     * The two mutable holders are written by the edit action built in invoke, and the state holder
     * is read on each recomposition.
     */
    MeetingsScreenTopBarActions(MeetingDirectoryViewModel viewModel, State<MeetingDirectoryUiState> stateDelegate,
            MutableState<Boolean> editingExistingDelegate, MutableState<MeetingDraft> editorDelegate) {
        this.viewModel = viewModel;
        this.stateDelegate = stateDelegate;
        this.editingExistingDelegate = editingExistingDelegate;
        this.editorDelegate = editorDelegate;
    }
}
