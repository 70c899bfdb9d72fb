/*
 * Carries a failure's Throwable, which may be null, plus an empty-content flag; setEmptyContent
 * returns this so it can be chained onto the constructor.
 */
package com.dalmeria.inevent.service.abstractions;

public class ErrorEvent {

    public Throwable throwable = null;

    private boolean emptyContent = false;

    public ErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isEmptyContent() {
        return emptyContent;
    }

    public ErrorEvent setEmptyContent(boolean emptyContent) {
        this.emptyContent = emptyContent;
        return this;
    }

}
