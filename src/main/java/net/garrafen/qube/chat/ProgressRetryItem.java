/*
 * Runnable that ProgressCallback posts while the row's item is unfinished or lacks a usable
 * progress value; it resends the status request with the same callback and holder.
 */
package net.garrafen.qube.chat;

import net.garrafen.qube.network.HttpPostTask;

class ProgressRetryItem implements Runnable {
    final ProgressCallback callback;
    final ChatAdapter.MessageHolder holder;
    final ChatMessage message;
    ProgressRetryItem(ProgressCallback callback, ChatAdapter.MessageHolder holder, ChatMessage message) {
        this.callback = callback;
        this.holder = holder;
        this.message = message;
    }
    @Override
    public void run() {
        new HttpPostTask(callback.callback,holder).execute(new String[]{message.statusUrl});
    }
}
