/*
 * Lists the podcast list orderings, each with a fixed integer code. fromInt looks the code up in a
 * map filled when the class loads and returns MANUALLY for any unknown code.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum PodcastOrder {
    NAME(0),
    EPISODE_DATE(1),
    MANUALLY(2);

    private final int value;

    private static final Map<Integer, PodcastOrder> orderMap = new HashMap<>();

    static {
        for (PodcastOrder order : PodcastOrder.values()) {
            orderMap.put(order.getValue(), order);
        }
    }

    PodcastOrder(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }

    public static PodcastOrder fromInt(int i) {
        PodcastOrder order = orderMap.get(i);
        return order != null ? order : PodcastOrder.MANUALLY;
    }
}
