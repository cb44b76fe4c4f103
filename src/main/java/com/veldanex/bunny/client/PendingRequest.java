/*
 * Pairs a request's callback with its creation time, so the response handler can log how long the
 * reply took.
 */
package com.veldanex.bunny.client;

import com.veldanex.bunny.BunnyException;
import com.veldanex.protocol.Api;

import java.util.Date;

public class PendingRequest
{
    public interface Callback
    {
        void onSuccess(Api.Response response);
        void onFailure(BunnyException e);
    }

    public final Callback listener;
    public final Date start;

    public PendingRequest(Callback listener)
    {
        this.start = new Date();
        this.listener = listener;
    }
}
