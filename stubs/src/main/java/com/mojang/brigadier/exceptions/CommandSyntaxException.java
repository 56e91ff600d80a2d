// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): only what is called.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    public static BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        // Brigadier passes its ENABLE_COMMAND_STACK_TRACES flag, true by default, to both
        // suppression and writable stack trace; this stub passes false, so these exceptions carry
        // no stack trace.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = null;
        this.cursor = -1;
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override public String getMessage() {
        String message = this.message.getString();
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() { return message; }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        StringBuilder builder = new StringBuilder();
        int c = Math.min(input.length(), cursor);
        if (c > CONTEXT_AMOUNT) builder.append("...");
        builder.append(input, Math.max(0, c - CONTEXT_AMOUNT), c);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
