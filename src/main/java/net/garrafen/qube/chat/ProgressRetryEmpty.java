/*
 * Runnable that ProgressCallback posts when the status reply has no items; it resends the status
 * request with the same callback and holder.
 */
package net.garrafen.qube.chat;

import net.garrafen.qube.network.HttpPostTask;

class ProgressRetryEmpty implements Runnable {
    final ProgressCallback callback;
    final ChatAdapter.MessageHolder holder;
    final ChatMessage message;
    ProgressRetryEmpty(ProgressCallback callback, ChatAdapter.MessageHolder holder, ChatMessage message) {
        this.callback = callback;
        this.holder = holder;
        this.message = message;
    }
    @Override
    public void run() {
        // statusUrl is read when this runs, not when it was posted.
        new HttpPostTask(callback.callback,holder).execute(new String[]{message.statusUrl});
    }
}
