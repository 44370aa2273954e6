/*
 * Declares an empty abstract class that has no fields, constructors or methods.
 */
package com.teldefen;

public abstract class AbstractBaseU {
}
