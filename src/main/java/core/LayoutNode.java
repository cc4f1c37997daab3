package core;

import config.SessionConfig;

import java.io.IOException;

/** A laid-out element, ready to be drawn on its page. */
public interface LayoutNode {
    void setProperty(int key, Object value);

    void draw(SessionConfig canvas) throws IOException;
}
