/*
 * Login or registration reply: a token and a confirmed flag.
 */
package com.garrero.wecast.api.response;

public class UserLoginResponse
{
    public String token;
    public boolean confirmed;
}
