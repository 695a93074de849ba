/*
 * Declares the application-wide Dagger component, built from AppModule and NetworkModule. Its
 * @Singleton scope lets @Singleton provisions be shared. The inject methods list the classes whose
 * fields Dagger fills: JsActivity, FlipsApi and Login2Activity.
 */
package com.cydeno.flipsi.injection.component;

import com.cydeno.flipsi.injection.module.AppModule;
import com.cydeno.flipsi.injection.module.NetworkModule;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.jsmanager.JsActivity;
import com.cydeno.flipsi.ui.login2.Login2Activity;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = {AppModule.class, NetworkModule.class})
public interface AppComponent {

    void inject(JsActivity jsActivity);

    void inject(FlipsApi flipsApi);

    void inject(Login2Activity login2Activity);

}
