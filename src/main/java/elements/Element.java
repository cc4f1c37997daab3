package elements;

import core.LayoutNode;

/** Something a render session can place on its page. */
public interface Element {
    LayoutNode createLayout();
}
