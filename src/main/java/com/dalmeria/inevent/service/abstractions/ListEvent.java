/*
 * Wraps a Retrofit response whose body is a list of T, in a public field.
 */
package com.dalmeria.inevent.service.abstractions;

import java.util.List;

import retrofit2.Response;

public class ListEvent<T> {

    public Response<List<T>> response = null;

    public ListEvent(Response<List<T>> response) {
        this.response = response;
    }

}
