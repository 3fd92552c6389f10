/*
 * Holds the message returned for a password recovery request.
 */
package com.garrero.wecast.api.response;

public class RecoverPasswordResponse {
    String message;
}
