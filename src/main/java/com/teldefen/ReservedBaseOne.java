/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.teldefen;

public abstract class ReservedBaseOne {
}
