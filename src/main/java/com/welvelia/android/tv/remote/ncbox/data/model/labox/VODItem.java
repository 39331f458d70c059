/*
 * Holds a VOD item's metadata and makes it Parcelable so it can pass between Android components.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them back
 * through readFromParcel in that same order. The setters are used to fill the item while a VOD
 * session is parsed.
 */
package com.welvelia.android.tv.remote.ncbox.data.model.labox;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * {
  "Id": "",
  "Position": ,
  "FileName": "",
  "Name": "",
  "Definition": "",
  "Duration": ,
}
 *
 */
public class VODItem implements Parcelable{

	private String id;
	private int position;
	private String fileName;
	private String name;
	private String definition;
	private Long duration;
	/**
	 * The lists start empty rather than null because readFromParcel fills them in place with
	 * readStringList.
	 */
	private List<String> tags = new ArrayList<>();
	private List<String> genres = new ArrayList<>();
	private List<String> credits = new ArrayList<>();
	private String description;
	
	public VODItem() {

	}
	
	private static class VodItemCreator implements Parcelable.Creator{
		public VODItem createFromParcel(Parcel in) {
			return new VODItem(in);
		} 

		public VODItem[] newArray(int size) {
			return new VODItem[size];
		}
	}
	
	/**
	 * Android looks up this static field by the exact name CREATOR to rebuild single items and
	 * arrays when unparcelling.
	 */
	public static final Parcelable.Creator CREATOR = new VodItemCreator();
	
	public VODItem(Parcel in) {
		this();
		readFromParcel(in);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel field for field. writeValue is used for duration
	 * so that a null Long survives the round trip.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(description);
		dest.writeInt(position);
		dest.writeString(fileName);
		dest.writeString(name);
		dest.writeString(definition);
		dest.writeValue(duration);
		dest.writeStringList(tags);
		dest.writeStringList(genres);
		dest.writeStringList(credits);
		
	}
	
	/**
	 * Reads in the exact write order; swapping the first two readString calls would silently
	 * exchange id and description.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		description = in.readString();
		position = in.readInt();
		fileName = in.readString();
		name = in.readString();
		definition = in.readString();
		duration = (Long) in.readValue(Long.class.getClassLoader());
		in.readStringList(tags);
		in.readStringList(genres);
		in.readStringList(credits);

	}

	@Override
	public String toString() {
		return "VODItem [Id=" + id + ", Position="+ position 
				+ ", FileName=" + fileName + ", Name=" + name
				+ ", Definition=" + definition + ", Duration=" + duration
				+ "]";
	}
	
}
