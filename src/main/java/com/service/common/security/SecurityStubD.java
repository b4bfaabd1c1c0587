/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.service.common.security;

public abstract class SecurityStubD
{
}
