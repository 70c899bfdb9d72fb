/*
 * Holds paging limit and offset as nullable Integers, so either may be left unset.
 */
package com.dalmeria.inevent.service.abstractions;

public class NetworkListEvent {

    public Integer limit = null;
    public Integer offset = null;

    public NetworkListEvent(Integer limit, Integer offset) {
        this.limit = limit;
        this.offset = offset;
    }

}
