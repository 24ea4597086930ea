/*
 * A Parcelable entity record with an id, a name, a type and two string lists, aliases and tags.
 * Both constructors leave the lists non-null, and addAlias and addTag drop null values, so entries
 * added through those methods are never null. The parcel order is id, name, type, aliases, tags,
 * and the private Parcel constructor must read them in that order.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Entity implements Parcelable {
	private String entityId = null;
	private String entityName = null;
	private String entityType = null;
	private ArrayList<String> aliases = null;
	private ArrayList<String> tags = null;

	public Entity() {
		this.aliases = new ArrayList<String>();
		this.tags = new ArrayList<String>();
	}

	/**
	 * Fresh lists are created before readStringList because it fills an existing list rather than
	 * returning a new one.
	 */
	private Entity(Parcel in) {
		this.entityId = in.readString();
		this.entityName = in.readString();
		this.entityType = in.readString();
		this.aliases = new ArrayList<String>();
		in.readStringList(this.aliases);
		this.tags = new ArrayList<String>();
		in.readStringList(this.tags);
	}

	public static Parcelable.Creator<Entity> CREATOR = new Creator<Entity>() {

		@Override
		public Entity createFromParcel(Parcel source) {
			return new Entity(source);
		}

		@Override
		public Entity[] newArray(int size) {
			return new Entity[size];
		}		
	};
	
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * Returns the live list, so entries added through it are parcelled too.
	 */
	public ArrayList<String> getAliases() {
		return aliases;
	}

	public void addAlias(String alias) {
		if (alias != null) {
			this.aliases.add(alias);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<String> getTags() {
		return tags;
	}
	
	public void addTag(String tag) {
		if (tag != null) {
			this.tags.add(tag);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.entityId);
		dest.writeString(this.entityName);
		dest.writeString(this.entityType);
		dest.writeStringList(this.aliases);
		dest.writeStringList(this.tags);
	}
}
