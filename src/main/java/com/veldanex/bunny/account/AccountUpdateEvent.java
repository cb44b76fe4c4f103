/*
 * An empty class with no fields, data or behaviour.
 */
package com.veldanex.bunny.account;

public class AccountUpdateEvent
{

}
