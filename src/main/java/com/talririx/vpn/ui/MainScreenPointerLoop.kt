package com.talririx.vpn.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps awaiting pointer events for as long as the scope is active.
internal suspend fun AwaitPointerEventScope.awaitPointerEventsForever() {
    // Only cancellation of the scope ends this loop; events stay unconsumed.
    while (true) {
        awaitPointerEvent()
    }
}
