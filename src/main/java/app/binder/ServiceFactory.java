/*
 * Wraps the service resolved from the context's ServiceLocator as a SharedService, after forcing
 * InstanceHolder's static setup.
 */
package app.binder;

import android.content.Context;

import services.SharedService;

import services.ServiceLocator;

public abstract class ServiceFactory {
   public static SharedService getSharedService(Context context) {
      InstanceHolder.getInstance();
      return SharedService.wrap(ServiceLocator.from(context).resolve());
   }
}
