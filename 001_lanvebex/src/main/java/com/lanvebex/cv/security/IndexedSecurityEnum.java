/*
 * Indexed-security modes; IndexedSecurity picks its strategy from one of them.
 */
package com.lanvebex.cv.security;

public enum IndexedSecurityEnum
{
    OFF,
    DONT_POSTPROCESS_MAYBE,
    POSTPROCESS_MAYBENO_MAYBEYES,
    POSTPROCESS_MAYBENO_YES_MAYBEYES
}
