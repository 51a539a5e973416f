package com.belvira.commonlib.advancedui;

/**
 * Interface to access Log utils for anonymous classes.
 */
public interface Loggable {
	/**
	 * Lets anonymous inner classes log through their enclosing activity or fragment.
	 */
	void logv(final String msg);

	void logd(final String msg);

	void logi(final String msg);

	void logw(final String msg);

	void loge(final String msg);

	void loge(final Throwable tr);
}
