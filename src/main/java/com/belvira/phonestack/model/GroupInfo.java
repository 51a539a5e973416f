/*
 * Carries a group and its participants across intents through Parcelable. The private Parcel
 * constructors read fields in exactly the order writeToParcel writes them, and the group writes
 * its participant list as a typed list so each Participant is rebuilt by its own CREATOR.
 */
package com.belvira.phonestack.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A group of stacked phones. Parcelable, with its participants, so intents can carry it.
 */
public class GroupInfo implements Parcelable {
    public String groupId;
    public String groupCode;
    /**
     * Starts empty so readTypedList can fill it and callers can add without a null check.
     */
    public ArrayList<Participant> participantList = new ArrayList<Participant>();
    /**
     * 0 when everyone stopped together ("S"), 1 when someone gave up ("G").
     */
    public int finishType;
    /**
     * In milliseconds.
     */
    public long elapsedTime;

    public GroupInfo() {}

    private GroupInfo(Parcel in) {
        groupId = in.readString();
        groupCode = in.readString();
        // Must stay in step with writeToParcel: a new field goes at the same position in both, or
        // every later field is read from the wrong bytes.
        in.readTypedList(participantList, Participant.CREATOR);
        finishType = in.readInt();
        elapsedTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupCode);
        dest.writeTypedList(participantList);
        dest.writeInt(finishType);
        dest.writeLong(elapsedTime);
    }

    public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };

    public static class Participant implements Parcelable {
        public String googleId;
        public String name;
        public String photoUrl;
        /**
         * Travels through the parcel as 1 or 0, and any non-zero int reads back as true.
         */
        public boolean isWinner;

        public Participant() {}

        private Participant(Parcel in) {
            googleId = in.readString();
            name = in.readString();
            photoUrl = in.readString();
            isWinner = in.readInt() != 0;
        }

        /**
         * Delegates to UserInfo's package-level helper, so a participant's photo gets the same sz
         * rewrite and null when there is no URL.
         */
        public String getSizedPhotoUrl(int sizePx) {
            return UserInfo.getSizedPhotoUrl(photoUrl, sizePx);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(googleId);
            dest.writeString(name);
            dest.writeString(photoUrl);
            dest.writeInt(isWinner ? 1 : 0);
        }

        public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
            @Override
            public Participant createFromParcel(Parcel in) {
                return new Participant(in);
            }

            @Override
            public Participant[] newArray(int size) {
                return new Participant[size];
            }
        };
    }
}
