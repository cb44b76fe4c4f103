/*
 * Firebase messaging service subclass keeping all of the library's default behavior.
 */
package com.veldanex.bunny.push;

import com.google.firebase.messaging.FirebaseMessagingService;

public class TokenService extends FirebaseMessagingService {
}
