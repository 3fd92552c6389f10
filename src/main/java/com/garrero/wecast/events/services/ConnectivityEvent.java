/*
 * One signal type with no data; its class alone is the message.
 */
package com.garrero.wecast.events.services;

public class ConnectivityEvent {

    public static class Changed {
    }
}
