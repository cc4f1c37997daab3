package defaults;

import shared.SharedState;

import java.io.IOException;

/** Builds a session's default font state. */
public final class StateFactory {
    private StateFactory() {
    }

    public static SharedState create() throws IOException {
        return new SharedState("Helvetica");
    }
}
