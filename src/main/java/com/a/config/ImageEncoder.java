package com.a.config;

import org.w3c.dom.Element;

/**
 * Holds the node type of the config documents.
 */
final class ImageEncoder {
    private ImageEncoder() {
    }

    /** One element of a config document. */
    static class Node {
        final Element element;

        Node(Element element) {
            this.element = element;
        }
    }
}
