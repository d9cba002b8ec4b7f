/*
 * A serializable value holding one record's texts and dates, and the paths and rotations of its
 * first, last and finished pictures. Every field is a plain get/set pair with no checks, so any
 * value, including null dates and paths, is kept as given.
 */
package com.elrezo.beforeafter.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One before/after record; sent to ImageService as "Image.Key". Id and rotations start at -1,
 * which ImageService treats as unset.
 */
public class Image implements Serializable {

	/**
	 * Kept fixed so a serialized instance still reads back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private String title;
	private String notes;
	/**
	 * Dates are stored and returned by reference, so changing a returned Date changes this record.
	 */
	private Date createDate;
	private Date finishDate;
	private Date firstImageDate;
	private Date lastImageDate;
	private String firstImageUrl;
	/**
	 * Starts at -1 rather than Java's default 0; the other non-id fields start at null.
	 */
	private int firstImageRotation = -1;
	private String lastImageUrl;
	private int lastImageRotation = -1;
	private String finishImageUrl;

	public long getId() {
		return id;
	}

	/**
	 * Accepts any value, including -1 again.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public Date getFirstImageDate() {
		return firstImageDate;
	}

	public void setFirstImageDate(Date firstImageDate) {
		this.firstImageDate = firstImageDate;
	}

	public Date getLastImageDate() {
		return lastImageDate;
	}

	public void setLastImageDate(Date lastImageDate) {
		this.lastImageDate = lastImageDate;
	}

	public String getFirstImageUrl() {
		return firstImageUrl;
	}

	public void setFirstImageUrl(String firstImageUrl) {
		this.firstImageUrl = firstImageUrl;
	}

	public int getFirstImageRotation() {
		return firstImageRotation;
	}

	public void setFirstImageRotation(int firstImageRotation) {
		this.firstImageRotation = firstImageRotation;
	}

	public String getLastImageUrl() {
		return lastImageUrl;
	}

	public void setLastImageUrl(String lastImageUrl) {
		this.lastImageUrl = lastImageUrl;
	}

	public int getLastImageRotation() {
		return lastImageRotation;
	}

	public void setLastImageRotation(int lastImageRotation) {
		this.lastImageRotation = lastImageRotation;
	}

	public String getFinishImageUrl() {
		return finishImageUrl;
	}

	public void setFinishImageUrl(String finishImageUrl) {
		this.finishImageUrl = finishImageUrl;
	}
}
