/*
 * Declares an empty class with no fields or methods.
 */
package com.veldanex.bunny.utility;

public class React {

}
