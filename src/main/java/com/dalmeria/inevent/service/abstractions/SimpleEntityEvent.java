/*
 * Wraps a Retrofit response whose body is a single entity of type T.
 */
package com.dalmeria.inevent.service.abstractions;

import retrofit2.Response;

public class SimpleEntityEvent<T> {

    public Response<T> response = null;

    public SimpleEntityEvent(Response<T> response) {
        this.response = response;
    }
}
