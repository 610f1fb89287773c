/*
 * Queue of severity-tagged messages for the client, exposed as a Collection whose methods delegate
 * to an internal ArrayList. The addInfo, addError and addSuccess helpers wrap text in a Message
 * with the matching severity. get() drains the queue: after addError("x") and addInfo("y"), get()
 * returns the error x and info y in that order, and size() is then 0. Equality and hash code come
 * from the list contents, so two Messages with the same messages in the same order are equal.
 */
package br.com.privenex.restinpeace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Collects messages thrown from the modelObject to be sent to the client.
 * 
 */
public class Messages implements Collection<Message> {

	public static enum Severity {
		error, success, info;
	};

	private List<Message> messages = new ArrayList<Message>();

	public void add(int index, Message element) {
		messages.add(index, element);
	}

	public boolean add(Message e) {
		return messages.add(e);
	}

	public boolean addAll(Collection<? extends Message> c) {
		return messages.addAll(c);
	}

	public boolean addAll(int index, Collection<? extends Message> c) {
		return messages.addAll(index, c);
	}

	public void clear() {
		messages.clear();
	}

	public boolean contains(Object o) {
		return messages.contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		return messages.containsAll(c);
	}

	@Override
	public boolean equals(Object o) {
		// Another Messages is compared by its inner list. Any other object is compared directly
		// with the list.
		return messages.equals(o instanceof Messages ? ((Messages) o).messages : o);
	}

	public Message get(int index) {
		return messages.get(index);
	}

	@Override
	public int hashCode() {
		return messages.hashCode();
	}

	public int indexOf(Object o) {
		return messages.indexOf(o);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public Iterator<Message> iterator() {
		return messages.iterator();
	}

	public int lastIndexOf(Object o) {
		return messages.lastIndexOf(o);
	}

	public ListIterator<Message> listIterator() {
		return messages.listIterator();
	}

	public ListIterator<Message> listIterator(int index) {
		return messages.listIterator(index);
	}

	public Message remove(int index) {
		return messages.remove(index);
	}

	public boolean remove(Object o) {
		return messages.remove(o);
	}

	public boolean removeAll(Collection<?> c) {
		return messages.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return messages.retainAll(c);
	}

	public Message set(int index, Message element) {
		return messages.set(index, element);
	}

	public int size() {
		return messages.size();
	}

	public List<Message> subList(int fromIndex, int toIndex) {
		// Returns a view backed by the internal list, so changes through it change this
		// collection.
		return messages.subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return messages.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return messages.toArray(a);
	}

	public void addInfo(String message) {
		messages.add(new Message(message, Severity.info));
	}

	public void addError(String message) {
		messages.add(new Message(message, Severity.error));
	}

	public void addSuccess(String message) {
		messages.add(new Message(message, Severity.success));
	}

	public List<Message> get() {
		// The messages are copied before clear(), so the caller keeps them while this queue starts
		// empty.
		ArrayList<Message> returnList = new ArrayList<Message>(messages.size());
		returnList.addAll(messages);
		messages.clear();
		return returnList;
	}

}
