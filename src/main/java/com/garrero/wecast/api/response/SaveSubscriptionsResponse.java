/*
 * Reply listing saved subscription ids as boxed Long values.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class SaveSubscriptionsResponse
{
    public List<Long> subscriptionIds;
}
