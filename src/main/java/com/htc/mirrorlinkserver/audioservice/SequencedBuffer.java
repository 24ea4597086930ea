/*
 * Holds a byte payload with an ID and an ordering number, and sorts by that number through
 * Comparable.
 */
package com.htc.mirrorlinkserver.audioservice;

import java.nio.ByteBuffer;

public class SequencedBuffer implements Comparable {

	private ByteBuffer buffer = null;
	private byte[] data = null;
	private Integer id = 0;
	private int order = 0;

	public SequencedBuffer() {
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * The result is the difference between the two order values, for example 5 against 3 gives 2.
	 * A null argument returns this buffer's own order.
	 */
	public int compareOrder(SequencedBuffer sb) {
		if (null != sb) {
			return (order - sb.order);
		} else {
			return order;
		}
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public int compareTo(Object other) {
		// This throws ClassCastException for any object that is not a SequencedBuffer.
		SequencedBuffer oth = (SequencedBuffer) other;
		return compareOrder(oth);
	}

	public Integer getId() {
		return id;
	}

}
