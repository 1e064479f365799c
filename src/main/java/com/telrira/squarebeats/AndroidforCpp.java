/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.telrira.squarebeats;

public class AndroidforCpp {
}
