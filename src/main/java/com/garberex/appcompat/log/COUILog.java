/*
 * An empty logging class with no fields or methods.
 */
package com.garberex.appcompat.log;

public class COUILog {
}
