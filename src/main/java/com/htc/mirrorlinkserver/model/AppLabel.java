/*
 * Holds a parcelable label record: a label, a summary, and two string lists (tags and aliases).
 * The lists are filled through their getters and written and read in a fixed field order.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppLabel implements Parcelable {

    /**
     * Used by the platform to rebuild instances on the receiving side of a parcel.
     */
    public static Creator<AppLabel> CREATOR = new Creator<AppLabel>() {

        @Override
        public AppLabel createFromParcel(Parcel source) {
            return new AppLabel(source);
        }

        @Override
        public AppLabel[] newArray(int size) {
            return new AppLabel[size];
        }
    };

    private String label = null;
    private List<String> tags = null;
    private String summary = null;
    private List<String> aliases = null;

    /**
     * Constructor.
     */

    public AppLabel() {
        tags = new ArrayList<String>();
        aliases = new ArrayList<String>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: label, tags, summary, aliases.
     * A change to one method needs the same change in the other.
     */
    private AppLabel(Parcel source) {
        this.label = source.readString();

        this.tags = new ArrayList<String>();
        // readStringList fills the list passed in, so a fresh list is created first.
        source.readStringList(tags);

        this.summary = source.readString();
        this.aliases = new ArrayList<String>();

        source.readStringList(aliases);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Returns the live list with no setter, so callers add tags by changing this list directly.
     * The same applies to getAliases.
     */
    public List<String> getTags() {
        return tags;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param dest
     *            result
     * @param flags
     *            extra flags for extraction
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // write the elements of AppLabel object
        dest.writeString(this.label);
        // Written at this position so it matches the reading constructor's order.
        dest.writeStringList(this.tags);
        dest.writeString(this.summary);
        dest.writeStringList(this.aliases);
    }
}
