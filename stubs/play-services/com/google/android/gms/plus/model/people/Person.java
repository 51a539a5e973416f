/*
 * Stand-in for Google Play services sign-in (Person), written for this project; not the real
 * library.
 */
package com.google.android.gms.plus.model.people;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Profile made from the account name alone: no gender data and no photo.
 */
public class Person {

	public interface Gender {
		int MALE = 0;
		int FEMALE = 1;
		int OTHER = 2;
	}

	public static class Image {
		/**
		 * Always null: the stand-in has no photo.
		 */
		public String getUrl() {
			return null;
		}
	}

	private final String mAccountName;

	public Person(String accountName) {
		mAccountName = accountName;
	}

	/**
	 * Digits derived from the account name, so the same account always has the same id.
	 */
	public String getId() {
		UUID uuid = UUID.nameUUIDFromBytes(mAccountName.getBytes(StandardCharsets.UTF_8));
		return String.valueOf(uuid.getMostSignificantBits() & Long.MAX_VALUE);
	}

	/**
	 * The account name up to its '@'.
	 */
	public String getDisplayName() {
		int at = mAccountName.indexOf('@');
		return (at < 0) ? mAccountName : mAccountName.substring(0, at);
	}

	public int getGender() {
		return Gender.OTHER;
	}

	/**
	 * The device's language, e.g. "en".
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public Image getImage() {
		return new Image();
	}

	@Override
	public String toString() {
		return "Person{id=" + getId() + ", displayName=" + getDisplayName() + "}";
	}
}
