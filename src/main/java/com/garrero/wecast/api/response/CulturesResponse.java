/*
 * Wraps the list of cultures returned by loadCultures.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class CulturesResponse {
    public List<CultureResponse> cultures;
}
