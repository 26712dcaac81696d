/*
 * A List input gives its elements as rows in list order, copied into a new array on every call;
 * any other input gives no rows.
 */
package com.torrazo.sbt4e.systemconsole;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The input is the dialog's List of ConnectionProperties; null gives no rows.
 */
public class ConnectionPropertyContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}
}
