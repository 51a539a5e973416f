/*
 * Helpers the Robolectric tests share. waitFor runs the main looper in a loop until a condition
 * holds, so results of background requests can arrive. call posts form fields to the server at the
 * app's URL prefix and returns the JSON text. signIn registers a member through call, then stores
 * that member as the app's current user with AccountUtil.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belvira.commonlib.io.HTTPRequest;
import com.belvira.phonestack.common.PhoneStackConfig;
import com.belvira.phonestack.model.UserInfo;
import com.belvira.phonestack.util.AccountUtil;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: the app's requests run on real background threads, so the main
 * looper is run until what a test waits for has happened.
 */
public final class TestSupport {
    private TestSupport() {}

    /**
     * Polls up to 200 times, 25 ms apart, so it waits about 5 s. Each pass first runs the queued
     * main-looper tasks, so callbacks posted by worker threads can change state before the
     * condition is checked. If the condition still fails after the last pass, the final assert
     * fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Registers the user with the stand-in server and makes them the app's current user. */
    public static UserInfo signIn(Context context, String googleId, String name) throws Exception {
        UserInfo user = new UserInfo();
        user.googleId = googleId;
        user.name = name;
        user.email = name + "@example.com";
        user.language = "en";
        user.photoUrl = "";
        call(context, "app_link/member/joinProc.as", "mem_id", googleId, "nm", name);
        AccountUtil.setCurrentUser(context, user);
        return user;
    }

    /** A request to the stand-in server as another phone would send it; answers the raw JSON. */
    public static String call(Context context, String path, String... keysAndValues) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return HTTPRequest.execute(PhoneStackConfig.getURLPrefix(context) + path, params,
                HTTPRequest.REQUEST_METHOD_POST);
    }
}
