package com.belvira.commonlib.advancedui;

import com.belvira.commonlib.util.ImageLoader;

/**
 * Interface to provide an {@link ImageLoader} for fragments or activities.
 */
public interface ImageLoadable {
	/**
	 * Lets fragments and adapters reuse their host's single ImageLoader instance.
	 */
	ImageLoader getImageLoader();
}
