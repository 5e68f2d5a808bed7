/*
 * Empty marker interface; it declares no methods, so implementing it only adds the type.
 */
package com.garberex.appcompat.preference;

public interface COUICardSupportInterface {
}
