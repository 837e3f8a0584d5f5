package com.e.a.a.a.b.dispatch;

import com.retail.peripheral.sdk.android.core.base.Named;

public abstract class TaggedListener extends BaseListener implements Named {

    private String name;

    public TaggedListener(String tag) {
        this.name = tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

}
