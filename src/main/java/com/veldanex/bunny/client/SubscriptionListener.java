/*
 * Receives one subscribe's server answer, or a failure on error, timeout or disconnect.
 */
package com.veldanex.bunny.client;

import com.veldanex.bunny.BunnyException;
import com.veldanex.protocol.Api;

public interface SubscriptionListener
{
    void onSuccess(Api.Subscription response);
    void onFailure(BunnyException e);
}
