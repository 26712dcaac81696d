/*
 * Adds two actions to a console page's toolbar: one that closes the console and then disconnects
 * it, and one that only disconnects. A property listener on the console disables the
 * disconnect-only action once the console fires a "disconnected" change. init stores the console
 * and listener that dispose later needs, so dispose relies on init having run. The console passed
 * in must implement IDisconnectableConsole, or the casts in init and in the close action throw
 * ClassCastException.
 */
package com.torrazo.sbt4e.systemconsole;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.internal.console.ConsoleMessages;
import org.eclipse.ui.part.IPageBookViewPage;

public class ConnectionConsolePageParticipant implements IConsolePageParticipant {

    DisconnectAction closeConnectionAction;
    DisconnectAndCloseConsoleAction closeConnectionandConsoleAction;
    private IConsole console;
    private IPropertyChangeListener listener;

    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

    @Override
    public void init(IPageBookViewPage page, IConsole console) {
        // add "close connection" and "close connection and console" actions to
        // console toolbar
        closeConnectionandConsoleAction = new DisconnectAndCloseConsoleAction(
                console);
        // The same console object serves both as an IConsole for the page and as an
        // IDisconnectableConsole for the actions.
        closeConnectionAction = new DisconnectAction((IDisconnectableConsole)console);
        IToolBarManager manager = page.getSite().getActionBars()
                .getToolBarManager();
        // Both actions go into the toolbar's "launchGroup" group, in this order, so the
        // close-and-disconnect button comes first.
        manager.appendToGroup("launchGroup", closeConnectionandConsoleAction);
        manager.appendToGroup("launchGroup", closeConnectionAction);
        
        // add a listener to disable the disconnect button
        // once the console reports that it is disconnected
        listener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Only the "disconnected" property matters here; the close-and-disconnect action
                // stays enabled, so the console can still be closed after it has disconnected.
                if (event.getProperty().equals("disconnected")) {
                    closeConnectionAction.setEnabled(false);
                }
            }
        };
        console.addPropertyChangeListener(listener);
        this.console = console;
        
    }

    @Override
    public void dispose() {
        // Detaches the listener added in init, so the console no longer calls into this
        // participant's action after the page goes away.
        console.removePropertyChangeListener(listener);
    }

    @Override
    public void activated() {
    }

    @Override
    public void deactivated() {
    }

    // used to override close action so that closing a console closes
    // the connection as well
    class DisconnectAndCloseConsoleAction extends CloseConsoleAction {
        private IDisconnectableConsole fConsole;

        public DisconnectAndCloseConsoleAction(IConsole console) {
            super(console);
            fConsole = (IDisconnectableConsole) console;
        }

        /**
         * Closes the console first through the inherited close behaviour and only then ends its
         * connection.
         */
        public void run() {
            super.run();
            fConsole.disconnect();
        }
    }
    
    class DisconnectAction extends Action {

        private IDisconnectableConsole fConsole;

        public DisconnectAction(IDisconnectableConsole console) {
            // The label text comes from the console plug-in's close-action message, and the
            // tooltip below is set to "Disconnect". The icon is looked up in the plug-in's image
            // registry only when its image data is requested, not when the action is built.
            super(ConsoleMessages.CloseConsoleAction_0, new ImageDescriptor() {
                @Override
                public ImageData getImageData() {
                	Activator activator = Activator.getDefault();
                	ImageRegistry registry = activator.getImageRegistry();
                	ImageDescriptor descriptor = registry.getDescriptor("com.torrazo.sbt4e.systemconsoleconnection");
            		return descriptor.getImageData();
                }});
            this.setToolTipText("Disconnect");
            this.fConsole = console;
        }

        public void run() {
            fConsole.disconnect();
        }

    }

}
