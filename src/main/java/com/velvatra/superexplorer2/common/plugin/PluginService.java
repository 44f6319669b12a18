/*
 * Hosts at most one PluginServiceDelegate at a time and forwards start commands to it. Callers
 * control the service through PluginServiceInterface, obtained from the binder that onBind returns
 * or created in onStartCommand. They call bind to install a delegate, and the current delegate
 * decides through onBindOtherComponent whether a newcomer may replace it. mDelegate is the shared
 * state and its changes are guarded by mDelegateSync. Unbind and foreground requests take effect
 * only when they come from the current delegate. With no delegate bound, a start intent carrying
 * "extra_identifier" is used to look up a plugin and launch its general purpose interface, which
 * receives a service interface.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.interfaces.GeneralPurposePlugin;
import com.velvatra.superexplorer2.util.SELog;

public class PluginService extends Service {

    /**
     * Created once per service instance, so every onBind call returns the same binder object.
     */
    private PluginServiceBinder mPluginServiceBinder;
    /**
     * The currently bound delegate, or null while nothing is bound. It is set and cleared only
     * through PluginServiceInterface.bind and unbind.
     */
    PluginServiceDelegate mDelegate;

    /**
     * Lock for mDelegate, taken by onStartCommand, checkDelegate, bind and unbind.
     */
    final Object mDelegateSync = new Object();

    public PluginService() {
        mPluginServiceBinder = new PluginServiceBinder(this);
    }

    public static Intent getIntent() {
        // Builds an explicit intent on the application context from SEApp.get(), so it can be used
        // to start or bind without an activity context.
        return new Intent(SEApp.get(), PluginService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mPluginServiceBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Holding the lock means bind or unbind cannot swap the delegate between the null check
        // and the forwarding call.
        synchronized (mDelegateSync) {
            if (mDelegate != null) {
                // a delegate is already bound, pass the intent on to it
                mDelegate.onStartCommand(intent, flags, startId);
            } else if (intent != null && intent.hasExtra("extra_identifier")) {
                // no delegate yet: look up the plugin and launch its general purpose interface
                final Identifier identifier = Identifier.decode(
                        intent.getStringExtra("extra_identifier"));

                // The plugin arrives through a callback; if that runs later, it runs outside the
                // lock held here and sees whatever delegate state exists then.
                PluginRegistry.getInstance().getPluginById(identifier, new AsyncReturn<Plugin>() {
                    @Override
                    public void onReturn(Plugin plugin) {
                        // Only plugins for which Plugin.hasType reports type 8 are launched; any
                        // other result, including no plugin, is ignored.
                        if (Plugin.hasType(plugin, 8)) {
                            GeneralPurposePlugin gpp = (GeneralPurposePlugin) plugin.getInterface(identifier);
                            try {
                                // Any Throwable from the plugin's launch is logged, not rethrown,
                                // so a failing plugin does not break this start command.
                                gpp.launch(new PluginServiceInterface(PluginService.this), intent);
                            } catch (Throwable e) {
                                SELog.e(e);
                            }
                        }
                    }
                });
            }
        }

        // The start mode is Service's default, whatever path was taken above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True only for the delegate that is currently bound; a null argument gives false even when
     * nothing is bound, because of the non-null check.
     */
    boolean checkDelegate(PluginServiceDelegate delegate) {
        synchronized (mDelegateSync) {
            return mDelegate != null && mDelegate == delegate;
        }
    }

    public static class PluginServiceBinder extends Binder {

        final PluginService mService;

        public PluginServiceBinder(PluginService service) {
            mService = service;
        }

        public PluginServiceInterface getInterface() {
            // Each call wraps the same service in a new interface; instances hold no state of
            // their own, so they are interchangeable.
            return new PluginServiceInterface(mService);
        }
    }

    public static class PluginServiceInterface {

        final PluginService mService;

        public PluginServiceInterface(PluginService service) {
            mService = service;
        }

        /**
         * Returns the bound delegate only when its identifier equals the requested one, otherwise
         * null. identifier must be non-null, since equals is called on it.
         */
        public PluginServiceDelegate getDelegate(Identifier identifier) {
            PluginServiceDelegate delegate;
            if (mService.mDelegate != null
                    && identifier.equals(mService.mDelegate.getPluginIdentifier())) {
                delegate = mService.mDelegate;
            } else {
                delegate = null;
            }
            return delegate;
        }

        /**
         * Returns true when the delegate is or becomes the bound one. It returns false, after
         * calling delegate.onReject, when the current delegate refuses to hand over.
         */
        public boolean bind(PluginServiceDelegate delegate) {
            boolean isBound;
            // Binding the delegate that is already bound returns true without calling onBind a
            // second time.
            if (mService.checkDelegate(delegate)) {
                // delegate already bound
                isBound = true;
            } else {
                synchronized (mService.mDelegateSync) {
                    if (mService.mDelegate == null) {
                        // no other delegate connected
                        mService.mDelegate = delegate;
                        // onBind lets the delegate keep this interface, so it can later call
                        // unbind or startForeground.
                        delegate.onBind(this);
                        isBound = true;
                    } else if (mService.mDelegate.onBindOtherComponent(delegate)) {
                        // current delegate lets the new one take over
                        mService.mDelegate.onUnbind();
                        delegate.onBind(this);
                        mService.mDelegate = delegate;
                        isBound = true;
                    } else {
                        // reject new component
                        isBound = false;
                        delegate.onReject();
                    }
                }
            }

            return isBound;
        }

        /**
         * Only the bound delegate can unbind; calls from any other delegate are ignored. Clearing
         * the delegate also calls stopSelf, so the service stops once its delegate leaves.
         */
        public void unbind(PluginServiceDelegate delegate) {
            if (mService.checkDelegate(delegate)) {
                synchronized (mService.mDelegateSync) {
                    mService.mDelegate = null;
                    delegate.onUnbind();
                    mService.stopSelf();
                }
            }
        }

        /**
         * Requests from a delegate that is not currently bound are silently ignored.
         */
        public void startForeground(PluginServiceDelegate delegate, int id, Notification notification) {
            if (mService.checkDelegate(delegate)) {
                mService.startForeground(id, notification);
            }
        }

        public void stopForeground(PluginServiceDelegate delegate) {
            if (mService.checkDelegate(delegate)) {
                // Passing true also removes the foreground notification.
                mService.stopForeground(true);
            }
        }
    }

}
