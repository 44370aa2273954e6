/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.teldefen;

public abstract class PlaceholderBaseE {


}
