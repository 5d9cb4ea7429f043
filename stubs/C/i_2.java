// Stand-in for the engine's channels (the Flutter host is not in this project): kind 24 a method channel, 23 an event channel.
package C;

import B0.a_2;

import channels.CallHandler;

import l2.h_2;

public final class i_2 {
    public final a_2 messenger;
    public final String name;
    public final int kind;

    public i_2(a_2 messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    /** Sets the handler of a method channel. */
    public void y(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Sets the stream handler of an event channel. */
    public void z(h_2 handler) {
        messenger.streams.put(name, handler);
    }
}
