/*
 * Enumerates four screen identifiers: NONE, PRIOR, EULA and MEDIA.
 */
package com.garrero.wecast.app.media;

public enum MediaScreen {

    NONE,
    PRIOR,
    EULA,
    MEDIA
}
