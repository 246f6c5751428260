/*
 * Server-side callback that applies one decoded command value within its context.
 */
package com.brabefen.synaxis.foundation.command;

@FunctionalInterface
public interface CommandHandler<T> {
    void handle(CommandContext context, T data);
}
