/*
 * Declares an empty abstract class that adds no fields or methods.
 */
package com.service.common.preferences;

public abstract class PreferenceStubI {
}
