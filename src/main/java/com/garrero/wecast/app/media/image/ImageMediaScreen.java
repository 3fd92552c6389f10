/*
 * Screen values carried by events that switch the hosted screen.
 */
package com.garrero.wecast.app.media.image;

public enum ImageMediaScreen {
	NONE,
	PRIOR,
	IMAGE_MEDIA 
}
