package com.belvira.commonlib.advancedui;

/**
 * This interface marks Activity conforming it can show {@link Toast}.<br>
 * 
 */
public interface Toastable {

    /**
     * Show {@link Toast} with message.
     * 
     * @param msg message
     */
    public void showToast(CharSequence msg);

    /**
     * Show {@link Toast} with message.
     * 
     * @param resId string resource
     */
    public void showToast(int resId);

    /**
     * Show {@link Toast} with message.
     * 
     * @param msg message
     * @param duration duration. see {@link Toast#setDuration(int)}
     */
    public void showToast(CharSequence msg, int duration);

    /**
     * Show {@link Toast} with message.
     * 
     * @param resId string resource
     * @param duration duration. see {@link Toast#setDuration(int)}
     */
    public void showToast(int resId, int duration);

    /**
     * Show network error toast.
     */
    public void showNetworkErrorToast();
}
