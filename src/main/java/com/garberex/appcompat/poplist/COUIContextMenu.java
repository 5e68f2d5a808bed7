/*
 * An empty context menu class with no fields or methods.
 */
package com.garberex.appcompat.poplist;

public class COUIContextMenu {
}
