/*
 * Supplies table cell text by passing the column index to ConnectionProperties.getProperty, and
 * shows the connection icon in column 0 only.
 */
package com.torrazo.sbt4e.systemconsole;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ConnectionPropertyLabelProvider extends LabelProvider implements ITableLabelProvider {

    @Override
    public String getColumnText(Object element, int columnIndex) {
        // Elements of any other type get no text.
        if(element instanceof ConnectionProperties) {
            ConnectionProperties model = (ConnectionProperties) element;
            return model.getProperty(columnIndex);
        }
        return null;
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
    	// Only the cable name column gets the connection icon, the registry's own image, which the
    	// registry disposes.
    	if(columnIndex == 0) {
            Activator activator = Activator.getDefault();
            ImageRegistry registry = activator.getImageRegistry();
    		return registry.get("com.torrazo.sbt4e.systemconsoleconnection");
    	} else {
    		return null;
    	}
    }

}
