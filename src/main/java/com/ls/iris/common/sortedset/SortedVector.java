package com.ls.iris.common.sortedset;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/*
 * Implements a SortedVector.
 *
 */
public class SortedVector<T extends Comparable<T>> extends Vector implements Set {

	private static final long serialVersionUID = 2320225182783493028L;

	/**
	 * Insert an object into the vector in sort ascending order, ensuring the
	 * object is unique.
	 *
	 * @see java.util.Vector#insertElementAt
	 */
	public void insertSorted(int index, T t) {
		// A duplicate is silently ignored. The index only places the element until the sort moves
		// it to its sorted slot.
		if (!contains(t)) {
			super.add(index, t);
			Collections.sort(this);
		}
	}

	/**
	 * Add an object to the vector in sort ascending order, ensuring the
	 * object is unique.
	 */
	public boolean addSorted(T t) {
		boolean added = false;
		if (!contains(t)) {
			added = super.add(t);
			if (added) {
				Collections.sort(this);
			}
		}
		return added;
	}

	@Override
	public void add(int index, Object t) {
		// Routing Vector's raw insertion through the sorted path keeps the order and uniqueness
		// rules for every caller.
		insertSorted(index, (T) t);
	}

	@Override
	public boolean add(Object t) {
		return addSorted((T) t);
	}

	/**
	 * Adds the objects in the specified collection that are not yet contained
	 * to this list, starting at the specified location, then sorts the list.
	 * 
	 * Calls {@link #insertSorted(int, Comparable)} for each of the elements to
	 * add.
	 * 
	 * @param index the index at which to insert the first of the elements from
	 *            the specified collection.
	 * @param c a collection containing elements to be added to the list.
	 * @return <code>true</code> if this list changed as a result of the call.
	 */
	@Override
	public boolean addAll(int index, Collection c) {
		boolean addedElements = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			T t = (T) i.next();
			if (!contains(t)) {
				insertSorted(index, t);
				// Each new element goes after the previously inserted one. insertSorted has
				// already re-sorted by then, so the index only sets the starting position.
				index++;
				addedElements = true;
			}
		}
		if (addedElements) {
			Collections.sort(this);
		}
		return addedElements;
	}

	/**
	 * Adds the objects in the specified collection that are not yet contained
	 * to this list, then sorts the list.
	 * 
	 * Calls {@link #addSorted(Comparable)} for each of the elements to add.
	 * 
	 * @param c a collection containing elements to be added to the list.
	 * @return <code>true</code> if this list changed as a result of the call.
	 */
	@Override
	public boolean addAll(Collection c) {
		boolean addedElements = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			T t = (T) i.next();
			if (!contains(t)) {
				addSorted(t);
				addedElements = true;
			}
		}
		if (addedElements) {
			Collections.sort(this);
		}
		return addedElements;
	}

	/**
	 * Set the object at the specified index of the vector.
	 */
	public T setSorted(int index, T t) {
		T previous = null;
		if (contains(t)) {
			// When t is already present nothing is replaced, and the element currently at index is
			// returned. After a real replacement, the sort may move t away from index.
			previous = (T) get(index);
		} else {
			previous = (T) super.set(index, t);
			Collections.sort(this);
		}
		return previous;
	}

	/**
	 * Set the object at the specified index of the vector. If the specified
	 * object is already in the vector, does not replace it. The object at that
	 * index is returned in this case, when the replacement fails to happen.
	 */
	@Override
	public Object set(int index, Object o) {
		return setSorted(index, (T) o);
	}
}
