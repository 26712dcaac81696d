/*
 * Shows a dialog with a five-column table of ConnectionProperties, from which the user picks one
 * connection. setInput supplies the list and picks a default. setDefaultSelection reads that list,
 * so setInput must run before it. Each selection change writes the result at once, which is why
 * computeResult does nothing. The Refresh button runs GetServicePathsProgress again in a progress
 * dialog, filters its output by the dialog's SLD type and replaces the table input. Access and TCL
 * errors close the dialog. Any other failure only shows a message and keeps the old list.
 */
package com.torrazo.sbt4e.systemconsole;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConnectionListSelectionDialog extends SelectionStatusDialog {

    /**
     * Service type to query again when Refresh is pressed.
     */
    private final SystemConsoleCommand.ServiceType service;
    /**
     * Type used to filter refreshed connections; null keeps every connection, as
     * GetServicePathsProgress.getConnections returns the full list for null.
     */
    private final ConnectionProperties.SLDType sld;
    private TableViewer viewer;
    private List<ConnectionProperties> connections;

    public ConnectionListSelectionDialog(Shell parent, SystemConsoleCommand.ServiceType service,
            ConnectionProperties.SLDType sld) {
        super(parent);
        this.service = service;
        this.sld = sld;
    }

    /**
     * Updates the viewer only once the dialog area exists; before that, createSelectionTable feeds
     * the stored list to the table.
     */
    public void setInput(List<ConnectionProperties> connections) {
        this.connections = connections;
        if (this.viewer != null) {
            this.viewer.setInput(this.connections);
        }
        // Passing null picks the single connection when there is exactly one; with zero or several
        // connections the current selection is left as it was.
        setDefaultSelection(null);
    }

    /**
     * Selects the connection with the given path, or the only connection
     * if no path is given and there is exactly one connection
     */
    public void setDefaultSelection(String path) {
        // Every connection whose path matches replaces the initial selection, so with duplicate
        // paths the last match wins; no match leaves the selection unchanged.
        if(path != null) {
            for(ConnectionProperties connection : connections) {
                if(connection.getPath().equals(path)) {
                    List<ConnectionProperties> selectedElements = new ArrayList<ConnectionProperties>(1);
                    selectedElements.add(connection);
                    setInitialElementSelections(selectedElements);
                }
            }
        } else {
            if(connections.size() == 1) setInitialElementSelections(connections);
        }
    }
    
    /**
     * Also sets the selection result, so OK works with a preselected connection before the user
     * touches the table.
     */
    public void setInitialElementSelections(List selectedElements) {
        super.setInitialElementSelections(selectedElements);
        super.setSelectionResult(selectedElements.toArray()); // get the state
                                                              // to OK without
                                                              // having to click
                                                              // on something.
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite contents = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = (GridLayout) contents.getLayout();
        // Two columns, so the message label and the table, which each span 2, take full rows.
        gridLayout.numColumns = 2;

        createMessageArea(contents);
        createSelectionTable(contents);
        createRefreshButton(contents);

        return contents;
    }

    @Override
    protected Label createMessageArea(Composite composite) {
        Label label = super.createMessageArea(composite);
        GridData gridData = new GridData();
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);
        return label;
    }

    private void createRefreshButton(Composite composite) {
        // A client id rather than OK or Cancel, so pressing Refresh runs only the listener below.
        Button refreshButton = createButton(composite,
                IDialogConstants.CLIENT_ID, "Refresh", false);
        setButtonLayoutData(refreshButton);
        GridData gridData = (GridData) refreshButton.getLayoutData();
        // Keeps the button at the top of its cell instead of centred.
        gridData.verticalAlignment = SWT.BEGINNING;
        refreshButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(
                        composite.getShell());
                GetServicePathsProgress progress = null;
                try {
                    progress = new GetServicePathsProgress(service,
                            null, true);
                    // Runs forked and cancellable; a cancel surfaces as InterruptedException, and
                    // the listener then returns without touching the list.
                    progressDialog.run(true, true, progress);
                } catch (InterruptedException e1) {
                    return;
                } catch (InvocationTargetException e1) {

                    // The runnable wraps its own access and TCL exceptions, so the real cause is
                    // unwrapped before deciding whether to close.
                    Throwable wrapped = e1.getTargetException();
                    if (wrapped instanceof SystemConsoleAccessException) {
                        MessageDialog.open(MessageDialog.ERROR, null, "Error",
                                wrapped.getMessage(), MessageDialog.NONE);
                        ConnectionListSelectionDialog.this.close();
                        return;
                    }
                    
                    if(wrapped instanceof SystemConsoleTCLException) {
                        MessageDialog.open(MessageDialog.ERROR, null, "Error",
                                wrapped.getMessage(), MessageDialog.NONE);
                        ConnectionListSelectionDialog.this.close();
                        return;
                    }

                    // Any other error is shown, and the list from before stays.
                    MessageDialog.open(MessageDialog.ERROR, null, "Error",
                            wrapped.toString(), MessageDialog.NONE);
                    return;
                }

                List<ConnectionProperties> connections = progress
                        .getConnections(sld);
                // Replacing the input also re-applies the single-connection default through
                // setInput.
                ConnectionListSelectionDialog.this.setInput(connections);
            }
        });

    }

    private void createSelectionTable(Composite composite) {
        // The table allows multiple selection, but the listener keeps only the first selected
        // element, so the result holds at most one connection.
        this.viewer = new TableViewer(composite, SWT.MULTI | SWT.BORDER
                | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.heightHint = 200;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalSpan = 2;
        this.viewer.getControl().setLayoutData(gridData);

        Table table = this.viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        createColumns(table);

        this.viewer.setContentProvider(new ConnectionPropertyContentProvider());
        this.viewer.setLabelProvider(new ConnectionPropertyLabelProvider());
        // The input and the initial selection are set before the listener is added, so the preset
        // selection does not overwrite the result set by setInitialElementSelections.
        this.viewer.setInput(connections);
        StructuredSelection selection = new StructuredSelection(
                getInitialElementSelections());
        // The true argument scrolls the selected row into view.
        this.viewer.setSelection(selection, true);

        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event
                        .getSelection();
                ConnectionProperties connection = (ConnectionProperties) selection
                        .getFirstElement();
                List<ConnectionProperties> selectionList = new ArrayList<ConnectionProperties>(
                        1);
                // A cleared selection leaves the result empty
                if (connection != null) {
                    selectionList.add(connection);
                }
                setResult(selectionList);
            }
        });
    }

    /**
     * Column positions 0 to 4 match the indices that ConnectionProperties.getProperty maps. A
     * width of 0 means the column is sized to fit its header text.
     */
    private void createColumns(Table table) {
        int width;

        width = 250;
        createTableColumn(table, "Cable name", width, 0);
        width = 100;
        createTableColumn(table, "Device name", width, 1);
        width = 0;
        createTableColumn(table, "Device index", width, 2);
        width = 0;
        createTableColumn(table, "Instance ID", width, 3);
        width = 150;
        createTableColumn(table, "Instance name", width, 4);
    }

    private TableColumn createTableColumn(Table table, String title,
            int width, int columnIndex) {
        TableColumn column = new TableColumn(table, SWT.NONE, columnIndex);
        column.setText(title);
        column.setResizable(true);
        column.setMoveable(false);
        // pack sizes the column to its header and current content, for example for short values
        // such as device index.
        if (width == 0)
            column.pack();
        else
            column.setWidth(width);
        return column;
    }

    /**
     * The result is kept current by the selection listener and by setInitialElementSelections, so
     * there is nothing to compute when OK is pressed.
     */
    @Override
    protected void computeResult() {
        // do nothing
        
    }

}
