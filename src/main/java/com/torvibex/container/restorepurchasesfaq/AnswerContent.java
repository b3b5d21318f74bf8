/*
 * Carries one FAQ entry between screens as a Parcelable: its question, its answer text and a kind
 * byte. It is built through create and restored through CREATOR. The parcel holds answer, then
 * question, then kind.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerContent implements Parcelable {
    String question;
    String answer;
    byte kind;

    private AnswerContent() {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so swapping either side
     * would put the answer into question.
     */
    private AnswerContent(Parcel in) {
        answer = in.readString();
        question = in.readString();
        kind = in.readByte();
    }

    public static AnswerContent create(String question, String answer, byte kind) {
        AnswerContent o = new AnswerContent();
        o.question = question;
        o.answer = answer;
        o.kind = kind;
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(answer);
        dest.writeString(question);
        dest.writeByte(kind);
    }

    public static final Creator<AnswerContent> CREATOR
            = new Creator<AnswerContent>() {
        public AnswerContent createFromParcel(Parcel in) {
            return new AnswerContent(in);
        }

        public AnswerContent[] newArray(int size) {
            return new AnswerContent[size];
        }
    };
}
