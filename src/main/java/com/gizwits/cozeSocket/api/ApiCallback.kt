/*
 * Reports an asynchronous result: the typed response, or an error message.
 */
package com.gizwits.cozeSocket.api

interface ApiCallback<T> {
    fun onSuccess(response: T)

    fun onFailure(errorMessage: String)
}
