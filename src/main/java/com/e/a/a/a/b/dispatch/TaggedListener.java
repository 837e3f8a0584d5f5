/*
 * Listener carrying a mutable name that also serves as its key through Named; setName therefore
 * changes what both getName and key return.
 */
package com.e.a.a.a.b.dispatch;

import com.e.a.a.a.a.core.Named;

public abstract class TaggedListener extends BaseListener implements Named {

    private String name;

    public TaggedListener(String tag) {
        this.name = tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String key() {
        return this.name;
    }

    public String getName() {
        return this.name;
    }

}
