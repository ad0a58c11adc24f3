// Stand-in for the messaging library's message, written from RvLat's calls; see README.md.
// Fields hold booleans, ints, longs or byte[]; the message crosses the relay by Java serialization.
package com.tibco.tibrv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TibrvMsg implements Serializable {
	private static class Field implements Serializable {
		final String name;
		final int id;
		Object value;

		Field(String name, int id, Object value) {
			this.name = name;
			this.id = id;
			this.value = value;
		}
	}

	private final List<Field> fields = new ArrayList<>();
	String sendSubject;
	private String replySubject;

	public void setSendSubject(String subject) throws TibrvException {
		sendSubject = subject;
	}

	public String getSendSubject() {
		return sendSubject;
	}

	public void setReplySubject(String subject) throws TibrvException {
		replySubject = subject;
	}

	public String getReplySubject() {
		return replySubject;
	}

	public void add(String name, Object value) throws TibrvException {
		add(name, value, 0);
	}

	public void add(String name, Object value, int fieldId) throws TibrvException {
		fields.add(new Field(name, fieldId, value));
	}

	public void update(String name, Object value, int fieldId) throws TibrvException {
		Field field = find(name, fieldId);
		if (field == null) {
			add(name, value, fieldId);
		} else {
			field.value = value;
		}
	}

	// getLong reads an int field too.
	public long getLong(String name, int fieldId) throws TibrvException {
		return ((Number) get(name, fieldId)).longValue();
	}

	public boolean getBoolean(String name, int fieldId) throws TibrvException {
		return (Boolean) get(name, fieldId);
	}

	/**
	 * In this stub, dispose only clears the fields and keeps the subjects; the library's dispose
	 * frees the message's storage, and the message must not be used afterwards.
	 */
	public void dispose() {
		fields.clear();
	}

	// fieldId 0 means look the field up by name.
	private Field find(String name, int fieldId) {
		for (Field field : fields) {
			if (fieldId != 0 ? field.id == fieldId : name != null && name.equals(field.name)) {
				return field;
			}
		}
		return null;
	}

	private Object get(String name, int fieldId) throws TibrvException {
		Field field = find(name, fieldId);
		if (field == null) {
			throw new TibrvException("no field " + (fieldId != 0 ? "with id " + fieldId : name));
		}
		return field.value;
	}
}
