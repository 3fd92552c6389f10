/*
 * A single culture entry, identified only by its code string.
 */
package com.garrero.wecast.api.response;

public class CultureResponse
{
    public String code;
}
